/*
 * Runs the wallpaper engine through a host's start-up sequence with real drawing enabled, and
 * swaps in a surface whose canvas paints into a 720x1280 bitmap. After two seconds of animation on
 * the fake main-looper clock, the bitmap holds the last frame and is saved as a PNG.
 */
package com.telnolio.speed;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.android.internal.view.BaseSurfaceHolder;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the wallpaper as Android's wallpaper host does, here under Robolectric:
 * mvn -q test -Dtest=WallpaperHost. What it last drew lands in target/wallpaper.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperHost {

	/** A 720x1280 surface whose canvas draws on a bitmap. */
	static class BitmapSurface extends Surface {
		/**
		 * This matches the size passed to onSurfaceChanged, so the engine's scaling fills it
		 * exactly.
		 */
		final Bitmap shown = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);

		@Override
		public Canvas lockCanvas(Rect dirty) {
			// Each lock wraps the same bitmap, so every frame paints over the previous one.
			return new Canvas(shown);
		}

		/**
		 * Nothing is posted; the bitmap itself is what gets saved.
		 */
		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
		}
	}

	@Test
	public void run() throws Exception {
		WallpaperService.Engine engine = Robolectric.setupService(LWPService.class).onCreateEngine();
		SurfaceHolder holder = engine.getSurfaceHolder();
		// It replaces the holder's surface before onCreate, so every canvas the engine locks comes
		// from this bitmap.
		BitmapSurface surface = new BitmapSurface();
		((BaseSurfaceHolder) holder).mSurface = surface;
		ReflectionHelpers.setField(engine, "mDrawingAllowed", true);
		engine.onCreate(holder);
		engine.onSurfaceCreated(holder);
		engine.onSurfaceChanged(holder, 0, 720, 1280);
		engine.onVisibilityChanged(true);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// The path is relative to the working directory, which is the project root under Maven.
		try (FileOutputStream out = new FileOutputStream("target/wallpaper.png")) {
			surface.shown.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
