package ru.norrivik.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;

import java.util.ArrayList;

/**
 * A canvas renderer.
 */
public class CanvasRenderer implements CanvasSurfaceView.Renderer
{
	private final ArrayList<Integer> keyEvents = new ArrayList<Integer>(10);

	// Destination rectangle for bitmaps
	private final Rect mDstRect = new Rect();

	/**
	 * MotionEvents are queued from the UI thread and replayed on the render thread inside
	 * drawFrame.
	 */
	private final ArrayList<MotionEvent> mouseEvents = new ArrayList<MotionEvent>(
			20);

	// Used to draw bitmaps and rectangles
	private final Paint mPaint = new Paint();

	// Source rectangle for bitmaps
	private final Rect mSrcRect = new Rect();
	// currently mCanvas for drawing sprites
	private Canvas mCanvas;
	 int mHeight;
    public long mTotal;

    public long mTotalDrawBitmap;

	// Current width and height of surface
	 int mWidth;

	public void addKeyPressed(int keyCode) {
		// The lock is needed because drawFrame drains this list on the render thread.
		synchronized (keyEvents) {
			keyEvents.add(Integer.valueOf(keyCode));
		}
	}

	public void addMotionEvent(MotionEvent event) {
		synchronized (mouseEvents) {
			// A copy is stored because the framework may recycle the original event after
			// dispatch.
			mouseEvents.add(MotionEvent.obtain(event));
		}
	}

	/**
	 * Draws a region of the bitmap, or fills the destination rectangle with
	 * the given color when the bitmap is null.
	 */
	  public void drawBitmap(Bitmap bitmap, int srcRectX,
                             int srcRectY, int srcRectXr, int srcRectYb, int dstRectX,
                             int dstRectY, int dstRectXr, int dstRectYb, float a, float r, float g,
                            float b, float angle, boolean inverseX, boolean inverseY) {
        mTotalDrawBitmap+=1L;
        long t1 =  SystemClock.uptimeMillis();

        mSrcRect.set(srcRectX, srcRectY, srcRectXr, srcRectYb);
        // The destination always takes the source's size, so bitmaps are drawn unscaled at
        // (dstRectX, dstRectY).
        mDstRect
                .set(dstRectX, dstRectY, mSrcRect.width() + dstRectX, mSrcRect.height() + dstRectY);

        if (bitmap == null) {
            int oldColor = mPaint.getColor();
            Paint.Style oldStyle = mPaint.getStyle();
            // Components in 0..1 are scaled to 0..255, for example a = 0.5 gives alpha 127.
            mPaint.setColor(Color.argb((int) (255f * a), (int) (255f * r),
                    (int) (255f * g), (int) (255f * b)));
            mPaint.setStyle(Paint.Style.FILL);
            mCanvas.drawRect(mDstRect, mPaint);
            // Color and style are restored so that later bitmap draws use the previous paint.
            mPaint.setStyle(oldStyle);
            mPaint.setColor(oldColor);
            long t2 =  SystemClock.uptimeMillis();
            mTotal+=t2-t1;
        } else {
            boolean restoreNeeded = false;
            if (inverseX || inverseY) {
                mCanvas.save();
                restoreNeeded = true;
                mCanvas.scale((inverseX ? -1 : 1), (inverseY ? -1 : 1));
                // This mirrors the rectangle onto itself. For left = 10 and width = 20, dx = -40,
                // so x = 10 lands at 30 and x = 30 lands at 10.
                float dx = (inverseX ? -mDstRect.width()
                        - (mDstRect.left * 2) : 0);
                float dy = (inverseY ? -mDstRect.height()
                        - (mDstRect.top * 2) : 0);
                mCanvas.translate(dx, dy);
            }
            mCanvas.drawBitmap(bitmap, mSrcRect, mDstRect, mPaint);
            if (restoreNeeded) {
                mCanvas.restore();
            }
	        long t2 =  SystemClock.uptimeMillis();
	        mTotal+=t2-t1;
        }

    }

	/**
	 * Draw the current frame to the canvas view.
	 *
	 * @param canvas The canvas object to render into.
	 */
	@Override
	public void drawFrame(Canvas canvas) {
        // The bitmap count is per frame. mTotal is reset by the canvas thread every 10 frames.
        mTotalDrawBitmap=0L;
        mCanvas = canvas;
		try {
			EngineActivity engine = EngineActivity.getInstance();
			// The canvas is exposed to EngineActivity only for the duration of this frame. The
			// finally block clears it again.
			engine.setCanvas(mCanvas);

			synchronized (mouseEvents) {
				if (!mouseEvents.isEmpty()) {
					int sz = mouseEvents.size();
					for (int ii = 0; ii < sz; ii++) {
						MotionEvent me = mouseEvents.get(ii);
						// Input is replayed before Engine.Render so it takes effect in this frame.
						Engine.processMouseEvent(me);
						me.recycle();
					}
					mouseEvents.clear();
				}
			}
			synchronized (keyEvents) {
				if (!keyEvents.isEmpty()) {
					int sz = keyEvents.size();
					for (int ii = 0; ii < sz; ii++) {
						Engine.processKeyDownEvent(keyEvents.get(ii).intValue());
					}
					keyEvents.clear();
				}
			}
			int result = Engine.Render();

			switch (result) {
			// A render result of 1 ends the game. Other values continue.
			case 1:
				engine.terminate();
				break;
			}

		} catch (Exception e) {
			// Exceptions are logged and swallowed so the render loop keeps running.
			Log.v("error", "exception:" + e.getMessage());
		} finally {
			EngineActivity.getInstance().setCanvas(null);
			this.mCanvas = null;
		}
	}

	/**
	 * Called when the canvas view changes size.
	 *
	 * @param width   The new width of the surface
	 * @param height  The new height of the surface
	 */
	@Override
	public void sizeChanged(int width, int height) {
		mWidth = width;
		mHeight = height;
		Log.i("canvas", "sizeChanged(" + width + ", " + height + ")");
	}

}
