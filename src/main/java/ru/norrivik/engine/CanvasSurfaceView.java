package ru.norrivik.engine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * A view containing a canvas surface.
 * <p>
 * CanvasSurfaceView draws using a separate rendering thread and a custom
 * renderer object.
 */

public class CanvasSurfaceView extends SurfaceView implements
		SurfaceHolder.Callback {

	/**
	 * This interface is used by CanvasSurfaceView to draw bitmaps to the
	 * canvas view
	 */
	public interface Renderer {
		void addKeyPressed(int keyCode);

		void addMotionEvent(MotionEvent event);

		void drawFrame(Canvas canvas);

		void sizeChanged(int width, int height);
	}

	private CanvasThread mCanvasThread;
	private SurfaceHolder mHolder;
	/**
	 * Standard View constructor. In order to render something, you must call
	 * {@link #setRenderer} to register a renderer.
	 */
	public CanvasSurfaceView(Context context) {
		super(context);
		init();
	}

	/**
	 * Standard View constructor. In order to render something, you must call
	 * {@link #setRenderer} to register a renderer.
	 */
	public CanvasSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	/**
	 * Initialize this canvas surface view.
	 */
	private void init() {

		// So we can listen for SurfaceHolder events

		mHolder = getHolder();
		mHolder.addCallback(this);
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_NORMAL);


		// Every constructed view initializes the shared SoundManager with its context.
		SoundManager sm = SoundManager.getInstance();
		sm.initSounds(getContext());

	}

	public SurfaceHolder getSurfaceHolder() {
		return mHolder;
	}

	/**
	 * Must be called before the surface callbacks, pause/resume, focus or touch events, because
	 * all of them dereference mCanvasThread. The thread starts without a surface and waits.
	 */
	public void setRenderer(Renderer renderer) {
		mCanvasThread = new CanvasThread(mHolder, renderer);
		mCanvasThread.start();

	}

	public void surfaceCreated(SurfaceHolder holder) {
		// This runs on the UI thread while holding the thread's monitor. It sets up native
		// graphics at the engine's resolution, not at the surface size.
		mCanvasThread.surfaceCreated();
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		// Surface will be destroyed when we return
		mCanvasThread.surfaceDestroyed();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		Log.i("canvas", "surfaceChanged(" + w + ", " + h + ")");
		mCanvasThread.onWindowResize(w, h);

	}

	/**
	 * Inform the view that the activity is paused. The owner of this view
	 * must call this method when the activity is paused. Calling this method
	 * will pause the rendering thread. Must not be called before a renderer
	 * has been set.
	 */
	public void onPause() {
		mCanvasThread.onPause();
	}

	/**
	 * Inform the view that the activity is resumed. The owner of this view
	 * must call this method when the activity is resumed. Calling this method
	 * will resume the rendering thread. Must not be called before a renderer
	 * has been set.
	 */
	public void onResume() {
		mCanvasThread.onResume();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		mCanvasThread.onWindowFocusChanged(hasFocus);
	}

	public void setEvent(Runnable r) {
		mCanvasThread.setEvent(r);
	}
	public void clearEvent() {
		mCanvasThread.clearEvent();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		// Detaching ends the thread for good, and this view cannot render again afterwards.
		this.mCanvasThread.requestExitAndWait();
	}

	/**
	 * Stops drawing. After calling this method the CanvasSurfaceView thread
	 * will end and cannot be restarted by any method
	 */
   protected void stopDrawing() {
      this.mCanvasThread.requestExitAndWait();
   }


	/**
	 * Starts as true so the renderer receives sizeChanged on its first pass.
	 */
	private boolean mSizeChanged = true;
	class CanvasThread extends Thread {
		CanvasThread(SurfaceHolder holder, Renderer renderer) {
			super();

			mRenderer = renderer;
			mSurfaceHolder = holder;
			setName("CanvasThread");
		}

		@Override
		public void run() {
			ProfileRecorder profiler = ProfileRecorder.sSingleton;
			// profiler slots: 0 draw, 1 lock/page flip, 2 events, 3 frame
			while (!mDone) {
				profiler.start(3);
				int w, h;
				boolean changed;
				{
					synchronized (this) {
						
						// The event stays set until clearEvent is called, so it runs on every loop
						// pass, under the lock, before the wait check.
						if(this.mEvent!=null){
							profiler
								.start(2);
							mEvent.run();
							profiler.stop(2);
						}
						if (needToWait()) {
							// The condition is rechecked after each wake-up, because notify is
							// also sent for focus and resize changes.
							while (needToWait()) {
								try {
									wait();
								} catch (InterruptedException e) {
									Log.e("wait", e.getLocalizedMessage());

								}
							}
						}
						if (mDone) {
							return;
						}
						// The size is copied under the lock, and the renderer is called outside
						// it, so UI-thread callbacks are not blocked by drawing.
						changed = mSizeChanged;
						w = mWidth;
						h = mHeight;
						mSizeChanged = false;
					}
				}
				if (changed) {
					mRenderer.sizeChanged(w, h);
				}

				Canvas cb = null;
				// No canvas is locked until surfaceChanged reports a positive size.
				if (w > 0 && h > 0) {
					profiler.start(1);
					cb = mSurfaceHolder.lockCanvas();
					profiler.stop(1);
					if (cb != null) {
						profiler
								.start(0);

						EngineActivity engine = EngineActivity.getInstance();
						
						float scale = engine.getScale();
						
						// Scaling is applied before drawFrame, so the engine draws in unscaled
						// units. Engine.processMouseEvent divides touches by the same scale.
						if(scale!=1){
							cb.scale(scale, scale);
						}

						mRenderer.drawFrame(cb);
						mFrameCount++;
						cb.drawText(mOutput, 20, 15, mPaint);
						cb.drawText(mOutput2, 20, 30, mPaint);
						profiler.stop(0);
						profiler
								.start(1);

						mSurfaceHolder.unlockCanvasAndPost(cb);
						profiler.stop(1);
					}
				}
				profiler.stop(3);
				// Every 10 frames the stats are recomputed. For example, 10 frames in 500 ms gives
				// fps = 10 / 500 * 1000 = 20. The renderer must be a CanvasRenderer or the casts
				// below throw.
				if ((mFrameCount % 10 == 0)) {
					long t = SystemClock.uptimeMillis();
					long dt = t - mStartTime;

					mFps = ((float) mFrameCount) / dt * 1000;
					mPaint.setColor(Color.RED);
					mOutput = "k=" + mFrameCount + " fps=" + mFps + " Draw="
							+ profiler.getAverageTime(0)+" drawBitmap="+ ((CanvasRenderer) mRenderer).mTotal/10l+" qnt="+((CanvasRenderer) mRenderer).mTotalDrawBitmap;

					((CanvasRenderer) mRenderer).mTotal=0l;
					mOutput2 = " PageFlip="
							+ profiler.getAverageTime(1)+ " Frame="
							+ profiler.getAverageTime(3);

					mStartTime = t;
					mFrameCount = 0;
					Log.d("jps", mOutput);
					profiler.endFrame();
					profiler.resetAll();
				}else{
					profiler.endFrame();
				}

			}
		}

		private boolean needToWait() {
			// Focus does not affect waiting. Once mDone is set, the thread never waits again.
			return (mPaused || (!mHasSurface) || (mContextLost)) && (!mDone);
		}

		public void surfaceCreated() {
			synchronized (this) {

				mHasSurface = true;
				mContextLost = false;
                EngineActivity engine = EngineActivity.getInstance();
                EngineActivity.Resolution resolution = engine.getResolution();
                Engine.InitGraphics();
                Log.i("java", "Resize ("+resolution.X+", "+resolution.Y+")\n");
                Engine.Resize(resolution.X,resolution.Y);

				notify();
			}
		}

		public void surfaceDestroyed() {
			// Surface is not used after destroyed
			synchronized (this) {
				mHasSurface = false;
				notify();
			}
		}

		/**
		 * Call to pause the rendering thread.
		 */
		public void onPause() {
			synchronized (this) {
				mPaused = true;
			}
		}

		/**
		 * Call to resume the rendering thread.
		 */
		public void onResume() {
			synchronized (this) {
				mPaused = false;
				notify();
			}
		}

		public void onWindowFocusChanged(boolean hasFocus) {
			synchronized (this) {
				mHasFocus = hasFocus;
				if (mHasFocus == true) {
					notify();
				}
			}
		}

		public void onWindowResize(int w, int h) {
			synchronized (this) {

				this.mWidth = w;
				this.mHeight = h;
				mSizeChanged = true;
				notify();
			}

		}

		public void requestExitAndWait() {
			// don't call this from CanvasThread thread or it is a guaranteed
			// deadlock!
			synchronized (this) {
				mDone = true;
				notify();
			}
			// An interrupted caller restores its interrupt flag and returns without waiting for
			// the thread to end.
			try {
				join();
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
			}
		}

		public void setEvent(Runnable r) {
			synchronized (this) {
				this.mEvent = r;
			}
		}
		public void clearEvent() {
			synchronized (this) {
				this.mEvent = null;
			}
		}

		private boolean mContextLost;
		private Runnable mEvent;

		private boolean mHasFocus;

		// guarded by this
		private boolean mHasSurface;
		private Paint mPaint = new Paint();
		// guarded by this
		private boolean mPaused;
		private int mFrameCount = 0;
		private long mStartTime = SystemClock.uptimeMillis();
		private float mFps = 0;
		private String mOutput = "";
		private String mOutput2 = "";

		private boolean mDone = false;

		private int mWidth = 0;
		private int mHeight = 0;
		private Renderer mRenderer;
		private SurfaceHolder mSurfaceHolder;

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Log.v("mouse", "x=" + event.getX() + "y=" + event.getY());
		// Every touch is consumed and queued for the render thread. This throws if no renderer was
		// set.
		mCanvasThread.mRenderer.addMotionEvent(event);
		return true;
	}

	public Renderer getRenderer() {
		return mCanvasThread.mRenderer;

	}
}
