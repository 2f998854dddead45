package velnerel.lib;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import velnerel.game.ms4.Google.PNGList;
import velnerel.game.ms4.Google.R;

public class GameView extends GLSurfaceView implements SurfaceHolder.Callback{
	/* static stuffs */
	static public boolean bLowBatteryUseOnBoot = false;
	static final long SPF = 40;	// 1000ms / 25 = 40 ms per frame

	static public Context mContext = null;
	static public Handler mHandler = null;		// UI handler
	static public SurfaceHolder mSurfaceHolder;

	static public int ASW = 480;	// Actual Screen Width
	static public int ASH = 800;	// Actual Screen Height. 
	static public float rX = 1.f;	// Screen Ratio X
	static public float rY = 1.f;	// Screen Ratio Y
	static public int cx = 0;	// Screen center X, calculated from ASW
	static public int cy = 0;	// Screen center Y, calculated from ASH
	public static int FNT_HEIGHT;

	static public velnerel.lib.GLGraphics mGameCanvas;
	static public int HANFONT_WIDTH = 11;
	static public int ENGFONT_WIDTH = 6;
	
	/* running check */
	public static boolean bRunLock = true;
	public static boolean bOnPurpose = false;	// if true, do not unlock sleep.
	/**
	 * Removes the player from playedMP under its lock before releasing it, so the list never holds
	 * a released player.
	 */
	static final MediaPlayer.OnCompletionListener fxEndListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			synchronized(playedMP) {
				playedMP.remove(mp);
			}
			mp.stop();
			mp.release();
		}
	};
	/**
	 * MediaPlayer.create returns an already prepared player, so the start calls in playEffect and
	 * playMMFRaw begin playback directly.
	 */
	static final MediaPlayer.OnPreparedListener mpPrepareListener = new MediaPlayer.OnPreparedListener() {	// this listener will perform actual playing.
		public void onPrepared(MediaPlayer mp) {
			try {
				mp.start();
			} catch(IllegalStateException e) {  }	
		}
	};
	static final MediaPlayer.OnVideoSizeChangedListener mpVSCListener = new MediaPlayer.OnVideoSizeChangedListener() { // just hadn't to be null
		@Override
		public void onVideoSizeChanged(MediaPlayer mp, int width, int height) { } 
	};
	/**
	 * Each effect player stays listed from start until its completion callback.
	 */
	static ArrayList<MediaPlayer> playedMP = new ArrayList<MediaPlayer>();	// to locate closing effect media player.

	/* Text 2 Speech */
	private static TextToSpeech mTts = null;
	protected static boolean bText2Speech = true;
	static String strSpeaking = null; 
	static Stack<String> stkStrHelp = new Stack<String>();
	
	/* Geocoder */
	static Geocoder m_Geocoder = null;
	
	/* Wait Cursor */
	static public boolean bDrawWaitCursor = false;
	static public float fWaitProgress = 0.0f;
	static public float fTobeProgress = 0.0f;
	
	/* Dirty rectangle */
	static Rect rcDirty = new Rect();
	
	/* Touch Drag support */
	public static CtrlBase DraggingAnchor = null;	// to support drag / drop
	
	/* object resource */
	public PNGList png = new PNGList();
	public RectF orgRect = null;	// Original screen rectangle. 
	public Image imgWait = null;
	
	/* gaming 기본 clock. get long clock here. */
	public long tLastTime = 0;	// android clock
	
	/* fps related */
	public long fps = 0;	// measure how many performed...
	
	/* to monitor keyguard */
	KeyguardManager km = null;
	
	/***************************************************************************/
	/* renderer related															*/
	/***************************************************************************/
	MSRenderer renderer = null;
	
	/***************************************************************************/
	/* measure fps																*/
	/***************************************************************************/
	float fLastFPS = 0.f;
	long tTick = 0;
	long oFPS = 0;
	void drawFPS(Graphics g) {
		long tCurrent = SystemClock.uptimeMillis();
		
		if (tCurrent > tTick+1000) {
			// Frames per second over the elapsed window: 31 frames in 1033 ms gives about 30.01.
			// Logged at most once a second.
			fLastFPS = (fps-oFPS)*1000.f/(tCurrent-tTick);
			oFPS = fps;
			tTick = tCurrent;
			
			Log.d("velnerel.lib", "fps "+Math.ceil(fLastFPS*100)/100);
		}
	}

	class MSRenderer implements GLSurfaceView.Renderer { 
		float _rAngle = 0.0f;
		int _width, _height;
		
		public void onDrawFrame(GL10 gl) {
			// bRunLock starts true, so no frame is drawn until it is cleared.
			if (GameView.bRunLock)
				return;
			
			GLGraphics.setGL10(gl);
			
			fps++;
			// tLastTime is also the clock for the long-click deadline. On the frame the long click
			// fires, the key queue waits for the next frame.
			tLastTime = SystemClock.uptimeMillis();
			
			/* when relese callback, onLongClick placed here */
			if (tLongClicked != 0 && tLongClicked < tLastTime) {
				tLongClicked = 0;
				onLongClick();
			} 
			else {
				synchronized(keyRing) {
					// Waits up to 100 ms only when nothing can change on screen. ResetWindow fills
					// rcDirty every frame, so the wait happens only if OnDraw ended with
					// SetWindowEmpty. wait releases the keyRing lock, so onTouchEvent can still
					// queue and notify.
					try {
						// polling input, or sleep to wake up in 100ms
						if (keyRing.isEmpty() && rcDirty.isEmpty() && bDrawWaitCursor == false && fWaitProgress == fTobeProgress) 
							keyRing.wait(100);
					} catch (InterruptedException e) { }
					
	 				// process all buffered key
					if (bDrawWaitCursor) keyRing.clear();	// when waiting, inputs ignored.
					// While the wait cursor is on, the queue was cleared just above and no input
					// reaches keyPressed.
					while (!keyRing.isEmpty()) {
						int KeyCode = keyRing.remove(0);
						// A dragged control sees each code first; keyPressed runs only when it
						// returns false.
						if (DraggingAnchor == null || DraggingAnchor.onInput(KeyCode) == false)
							keyPressed(KeyCode);
					}
				}
			}
			
			/* Draw work here */
			mGameCanvas.reset();
			// Resets the dirty rect to the whole surface every frame; OnDraw may narrow it.
			ResetWindow();		// to be onDraw() decide to draw whole or just a rect, reset clip here.
			ShowHelpMessage();
			OnDraw(mGameCanvas);
			mGameCanvas.reset();

			/* when wait cursor drawn (with progress * 100% or current progress != wait progress, draw cursor */
			if (bDrawWaitCursor || fWaitProgress != fTobeProgress) {
				if (imgWait != null) {
					// The height is scaled by rY/rX to undo unequal axis scaling, so the cursor
					// stays round; with equal ratios it is 180x180.
					imgWait.forceSize(180, 180*rY/rX);
					// Spin speed follows progress: at 100 the angle grows by 3.09 per frame.
					_rAngle += fWaitProgress * .0618f * .5f;
					mGameCanvas.drawImageGLRotate(imgWait, ASW/2, ASH/2, imgWait.getWidth() / 2.f,
												imgWait.getHeight() / 2.f, -_rAngle);
				}
				// After showWaitCursor(false) the cursor keeps drawing until fWaitProgress reaches
				// fTobeProgress again.
				fWaitProgress = MathExt.approach(fWaitProgress, fTobeProgress, .1f, 10f);
			}
		}

	    public void onSurfaceChanged(GL10 gl, int width, int height) {
	    	_width = width;
	    	GLGraphics.width = width;
	    	_height = height;
	    	GLGraphics.height = height;
	    	
	        gl.glViewport(0, 0, width, height);

	        setMetrics(width, height);

	        /*
	         * Set our projection matrix. This doesn't have to be done
	         * each time we draw, but usually a new projection needs to
	         * be set when the viewport is resized.
	         */
	        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
	        gl.glMatrixMode(GL10.GL_PROJECTION);
	        gl.glLoadIdentity();

	        GLU.gluPerspective(gl, 25.0f, (float)width / height, 0.1f, 100.0f);

	        gl.glShadeModel(GL10.GL_FLAT);
	    }

	    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	    	GLGraphics.setGL10(gl);
	    	
	        /*
	         * Some one-time OpenGL initialization can be made here
	         * probably based on features of this particular context
	         */
	         gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);

	         gl.glClearColor(0, 0, 0, 1);
	         gl.glShadeModel(GL10.GL_SMOOTH);
	         gl.glDisable(GL10.GL_DEPTH_TEST);
	         gl.glActiveTexture(GL10.GL_TEXTURE0);
			 gl.glEnable(GL10.GL_TEXTURE_2D);
	    }
	}

	/* code goes here */
	public GameView(Context context, Handler handler) {
		super(context);
		
		// No depth buffer is requested, matching the disabled depth test. GLSurfaceView requires
		// this before setRenderer.
		setEGLConfigChooser(false);
		
		renderer = new MSRenderer(); 
		setRenderer(renderer);
		
		// The static helpers read mContext and mHandler, so they work only after a GameView has
		// been constructed.
		mContext = context;
		mHandler = handler;
		
		mSurfaceHolder = getHolder();
		km = (KeyguardManager)mContext.getSystemService(Context.KEYGUARD_SERVICE);
		mSurfaceHolder.addCallback(this);
	}
	
	static Rect actRect;
	
	private Bitmap mBackBuffer;
	/** metric related */
	void setMetrics(int w, int h ) {
		// Skips rebuilding when the surface size is unchanged, so a same-size surface change keeps
		// the canvas and font metrics.
		if (mBackBuffer != null && actRect != null && 
				actRect.width() == w && actRect.height() == h)
			return;
		
		// The canvas sits on a 32x32 bitmap whatever the surface size; the real size reaches it
		// through scale2Screen in recalcLayout.
		mBackBuffer= Bitmap.createBitmap(32, 32, Bitmap.Config.RGB_565);
		mGameCanvas = new GLGraphics(mBackBuffer);
		mGameCanvas.drawRGB(0, 0, 0);
		mGameCanvas.setFontSize(defkey.FONT_SIZE);
		HANFONT_WIDTH = mGameCanvas.HANFONT_WIDTH;
		ENGFONT_WIDTH = mGameCanvas.ENGFONT_WIDTH;
		/* bitmap is OK in a caller function */

		actRect = new Rect(0,0,w,h);
		ResetWindow();		// reset dirty part, first image set
		// false keeps ASW as it is; only recalcLayout(true) changes it.
		recalcLayout(false);
	}
	
	/**
	 * Rounds up to a power of two: 300 gives 512, 512 stays 512, 1 gives 1. For 0 the log is
	 * negative infinity and the result is 0.
	 */
	int _getPower(int v) {
		/* uint. actually */
		return (int) Math.pow(2, Math.ceil(Math.log(v)/Math.log(2)));
	}
	
	public void recalcLayout(boolean bFitWidth) {
	    // Get the screen's density scale
		float screenW = actRect.width();
		float screenH = actRect.height();

		// when the screen is wider than 480:800, widen the logical width to keep the ratio
		if (bFitWidth == true) {
		    // True whenever width/height is below 800/480, which covers every portrait screen. ASH
		    // stays fixed and ASW follows the screen ratio: 1080x1920 gives ASW = 800*1080/1920 =
		    // 450.
		    if (480.f * screenW < 800.f * screenH) {
		    	ASW = (int) (ASH * screenW / screenH);
		    }
		}
		
		orgRect = new RectF(0, 0, ASW, ASH);
		mGameCanvas.scale2Screen(screenW / ASW, screenH / ASH);

		/* need to update font metric in actual resolution */
		HANFONT_WIDTH = mGameCanvas.HANFONT_WIDTH;
		ENGFONT_WIDTH = mGameCanvas.ENGFONT_WIDTH;
		FNT_HEIGHT = mGameCanvas.FNT_HEIGHT;
		
		// rX and rY map screen pixels to logical units. With ASW 450 on a 1080-pixel width, rX ≈
		// 0.4167, so a touch at x=540 lands at 225.
		rX = ASW / screenW;	// screen to real array pos X ratio
		rY = ASH / screenH;	// screen to real array pos Y ratio
		// set center
		cx = ASW/2;
		cy = ASH/2;
	}
     
	public void OnPause() {
		MidiPause(true);
	}
	
	public void OnResume() {
		MidiPause(false);
	}
	
	public void OnDestroy() {
		if (mTts != null) {
			mTts.stop();		// text to speech stops here.
			mTts.shutdown();	// kill Tts
			mTts = null;		// the next view's initVoiceEngine makes a new one
		}
	}

	public long getDT() {
		return _dt;
	}
	
	public void OnRestart() { }
	
	public void OnStart() { }
	
	public void OnStop() { }
	
	/** as you know, this is painting part */
	private long _dt = 0;
	public synchronized void OnDraw(velnerel.lib.Graphics g) {
	}
	
	/**
	 * Kills the background processes whose name matches none of keepWhich (when given)
	 * or matches any of killWhich.
	 */
	public static void killBackgroundProcess(List<String> keepWhich, List<String> killWhich) {
		final ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
		
		if (procInfos != null) {
			for (int i = 0; i < procInfos.size(); i++) {
				boolean bKill = false;
				String target = procInfos.get(i).processName.toUpperCase(Locale.ENGLISH);
				// A non-null keepWhich marks every process for killing unless its name contains
				// one of those strings. An empty list therefore marks all, and an empty string in
				// it spares all. Matching is a case-insensitive substring test.
				if (keepWhich != null) {
					bKill = true;
					for (String s : keepWhich) {
						if (target.contains(s.toUpperCase(Locale.ENGLISH))) {
							bKill = false;
							break;
						}
					}
				}
				// A killWhich match overrides keepWhich. With both lists null, nothing is killed.
				if (killWhich != null)
					for (String s : killWhich) {
						if (target.contains(s.toUpperCase(Locale.ENGLISH))) {
							bKill = true;
							break;
						}
					}

				// Kills every package sharing that process, not only the one whose name matched.
				if (bKill) {
					String[] pkglist = procInfos.get(i).pkgList;
					for (String pkgName : pkglist) {
						activityManager.killBackgroundProcesses(pkgName);
					}
				}
			}
		}
	}

	public boolean isAdExpired(int idleminutes) {
		SharedPreferences pref = mContext.getSharedPreferences(mContext.getPackageName()+".AdInfo", Context.MODE_PRIVATE);
		
		// The product is formed in int before widening, so idleminutes must stay below 35792 to
		// fit (35791 × 60000 ≈ 2.147e9).
		final long idleTime =  idleminutes * 60 * 1000;	// minute
		final long lastShownAd = pref.getLong("Last Shown", 0);
		// With no stored time this is true on the first call. A true result also records now, so
		// each check that passes counts as a showing.
		boolean rv = lastShownAd + idleTime <= System.currentTimeMillis();
		if (rv) {
			SharedPreferences.Editor editor = pref.edit();
			editor.putLong("Last Shown", System.currentTimeMillis());
			editor.commit();
		}
		return rv;
	}
	
  public void playEffect(String res) {
	playEffect(mContext.getResources().getIdentifier(res.trim(), "raw", mContext.getPackageName())); 
  }
  
  public static void playEffect(Context context, int resid, int _vol) {
		MediaPlayer mp = null;
		float vol;
		
		try{
			mp = MediaPlayer.create(context, resid);
			// 50 becomes 0.5 volume on both channels.
			vol = (float)_vol / 100;

			// rare, failed to create instance 
			if (mp == null) return;
		}catch(Exception e){
			return;
		}

		try{
		    // set playing event handlers
		    if (GameView.mpPrepareListener != null)
		    	mp.setOnPreparedListener(GameView.mpPrepareListener);
		    if (GameView.mpVSCListener != null)
		    	mp.setOnVideoSizeChangedListener(GameView.mpVSCListener);

	    	mp.setVolume(vol, vol);
	    	synchronized (playedMP) {
	    		playedMP.add(mp);
			}
	    	mp.start();
		    if (GameView.fxEndListener != null) {
		    	mp.setOnCompletionListener(GameView.fxEndListener);
		    }
		}catch(Exception e){			
			mp.stop();
			mp.release();
		}
  }
  
  public void playEffect(int res) {
	playEffect(mContext, res, volFX);
  }
  
  /**********************************************/
  /* BGM 관련 함수
   **********************************************/
  public void playMMFRaw(String res, boolean bReplay) {
	if (res == null) {
		MidiStop();		// stop midi now
		return;
	}

	playMMFRaw(mContext.getResources().getIdentifier(res.trim(), "raw", mContext.getPackageName()), bReplay);
  }
  
  public int ridLast = -1;	// to conserve mp3 no.
  public void playMMFRaw(int res, boolean bReplay) {
	  // Nothing starts while the keyguard is up, and ridLast keeps its earlier value.
	  if (km != null && km.inKeyguardRestrictedInputMode()) {	// do not play while the keyguard is shown
		  return;
	  }
	  
	  // A request for the looping track that is already playing is ignored rather than restarted.
	  if (bReplay && ridLast == res && mp != null) {			// same looping music already playing
		  if (mp.isPlaying()) {
			  return;
	  	  }
	  }
	  if (mp != null) 
		  MidiStop();		// stop midi now
	  
	  try {
		  mp = MediaPlayer.create(mContext, res);
	  } catch(Exception e) {
		  ridLast = -1;
		  return;
	  }
	  
	  ridLast = res;
	  try {
	      // set playing event handlers
	      if (GameView.mpPrepareListener != null)
	    	    mp.setOnPreparedListener(GameView.mpPrepareListener);
	      if (GameView.mpVSCListener != null)
	    	    mp.setOnVideoSizeChangedListener(GameView.mpVSCListener);
	      
	      /* set is not overwritable in following code */
	      mp.setLooping(bReplay);	// replay option. play it again sam
	      if (!bReplay && onMMFCompleted != null)
	    	  mp.setOnCompletionListener(onMMFCompleted);
	      
	      setVolume(volMusic);
	      
	      mp.start();
	  } catch(Exception e) {
		  // If create returned null, the first call on mp throws, and this path still advances the
		  // sequence with a null player.
		  if (!bReplay && onMMFCompleted != null)		  
			  onMMFCompleted.onCompletion(mp);
	  } 
  }

  MediaPlayer mp = null;
  /**
   * A Stack filled by add and emptied by pop, so queued tracks play last-added first: AddMMFSeq(a)
   * then AddMMFSeq(b) plays b, then a.
   */
  Stack<Integer> mmfseq = new Stack<Integer>();
  /**
   * Only attached to non-looping tracks, so a looping track never advances the sequence.
   */
  MediaPlayer.OnCompletionListener onMMFCompleted = new MediaPlayer.OnCompletionListener() {
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (!mmfseq.isEmpty()) {
			playMMFRaw(mmfseq.pop().intValue(), false);
		}
	}
  };

  AudioManager am = null;			// volume manager
  public void AddMMFSeq(int resid) {	// order of midi playing will be sequentially..
	  mmfseq.add(resid);
  }
  
  public void MidiPause(boolean pause) {
		try {
			if (mp != null)
				if (pause)
					mp.pause();
				else
					mp.start();
		} catch (Exception e) { }
  }
	
  public void MidiStop() {
		try {	
			if (mp != null) mp.stop();
		} catch(Exception e) { }
	
		// Released even when stop threw; mp is null afterwards in every case.
		if (mp != null) mp.release();
		mp = null;
  }
  
  public int volMusic = 50;
  public int volFX = 50;
  public void setVolume(float percent) {
  	if (mp != null) {
  		float _vol = percent / 100;
  		mp.setVolume(_vol, _vol);
  	}
  }
  
  public int getVolume(boolean bMusic) {
	  return bMusic ? volMusic : volFX;
  }
  
  public void initVoiceEngine() {  
	  	if (mTts == null) {
		  try {
			mTts = new TextToSpeech(mContext, new TextToSpeech.OnInitListener() { 
			    public void onInit(int status) {  
			        // After a failed init mTts is null, so every speech call does nothing.
			        if (status != TextToSpeech.SUCCESS) {  
			            mTts.stop();  
			            mTts.shutdown();
			            mTts = null;
			        }
			    }  
			});
			
			// Picks the first engine that accepts Locale.KOREA; if none does, the last engine
			// tried stays selected.
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				List<TextToSpeech.EngineInfo> info = mTts.getEngines();
				for (TextToSpeech.EngineInfo inf : info) {
					mTts.setEngineByPackageName(inf.name);
					if (canSpeakLocale(Locale.KOREA)) 
						break;
				}
			}
		  } catch (Exception e) {
			  Log.e("velnerel.lib", "TTS initialization failed."+e.toString());	// fail tts?
		  }
	  	}
  }

  public boolean canSpeakLocale() {
	  if (mTts == null) return false;
	  
	  final Locale loc = Locale.getDefault();
	  // On success the engine's language stays switched to loc after this check.
	  final int result = mTts.setLanguage(loc); 
	  return (result != TextToSpeech.LANG_MISSING_DATA
			  && result != TextToSpeech.LANG_NOT_SUPPORTED); 
  }
  
  public boolean canSpeakLocale(Locale loc) {
	  if (mTts == null) return false;
	  
	  final int result = mTts.setLanguage(loc); 
	  return (result != TextToSpeech.LANG_MISSING_DATA
			  && result != TextToSpeech.LANG_NOT_SUPPORTED); 
  }

  public static String doSpeech(String strTarget, boolean bQueueMode) {
	  return doSpeech(strTarget, Locale.getDefault(), bQueueMode);
  }
  
  public static void stopSpeech() {
	  if (mTts != null && bText2Speech)
		  mTts.stop();
  }

  public static boolean isSpeaking() {
	  if (mTts != null)
		return mTts.isSpeaking();
	  else
		return false;
  }
  
  public static void AddHelpMessage(String str) {
	  stkStrHelp.add(str);
  }
  
  public static void AddHelpMessage(int resid) {
	  stkStrHelp.add(getString(resid));
  }

  static void ShowHelpMessage() {
	  // Speaks one help message per frame, oldest first, and only while TTS is idle; remove(0)
	  // makes the Stack act as a queue.
	  if (!stkStrHelp.isEmpty() && !isSpeaking()) {
		  showBriefMsg(stkStrHelp.remove(0));
	  }
  }
  /**
   * 
   * @param strTarget
   * @param locSpeak
   * @param bQueueMode
   * @return input string argument.
   */
  @SuppressWarnings("deprecation")
  public static String doSpeech(String strTarget, Locale locSpeak, boolean bQueueMode) {  
	  try {
		// Locales are compared by reference below, so an equal but separate Locale still calls
		// setLanguage. On missing data or an unsupported language nothing is spoken.
		if (strTarget != null && mTts != null && bText2Speech) {
			// return input string, even if it has same language.
			if (locSpeak != mTts.getLanguage()) { 
				final int result = mTts.setLanguage(locSpeak);
				if (result == TextToSpeech.LANG_MISSING_DATA
					 || result == TextToSpeech.LANG_NOT_SUPPORTED) {
					 return strTarget;
				}
			}
			
			// if current language is speaking, same message, return
			if (mTts.isSpeaking() && strTarget.equals(strSpeaking)) return strTarget;
			// Identical text still being spoken is not restarted. bQueueMode true maps to
			// QUEUE_FLUSH and cuts off current speech; false queues behind it. The input comes
			// back unchanged on every path.
			mTts.speak(strTarget, bQueueMode ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD, null);
			  
			strSpeaking = strTarget;	// to diminish unmeaningful text navigation, await until playing stop
		}
	  } catch(Exception e) {
		  Log.d("velnerel.lib", "TTS failed."+e.toString());	// fail tts?
	  }
	  return strTarget;
  }		
  
  /*
   * 지정된 package name을 가진 프로세스가 돌아가고 있는지 검색한다.
   */
  public static boolean isNamedProcessRunning(String pkgname) {
	  if (pkgname == null) return false;	// null check
	  String src = pkgname.toUpperCase();
	  final ActivityManager activityManager = (ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE);
	  final List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();

	  for(int i = 0; i < procInfos.size(); i++)
	  {
		  String target = procInfos.get(i).processName.toUpperCase();
		  if (src.equals(target) || target.contains(src)) return true;
	  }
	  return false;
  }
  
  public static String getVersionName() {
	  if (GameView.mContext == null) return "";
	  
	  try {
		return GameView.mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
	  } catch (PackageManager.NameNotFoundException e) {
			return "not Found";
	  }
  }

  public static String getVersionCode() {
	  if (GameView.mContext == null) return "";

	  try {
		return Integer.toString(GameView.mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode);
	  } catch (PackageManager.NameNotFoundException e) {
			return "not Found";
	  }
  }

  public static String getString(int resid) {
	  return mContext.getResources().getString(resid);
  }  
  
  public static String getString(int resid, Object... objects) {
	  return mContext.getResources().getString(resid, objects);
  }  

  public static String[] getStringArray(int resid) {
	  return mContext.getResources().getStringArray(resid);
  }

  public static boolean isInstalledPackage(String url) {
	  try {
		  mContext.getPackageManager().getPackageInfo(url, 0);
		  return true;
	  } catch (PackageManager.NameNotFoundException e) {
			return false;
	  }
  }
  public static void doVibration(int ms) {
	Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
	vibrator.vibrate(ms);
  }
  
  /**********************************************/
  /* Location 관련 함수
  **********************************************/
  public static Location getLocation() {
	  	  LocationManager mLM = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);

	  	  Criteria criteria = new Criteria();
		  criteria.setAccuracy(Criteria.ACCURACY_COARSE);
		  criteria.setPowerRequirement(Criteria.POWER_LOW);
		  criteria.setAltitudeRequired(false);
		  criteria.setBearingRequired(false);
		  criteria.setSpeedRequired(false);
		  criteria.setCostAllowed(true);
		  
		  // Only enabled providers count. The result is null when none matches, and
		  // getLastKnownLocation may also return null.
		  String provider = mLM.getBestProvider(criteria, true);
		  if (provider == null) return null;
		  
      	  return mLM.getLastKnownLocation(provider);
  }
  

  public static String getAddress(double lg, double la) {
  	  if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
  		  return "";	// no geocoder support
  	  
  	  try {
  		  if (!Geocoder.isPresent()) return "";
  	  
	      if (m_Geocoder == null)
	    	  m_Geocoder = new Geocoder(mContext, Locale.getDefault());
	      // Geocoder takes latitude first, so callers pass longitude first as lg.
	      List<Address> addresses = m_Geocoder.getFromLocation(la, lg, 1);	//위경도 기반으로 주소추출
	      
	      if (addresses != null && addresses.size() > 0) {
	          Address address = addresses.get(0);
	          String szCountry = address.getCountryName();
	          address.getLocality();
	          // Returns only the country name, or "" when it is absent or on any failure.
	          return (szCountry != null) ? szCountry : "";
	      }
  	  } catch (Exception e) {
  		Log.e("velnerel.lib", "getAddress error:"+e.toString());
  	  }
      
	  return "";
  }

  public static String getCountryCode(double lg, double la) {
  	  if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
  		  return "KR";	// not supported... assume Korea Code. 
  	  
  	  try{
  		  if (!Geocoder.isPresent()) return "KR";
  	  
	      if (m_Geocoder == null)
	    	  m_Geocoder =  new Geocoder(mContext, Locale.getDefault());
	      List<Address> addresses = m_Geocoder.getFromLocation(la, lg, 1);	//위경도 기반으로 주소추출
	      
	      if (addresses != null && addresses.size() > 0) {
	          Address address = addresses.get(0);
	          return address.getCountryCode();
	      }
	   } catch(Exception e) {
  		Log.e("velnerel.lib", "getAddress error:"+e.toString());
	   }
	  // "KR" is returned on old API levels, with no geocoder, with no result or on error. A found
	  // address may still give null from getCountryCode.
	  return "KR";
  }

  /**********************************************/
  /* UI 관련 함수 Show Handler	
  /* message codes are handled by the activity's UI handler
  **********************************************/
  
  static public void showWaitDialog(boolean bShow) {
	  showWaitDialog(bShow, GameView.getString(R.string.ms_msg_Loading));
  }
  
  static public void showWaitDialog(boolean bShow, CharSequence szMsg) {
	  // arg1 is 1 to show and 0 to hide.
	  mHandler.sendMessage(Message.obtain(mHandler, 2, bShow ? 1 : 0, 0, szMsg));
  }

  public static void showBriefMsg(final CharSequence szMsg) {
	  // szMsg must be a String, since the speech runnable casts it. Null or empty text is dropped
	  // with neither message nor speech.
	  if (szMsg == null || szMsg.length() == 0) return;
	  
	  mHandler.sendMessage(Message.obtain(mHandler, 0, szMsg));
	  ArmActivity.theActivity.runOnUiThread(new Runnable() {
		public void run() {
			// true flushes, so a new brief message interrupts earlier speech.
			doSpeech((String) szMsg, true);
		}
	  });
  }
  
  public static void showBriefMsg(int resid) {
	  showBriefMsg(getString(resid));
  }
  
  public static void showMessageBox(CharSequence szMsg) {
	  mHandler.sendMessage(Message.obtain(mHandler, 107, szMsg));
  }
  
  /** 
   * Show purchase dialog
   * Object prod is given by customer to facilate functionatlity, someting like product_id
   * @param prod
   */
  public static void showPurchaseDialog(Object prod) {
    mHandler.sendMessage(Message.obtain(mHandler, 1, prod));
  }
  
  public static void goSearch() {
	  mHandler.sendMessage(Message.obtain(GameView.mHandler, 3));
  }
  
  public static void goDownload(String packagename) {
	  mHandler.sendMessage(Message.obtain(GameView.mHandler, 4, packagename));
  }
  
  public static void callPhone(String number) {
	  mHandler.sendMessage(Message.obtain(GameView.mHandler, 100, number));  
  }
  
  public static void showKeyboard(ResultReceiver rr) {
	  mHandler.sendMessage(Message.obtain(GameView.mHandler, 103, rr));  
  }
  
  public static void openGallery(MSUriReciever rv) {
	  mHandler.sendMessage(Message.obtain(GameView.mHandler, 104, rv));  
  }

  public static void takePicture(MSUriReciever rv) {
	  mHandler.sendMessage(Message.obtain(GameView.mHandler, 105, rv));  
  }
  
  public static void goURL(String surl) {
	  mHandler.sendMessage(Message.obtain(GameView.mHandler, 106, surl));
  }
  
  public static void kakaoLink(String msg) {
	  mHandler.sendMessage(Message.obtain(GameView.mHandler, 108, msg));
  }
  
  
  /** 
   * 모든 activity는 현재 화면을 중시하게 되고, 그림은 통째로 갔다가 compositing 되어야 하므로
   * Progress Bar 지원하려면, 렌더러 자체에서 중첩되게 해야 한다.
   */
  static public void showWaitCursor(boolean bShow) {
	  if (bShow) {
		  bDrawWaitCursor = true;
		  // Target 100 starts the spin; 0 lets it wind down in the renderer.
		  fTobeProgress = 100.f;	
	  } else {
		  bDrawWaitCursor = false;
		  fTobeProgress = 0.f;
	  }
  }
  
  /** Control Dirty Rectangle */
  static public void ResetWindow() {
	  rcDirty.set(actRect);	// copy original rectangle
  }
  
  static public void SetWindowEmpty() {
	  rcDirty.setEmpty();
  }
  
  static public void SetWindow(RectF rc) {
	  rcDirty.set((int)(rc.left*rX), (int)(rc.top*rY), 
			  		  (int)(rc.right*rX), (int)(rc.bottom*rY));
  }

  static public void SetWindow(int x, int y, int w, int h) {
	  rcDirty.set((int)(x*rX), (int)(y*rY), 
			  		  (int)((x+w)*rX), (int)((y+h)*rY));
  }
  
  public static boolean IsDragging(CtrlBase ctrl) {
	  return ctrl == DraggingAnchor;
  }
  
  public static void setDraggingAnchor(CtrlBase ctrl) {
	  DraggingAnchor = ctrl;
  }
  
  // Vector 는 동기화가 자동이나, 인덱스를 이용할 때, 최상위의 synchronized를 이용
  
  /***************************************************************************/
  /* Keyboard I/O related routines											*/
  /***************************************************************************/
  public boolean onKeyDown(int keyCode, KeyEvent event) {
	  // Keys call keyPressed directly on the UI thread, while touch codes reach it on the render
	  // thread through keyRing.
	  keyPressed(keyCode);
	  return true;
  }
  
	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
		keyRepeated(keyCode);
		return true;
	}
 
  public boolean onKeyUp(int keyCode, KeyEvent event) {
	  keyReleased(keyCode);
	  return true;
  }

  Vector<Integer> keyRing = new Vector<Integer>();
  public void keyPressed(int keyCode) {
  }
  
  public void keyRepeated(int keyCode) { 
  }
  
  public void keyReleased(int keyCode) {
  }
  
  PointF ptShow = new PointF();
  // touch code: event flag in the upper bits, y from bit 12, x in the low 12 bits
  @Override
  public boolean onTouchEvent(MotionEvent event) {
	  // Touches are dropped while the wait cursor is shown.
	  if (bDrawWaitCursor) return true;	// discard when wait cursor drawn.
	  
	  int c = event.getPointerCount();
	  for (int i = 0; i < c; ++i) {
		  event.getPointerId(i);
		  int nX = (int)(event.getX()*rX);
		  int nY = (int)(event.getY()*rY);
		  ptShow.set(event.getX(), event.getY());
		  
		  int rv = 0;
		  switch (event.getAction())
		    {
		        case MotionEvent.ACTION_DOWN:
		        {
		        	if (blockingMacro.size() > 0)
		        		quitOnProcess(blockingMacro);

		        	// Touch code layout: x in bits 0-11, y from bit 12, and a flag of 0x2000000
		        	// for press, 0x4000000 for move or 0x8000000 for release. For x=100, y=200
		        	// this gives 0x2000000 | 0xC8000 | 0x64 = 0x20C8064. An x of 4096 or more
		        	// spills into the y field.
		        	rv |= (CtrlBase.PRESS | (nY << 12) | (nX));
					/* 롱클릭 처리 */
				    tLongClicked = SystemClock.uptimeMillis()+500;	// 500ms waiting
		        	// The press arms a long click 500 ms ahead. The render thread fires it unless
		        	// a release clears tLongClicked first.
		        	break;
		        }
		        case MotionEvent.ACTION_UP:
		        {
			        rv |= (CtrlBase.RELEASE | (nY << 12) | nX);
				    tLongClicked = 0;	// remove longclick event
		        	break;
		        }
				case MotionEvent.ACTION_MOVE:
				{
			        rv |= (CtrlBase.DRAG | (nY << 12) | nX);
		        	break;
		        }
		    }
			// now you got one
			synchronized(keyRing) {
				// Actions other than down, up and move leave rv at 0, so a bare 0 is queued too.
				// notify wakes the render thread from its 100 ms wait.
				keyRing.add(rv);
				keyRing.notify();
			}
	  }
	  return true;
  }

  @Override
  public boolean performClick() {
	  return super.performClick();
  }
  
  // call here in main loop when , touch is made and waiting 500ms
  long tLongClicked = 0;
  public boolean onLongClick() {
	  // Uses the last touched screen point; 0x10000000 marks a long click in the same layout as
	  // touch codes.
	  int rv = CtrlBase.LONGPRESS | ((int)(ptShow.y*rY) << 12) | ((int)(ptShow.x*rX));
	  if (DraggingAnchor == null || !DraggingAnchor.onInput(rv)) { 
		  keyPressed(rv);		// directlay call. so event will be poll directly.
	  }
	  return true;
  }
	
	// 지정된 이름을 소유한 프로세스를 찾아 경고한다.
	public boolean quitOnProcess(List<String> szlist) {
		if (szlist == null || szlist.size() == 0) return false;
		
		// Runs at most once per 30 s of wall-clock time; the result is false in every case.
		if (tMcroKilled > System.currentTimeMillis() - 30000)	// 30 seconds
			return false;
		tMcroKilled = System.currentTimeMillis();	// mark tick here
		
		new KillProcess().execute(szlist);
		return false;
	}
	public class KillProcess extends AsyncTask<List<String>, Void, Boolean> {
		@Override
		protected Boolean doInBackground(List<String>... params) {
			List<String> blockingMacro = params[0];	// Do the thing that takes a long time

			List<ActivityManager.RunningAppProcessInfo> procInfos = ((ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
			try {
			for (ActivityManager.RunningAppProcessInfo pi : procInfos) {
				String target = pi.processName.toUpperCase(Locale.ENGLISH);
				for (String s : blockingMacro) {
					// Empty names on either side are skipped, since contains("") matches
					// everything. The scan stops at the first match, so only one dialog is
					// requested.
					if (target.length() > 0	&& s.length() > 0 && target.contains(s.toUpperCase(Locale.ENGLISH))) {
						ArmActivity.resMsg = velnerel.lib.GameView.getString(R.string.warning_macro)+"\r\n"+pi.processName;
						ArmActivity act = (ArmActivity) mContext;
						act.runOnUiThread(new Runnable() {
							public void run() {
								// to jump out current data...
								ArmActivity act = (ArmActivity) mContext;
								act.showDialog(0);
							}
						});
						return true;
					}
				}
			}
			} catch(Exception e) { }
			return true;
		}
	}
	
	
	public static List<String> blockingMacro = new ArrayList<String>();
	public int nGameState;
	public int nLastGameState = -1;
	public int nScene = 0;
	public int nSelect = 0;
	long tMcroKilled = 0;	// daytime [ms]
	
	/* state stack */
	public int nUpperGameState[] = new int[9];
	public int nStateStackPos = 0;
	
	/* virtual */
	public void callState(int state) {
		// Holds at most 9 nested calls; a tenth callState without a returnState throws
		// ArrayIndexOutOfBoundsException.
		nUpperGameState[nStateStackPos++] = nGameState;
		nGameState = state;
	}

	/**
	 * Clears the stack, so a returnState right after this goes to 512.
	 */
	public void resetState(int state) {
		nStateStackPos = 0;
		nGameState = state;
	}
	
	public void resetStateStack() {
		nStateStackPos = 0;
	}
	
	public void returnState() {
		if (nStateStackPos > 0) {
			nGameState = nUpperGameState[--nStateStackPos];
		} else {
			// With an empty stack, returnState falls back to state 512.
			nGameState = 512;
		}
	}
	
	/**
	 * Unlike callState, never pushes the current state.
	 */
	public void jumpState(int state, boolean bResetStack) {
		nGameState = state;
		if (bResetStack) nStateStackPos = 0;
	}

	public boolean onBackPressed() { return false; }
}
