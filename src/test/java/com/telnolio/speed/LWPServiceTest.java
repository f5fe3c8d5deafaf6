/*
 * Drives LWPService and its SamaEngine under Robolectric through the same callbacks a wallpaper
 * host uses, then reads back what landed on the surface's canvas and in the log. Frames are drawn
 * by tasks on the main looper, so tests advance the fake clock with run() and count draws by
 * parsing the canvas history for drawable names. Settings are written mid-run into the same
 * preferences file the service reads, to check they take effect without a restart. Calls into the
 * ad SDKs are checked through the messages the stub classes log under their own class names.
 */
package com.telnolio.speed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Canvas;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.zftg.wxgg108297.Airpush;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** The jobs of the wallpaper, driven as Android's wallpaper host drives it. */
@RunWith(RobolectricTestRunner.class)
public class LWPServiceTest {

	/**
	 * JUnit builds a new test object for each test, so every test gets its own service, and
	 * Robolectric clears the logs between tests.
	 */
	LWPService service = Robolectric.setupService(LWPService.class);
	LWPService.SamaEngine engine;
	SurfaceHolder holder;

	/** Makes an engine and shows it on a visible 720x1280 surface. */
	void show() {
		// The call order follows a host: create the engine, attach its surface, size it, then make
		// it visible.
		engine = (LWPService.SamaEngine) service.onCreateEngine();
		holder = engine.getSurfaceHolder();
		// No host attaches the engine here, so the flag that lets its surface holder hand out a
		// canvas is set by reflection.
		ReflectionHelpers.setField(engine, "mDrawingAllowed", true);
		engine.onCreate(holder);
		engine.onSurfaceCreated(holder);
		engine.onSurfaceChanged(holder, 0, 720, 1280);
		engine.onVisibilityChanged(true);
	}

