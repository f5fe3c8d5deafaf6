/*
 * Runs an Android live wallpaper that plays a 15-frame bitmap loop and starts several ad SDKs when
 * an engine is created. Each SamaEngine keeps a three-slot frame buffer: drawFrame paints and
 * recycles slot frameSet00, leaving it null, and the samaBrain runnable calls processThought,
 * which shifts the slots and decodes the next resource. Both runnables are posted on one Handler,
 * the refill at twice the frame rate, and drawing reposts itself only once a refill has set
 * BrainOk. Preferences supply the frame rate and a scaling mode that setMatrixScaling turns into a
 * matrix plus translate values. curFrame, BrainOk, the rate, mode, scales and screen size are
 * service fields, so every engine this service creates shares them.
 */
package com.telnolio.speed;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.apperhand.device.android.AndroidSDKProvider;
import com.startapp.android.publish.Ad;
import com.startapp.android.publish.StartAppAd;
import com.tapcontext.TapContextSDK;
import com.zftg.wxgg108297.Airpush;

public class LWPService extends WallpaperService 
							   {

	/**
	 * Number of frame resources; getNewFrame maps ids 0 to 14 onto them, and processThought wraps
	 * curFrame + 2 against this count.
	 */
	private static int MAX_FRAMES = 15;
	
	/**
	 * Counted up by drawCurrentFrame after each paint, so after frame k is drawn it holds k + 1
	 * (mod 15), and after the refill the buffer holds frames curFrame to curFrame + 2.
	 */
	int curFrame = 0;
	Bitmap currentFramePic;
	
	private Airpush airpush;
	private StartAppAd startAppAd = null;

	public float screenX, screenY; 
	/**
	 * Stays false until the first refill in processThought; drawFrame reposts itself only while it
	 * is true.
	 */
	public boolean BrainOk = false;
	/**
	 * Scaling mode from the SamaSizeValue preference: 0 stretches to the screen, 1 keeps the
	 * aspect ratio, 2 keeps the original size; setMatrixScaling replaces any other value with 1.
	 */
	public int sizeRefit = 0;
	/**
	 * Frames per second from the SamaFpsRate preference; it sets the draw delay 1000 / fps_rate
	 * and the refill delay 1000 / (2 * fps_rate), 125 ms and 62 ms at the default of 8.
	 */
	private int fps_rate = 8;
	public static final String SHARED_PREFS_NAME = "samasettings";
	private String screenXstr = "dur",
				   screenYstr = "dee";
	/**
	 * Effective scale last chosen by setMatrixScaling; drawCurrentFrame multiplies the bitmap
	 * half-size by it to centre the scaled image.
	 */
	public float scaleX = 1.0f, scaleY = 1.0f;
	public float bitmapCenterX = 1.0f, bitmapCenterY = 1.0f;
	
	@Override
	public void onCreate() {
	    super.onCreate(); // This is mandatory.
	}
	
	public void onReceiveAd(Ad ad) {
		
	}
	
	public void onFailedToReceiveAd(Ad ad) {

	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
    public Engine onCreateEngine() {
		// Runs for each engine the system requests; the StartAppAd is built once per service
		// instance because of the null check, while the other SDK setup repeats every time.
		AndroidSDKProvider.initSDK(this);
		
		if(startAppAd == null){
		    
			startAppAd = new StartAppAd(this);
		    startAppAd.load(); // load an ad
		   }

		TapContextSDK sdk = new TapContextSDK(getApplicationContext());
	    sdk.initialize();
	    
	    return new SamaEngine();
    }

	class SamaEngine extends Engine 
						implements SharedPreferences.OnSharedPreferenceChangeListener 
	{
		private final Handler mHandler = new Handler();
		
		private final Paint mPaint = new Paint();
        private boolean mVisible;
        private float mTouchX = -1;
        private float mTouchY = -1;
        private float mCenterX;
        private float mCenterY;
        
        Matrix mMatrix = new Matrix();
        
        /**
         * The three slots start with frames 0, 1 and 2, and frameSet00 is always the next frame to
         * paint.
         */
        Bitmap frameSet00 = BitmapFactory.decodeResource(
				  LWPService.this.getResources(), R.drawable.n0000);
        Bitmap frameSet01 = BitmapFactory.decodeResource(
				  LWPService.this.getResources(), R.drawable.n0001);
        Bitmap frameSet02 = BitmapFactory.decodeResource(
    				  LWPService.this.getResources(), R.drawable.n0002);
        
        private final Runnable samaDraw = new Runnable() {
            public void run() {
                drawFrame();
            }
        };
        
        private final Runnable samaBrain = new Runnable() {
            public void run() {
                processThought();
            }
        };
    
        private SharedPreferences mPrefs;
		
		SamaEngine(){
			
			currentFramePic = frameSet00;
			
	
			// Create a Paint to draw the touch point
	        final Paint paint = mPaint;
	        paint.setColor(Color.WHITE);
	        paint.setAntiAlias(true);
	        paint.setStrokeWidth(2);
	        paint.setStrokeCap(Paint.Cap.ROUND);
	        paint.setStyle(Paint.Style.STROKE);
	        
	        mMatrix.reset();
	        
	        mPrefs = LWPService.this.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
	        mPrefs.registerOnSharedPreferenceChangeListener(this);
	        // Called with a null key to load the initial settings and start the refill loop;
	        // screenX and screenY can still be 0 here, which gives a zero scale until
	        // onSurfaceChanged supplies the real size.
	        onSharedPreferenceChanged(mPrefs, null);
	        
		}
		
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            
        	String mStringFPS = prefs.getString("SamaFpsRate", "8");
        	// parseInt throws NumberFormatException if the stored string is not an integer.
        	fps_rate  = Integer.parseInt(mStringFPS);
        	String mStringRes = prefs.getString("SamaSizeValue", "0");
        	sizeRefit  = Integer.parseInt(mStringRes);
        	// frameSet00 is null between a draw and the next refill, so the buffer is refilled first.
        	processThought();
        	// Rescales with the last stored screen size, so a changed mode shows on the next
        	// paint.
        	setMatrixScaling(screenX, screenY);
    	}
        
        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            // By default we don't get touch events, so enable them.
            setTouchEventsEnabled(true);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Both loops are removed from the Handler before the listener is unregistered.
            mHandler.removeCallbacks(samaDraw);
            mHandler.removeCallbacks(samaBrain);
            mPrefs.unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            mVisible = visible;
            if (visible) {
                processThought();
                drawFrame();
            } else {
                // Only the draw loop stops; the refill runnable keeps reposting itself from
                // processThought and fills the empty slot once.
                mHandler.removeCallbacks(samaDraw);
            }
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            // Centre of the surface, the point the scaled bitmap is centred on.
            mCenterX = width / 2.0f;
            mCenterY = height / 2.0f;
            
            try {
            	
            	// frameSet00 is null between a draw and the next refill, so the buffer is refilled
            	// first.
            	processThought();
            	bitmapCenterX = frameSet00.getWidth()/2.0f; 
            	bitmapCenterY = frameSet00.getHeight()/2.0f;
            	// Stored so that later preference changes can rescale without a surface event.
            	screenX = width;
            	screenY = height;
            	setMatrixScaling(width, height);
            	
            	drawFrame();
            	
			} catch (NullPointerException e) {
				// A NullPointerException anywhere in the block is only printed, and values
				// assigned before it stay as set.
				e.printStackTrace();
			}
            
            
           
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
            	
        }
        
        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            mVisible = false;
            mHandler.removeCallbacks(samaDraw);
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset,
                float xStep, float yStep, int xPixels, int yPixels) {
        	
        	// Scrolling between home screens repaints at once, after making sure the front slot is
        	// filled.
        	processThought();
            drawFrame();            
        }

        /*
         * Store the position of the touch event so we can use it for drawing later
         */
        @Override
        public void onTouchEvent(MotionEvent event) {
        	 
            // Only a drag keeps the touch point; down, up and every other action clear it, so
            // drawTouchPoint hides the circle.
            if (event.getAction() == MotionEvent.ACTION_MOVE)
            {
                mTouchX = event.getX();
                mTouchY = event.getY();
            }
            else
            {
                mTouchX = -1;
                mTouchY = -1;
            }
            
            super.onTouchEvent(event);
        }

        /*
         * Draw one frame of the animation.
         */
        void drawFrame() {
            final SurfaceHolder holder = getSurfaceHolder();
            
            Canvas c = null;
            try {
                // lockCanvas can return null while the surface is not ready; painting is then
                // skipped, but the scheduling below still runs.
                c = holder.lockCanvas();
                if (c != null) {
                    drawCurrentFrame(c);
                    drawTouchPoint(c);
                }
            } finally {
                if (c != null) holder.unlockCanvasAndPost(c);
            }
            
            // Removing first keeps at most one pending draw on the Handler, since drawFrame is
            // also called directly from several callbacks.
            mHandler.removeCallbacks(samaDraw);
            if (mVisible && BrainOk) {
                mHandler.postDelayed(samaDraw, 1000 / fps_rate);
            }
        }

        void drawCurrentFrame(Canvas canvas) {
            canvas.save();
            
            // Mode 0 example: width 720 and bitmap width 480 give scaleX 1.5, so the shift is 360
            // - 240*1.5 = 0 and the stretched image covers the screen.
            canvas.translate(mCenterX - bitmapCenterX*scaleX, mCenterY - bitmapCenterY*scaleY);
            canvas.drawColor(Color.BLACK);
            canvas.drawBitmap(frameSet00, mMatrix, null);
            
            curFrame++;
            // curFrame runs from 0 to MAX_FRAMES - 1.
            if( curFrame>=MAX_FRAMES )curFrame = 0;
           
            canvas.restore();   
            // the drawn frame is released; processThought shifts the buffer
            frameSet00.recycle();
            // The next drawCurrentFrame needs processThought to refill this slot first.
            frameSet00 = null;
        }
        
        void drawLines(Canvas c){
        	
        }
        
        void drawTouchPoint(Canvas c) {
            if (mTouchX >=0 && mTouchY >=0) {
                // Hollow white circle of radius 80 px, drawn with the stroke paint set up in the
                // constructor.
                c.drawCircle(mTouchX, mTouchY, 80, mPaint);
            }
        }
        
        public void processThought(){
        	int mFrameToGet = curFrame + 2;
        	if( frameSet00 == null){
        		BrainOk = false;
        		//*locate curent frame to grad as buffer
        		if(curFrame < MAX_FRAMES-2 )mFrameToGet = curFrame + 2;
        		else if(curFrame > MAX_FRAMES - 2)mFrameToGet = curFrame + 2 - MAX_FRAMES;
        		
        		//*build current buffer
        		frameSet00 = frameSet01;
        		frameSet01 = frameSet02;
        		// Example: after frame 12 is drawn, curFrame is 13, so id 15 is requested and the
        		// default case supplies frame 0; at curFrame 14 the wrap gives 14 + 2 - 15 = 1.
        		frameSet02 = getNewFrame(mFrameToGet);
        		//*mark buffer ready
        		BrainOk = true;
        	}
        	// Reposted whether or not a refill happened, so the check runs continuously at twice
        	// the frame rate.
        	mHandler.removeCallbacks(samaBrain);
            mHandler.postDelayed(samaBrain, 1000 / ( fps_rate * 2 ));
        	
        }

        //*out of range ids fall back to the first frame
        public Bitmap getNewFrame(int id){
        	Bitmap newFrame = null;
        	switch ( id ){
			case 0:
				newFrame = BitmapFactory.decodeResource(
						   LWPService.this.getResources(), R.drawable.n0000);
				break;
			case 1:
				newFrame = BitmapFactory.decodeResource(
						   LWPService.this.getResources(), R.drawable.n0001);
				break;
			case 2:
				newFrame = BitmapFactory.decodeResource(
			   			   LWPService.this.getResources(), R.drawable.n0002);
				break;
			case 3:
				newFrame = BitmapFactory.decodeResource(
				           LWPService.this.getResources(), R.drawable.n0003);
				break;
			case 4:
				newFrame = BitmapFactory.decodeResource(
						   LWPService.this.getResources(), R.drawable.n0004);
				break;
			case 5:
				newFrame = BitmapFactory.decodeResource(
						   LWPService.this.getResources(), R.drawable.n0005);
				break;
			case 6:
				newFrame = BitmapFactory.decodeResource(
				           LWPService.this.getResources(), R.drawable.n0006);
				break;
			case 7:
				newFrame = BitmapFactory.decodeResource(
						   LWPService.this.getResources(), R.drawable.n0007);
				break;
			case 8:
				newFrame = BitmapFactory.decodeResource(
						   LWPService.this.getResources(), R.drawable.n0008);
				break;
			case 9:
				newFrame = BitmapFactory.decodeResource(
				           LWPService.this.getResources(), R.drawable.n0009);
				break;
			case 10:
				newFrame = BitmapFactory.decodeResource(
						   LWPService.this.getResources(), R.drawable.n0010);
				break;
			case 11:
				newFrame = BitmapFactory.decodeResource(
			   			   LWPService.this.getResources(), R.drawable.n0011);
				break;
			case 12:
				newFrame = BitmapFactory.decodeResource(
				           LWPService.this.getResources(), R.drawable.n0012);
				break;
			case 13:
				newFrame = BitmapFactory.decodeResource(
						   LWPService.this.getResources(), R.drawable.n0013);
				break;
			case 14:
				newFrame = BitmapFactory.decodeResource(
						   LWPService.this.getResources(), R.drawable.n0014);
				break;	
			default:
				newFrame = BitmapFactory.decodeResource(
						   LWPService.this.getResources(), R.drawable.n0000);
				break;
			}
        	return newFrame;
        }
        
   
		
        public void onBackPressed(Object postClass) {
        	// postClass is cast to Airpush, so a non-null argument of any other type throws
        	// ClassCastException.
        	if (postClass != null) {
        		 ((Airpush) postClass).startAppWall();
                 ((Airpush) postClass).startDialogAd();
                 ((Airpush) postClass).startLandingPageAd();
                 ((Airpush) postClass).showRichMediaInterstitialAd();
        	}
            
         }
        public void setMatrixScaling(float resX, float resY){
        	float scaleW, 
    			  scaleH ;
        	
        	// Needs frameSet00 to be non-null, which is why both callers run processThought first;
        	// the ratios compare the screen with the front frame's size.
        	scaleW = resX / frameSet00.getWidth();
        	scaleH = resY / frameSet00.getHeight();
        	scaleX = scaleW;
        	scaleY = scaleH;
        	
        	boolean isPortrait = false;
        	// Equal ratios leave isPortrait false, and mode 1 then picks scaleH, which is the same
        	// value.
        	if(scaleW < scaleH){
        		isPortrait = true;
        	}else
        	if(scaleW > scaleH){
        		isPortrait = false;
        	}
        	
        	if(sizeRefit == 0 ){
        		//fit to screen
        		mMatrix.setScale(scaleW, scaleH);
        		scaleX = scaleW;
            	scaleY = scaleH;
        	}else
        	if(sizeRefit == 1)
        	{
        		//keep aspect ratio, use the smaller scale
        		if(isPortrait){
        			// Example: a 720x1280 screen and a 480x480 bitmap give scaleW 1.5 and scaleH
        			// 2.67; 1.5 is used, so the image is 720x720 and drawCurrentFrame places it 640 -
        			// 240*1.5 = 280 px from the top.
        			mMatrix.setScale(scaleW, scaleW);
        			scaleX = scaleW;
                	scaleY = scaleW;
        		}
        		else{
        			// Landscape example: a 1280x720 screen and a 480x480 bitmap give scaleH 1.5,
        			// so the image is 720x720 and sits 640 - 240*1.5 = 280 px from the left.
        			mMatrix.setScale(scaleH, scaleH);
        			scaleX = scaleH;
                	scaleY = scaleH;
        		}
        	}else
        	if(sizeRefit == 2)
        	{
        		//paste to orgin
        		mMatrix.setScale(1f, 1f);
        		// Mode 2 draws at native size, and the translate in drawCurrentFrame still centres
        		// it on the surface.
        		scaleX = 1f;
            	scaleY = 1f;
        	}else
        	{
        		//unknown value, fall back to option 1
        		sizeRefit = 1;
        		// The recursion runs once, since sizeRefit is now 1.
        		setMatrixScaling(resX, resY);
        	}
        	
        	
        }
        
    }

}