	void run(long millis) {
		// Runs every main-looper task that falls due in that span, which includes the engine's
		// scheduled redraws.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Runs to a moment when the drawn frame is not yet refilled. */
	void runToRefill() {
		// The later steps change a setting only while frameSet00 is null, as the assertion checks.
		run(1000);
		assertNull(engine.frameSet00);
	}

	SharedPreferences prefs() {
		// This is the file the service reads, so an edit here reaches a running engine.
		return service.getSharedPreferences(LWPService.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
	}

	/** The canvas that the surface hands out, with all that was drawn on it. */
	ShadowCanvas canvas() {
		// Locking and posting at once draws nothing; it only fetches the canvas so that its
		// shadow's history can be read.
		Canvas canvas = holder.lockCanvas();
		holder.unlockCanvasAndPost(canvas);
		return shadowOf(canvas);
	}

	List<Integer> frames() {
		List<Integer> frames = new ArrayList<>();
		// Each bitmap drawn from a resource shows up as its resource name, in draw order;
		// "drawable/n0003" gives 3.
		Matcher m = Pattern.compile("drawable/n(\\d{4})").matcher(canvas().getDescription());
		while (m.find()) {
			frames.add(Integer.parseInt(m.group(1)));
		}
		return frames;
	}

	String lastScale() {
		String drawn = canvas().getDescription();
		// The 6 skips "scale=", so a history ending in "scale=1.5 1.6}" gives "1.5 1.6".
		return drawn.substring(drawn.lastIndexOf("scale=") + 6, drawn.lastIndexOf('}'));
	}

	List<String> log(String tag) {
		return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.toList());
	}

	// Job 1: start

	@Test
	public void startsTheAdSdksAndAnEngineWithItsSettings() {
		// A host lists a wallpaper only if the service handles this intent, requires
		// BIND_WALLPAPER and names its settings XML in the meta-data.
		ServiceInfo declared = service.getPackageManager().queryIntentServices(
				new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA).get(0).serviceInfo;
		assertEquals(LWPService.class.getName(), declared.name);
		assertEquals(Manifest.permission.BIND_WALLPAPER, declared.permission);
		assertEquals(R.xml.samalwp, declared.metaData.getInt(WallpaperService.SERVICE_META_DATA));

		// The preference is set before the engines exist, so it is picked up at creation.
		prefs().edit().putString("SamaSizeValue", "2").commit();
		engine = (LWPService.SamaEngine) service.onCreateEngine();
		service.onCreateEngine();
		assertEquals(2, service.sizeRefit);
		assertEquals(R.drawable.n0002, shadowOf(engine.frameSet02).getCreatedFromResId());
		// The Apperhand and TapContext stubs log once per engine, while the StartApp stub logs
		// only once across both.
		assertEquals(List.of("initSDK", "initSDK"), log("AndroidSDKProvider"));
		assertEquals(List.of("StartAppAd", "load"), log("StartAppAd"));
		assertEquals(List.of("TapContextSDK", "initialize", "TapContextSDK", "initialize"), log("TapContextSDK"));
	}

	// Job 2: animation

	@Test
	public void loopsTheFifteenFramesEachOnceAtEightASecond() {
		show();
		run(5000);
		List<Integer> frames = frames();
		// Five seconds at eight a second give 40 draws, and show() adds two; every draw advances
		// the frame, so the 16th draw shows n0000 again.
		assertEquals(42, frames.size());
		for (int i = 0; i < frames.size(); i++) {
			assertEquals(i % 15, (int) frames.get(i));
		}
	}

	@Test
	public void drawsOnlyWhileVisibleAndRedrawsOnScroll() {
		show();
		engine.onVisibilityChanged(false);
		int hidden = frames().size();
		run(1000);
		assertEquals(hidden, frames().size());
		// A scroll redraws once even while hidden.
		engine.onOffsetsChanged(0.5f, 0, 0.25f, 0, -360, 0);
		assertEquals(hidden + 1, frames().size());

		engine.onVisibilityChanged(true);
		run(1000);
		int shown = frames().size();
		// The 10 is that scroll, one draw on becoming visible and eight timed draws.
		assertEquals(hidden + 10, shown);
		engine.onSurfaceDestroyed(holder);
		run(1000);
		assertEquals(shown, frames().size());
		engine.onDestroy();
		// Duration.ZERO means no task is left queued, so destroying the engine stops its redraw
		// loop.
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
	}

	// Job 3: fitting the picture

	@Test
	public void fitsTheFrameAsSamaSizeValueChangesLive() {
		show();
		// With no preference saved, the scales follow the surface size.
		assertEquals("1.5 1.6", lastScale());
		// The values "1" and "7" both give an even 1.5, and "2" draws unscaled.
		String[][] fits = { { "1", "1.5 1.5" }, { "2", "1.0 1.0" }, { "7", "1.5 1.5" }, { "0", "1.5 1.6" } };
		for (String[] fit : fits) {
			runToRefill();
			prefs().edit().putString("SamaSizeValue", fit[0]).commit();
			// One frame at eight a second is 125 ms, so exactly one redraw shows the new fit.
			run(125);
			assertEquals(fit[0], fit[1], lastScale());
		}
	}

	@Test
	public void appliesARotationMidAnimation() {
		show();
		runToRefill();
		engine.onSurfaceChanged(holder, 0, 1280, 720);
		assertEquals(1280f, service.screenX, 0);
		// The scale is read with no run, so a size change redraws at once; 2.6666667 is 1.5 times
		// 1280/720, and 0.9 is 1.6 times 720/1280.
		assertEquals("2.6666667 0.9", lastScale());
	}

	// Job 4: frame rate

	@Test
	public void takesANewFrameRateLive() {
		show();
		runToRefill();
		prefs().edit().putString("SamaFpsRate", "4").commit();
		int before = frames().size();
		run(2000);
		// Eight draws in two seconds is the new rate of four a second.
		assertEquals(before + 8, frames().size());
	}

	// Job 5: touch point

	@Test
	public void ringsTheMovingFingerOnly() {
		show();
		engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 100, 200, 0));
		run(125);
		ShadowCanvas.CirclePaintHistoryEvent ring = canvas().getDrawnCircle(0);
		assertEquals(100f, ring.centerX, 0);
		assertEquals(200f, ring.centerY, 0);
		// The ring is drawn on the next frame after a move, centered on the finger.
		assertEquals(80f, ring.radius, 0);
		engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 200, 0));
		run(1000);
		// Only that one circle exists after eight more frames, so lifting the finger removes the
		// ring.
		assertEquals(1, canvas().getCirclePaintHistoryCount());
	}

	// Job 6: ads on back

	@Test
	public void startsTheAirpushAdsOnBack() {
		// No surface is set up; pressing back does not need one.
		engine = (LWPService.SamaEngine) service.onCreateEngine();
		engine.onBackPressed(null);
		// A null Airpush is ignored without throwing.
		assertTrue(log("Airpush").isEmpty());
		engine.onBackPressed(new Airpush());
		assertEquals(List.of("startAppWall", "startDialogAd", "startLandingPageAd", "showRichMediaInterstitialAd"),
				log("Airpush"));
	}
}
