/*
 * GL view that runs an EngineRenderer continuously with no depth buffer and passes touch events to
 * it for handling on the render thread. Creating it also initialises the shared SoundManager with
 * the given context. Pausing the view also switches the renderer into its terminate state.
 */
package ru.norrivik.engine;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

public class EngineGLSurfaceView extends GLSurfaceView 
{
	EngineRenderer mRenderer;
	
	public EngineGLSurfaceView(Context context) 
	{
		super(context);
		setEGLConfigChooser(false);    
		mRenderer = new EngineRenderer();    
		setRenderer(mRenderer);
		setRenderMode(RENDERMODE_CONTINUOUSLY);
		SoundManager soundManager = SoundManager.getInstance();
		soundManager.initSounds(context);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		Log.v("mouse", "x=" + event.getX() + "y=" + event.getY());
		mRenderer.addMotionEvent(event);
		return true;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		mRenderer.onPause();
		Log.v("java", "onPause");
		
	}
	
	/**
	 * Returns false so key presses fall through to the activity, which queues them for the
	 * renderer.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}
	
	public EngineRenderer getRenderer() {
		return mRenderer;
	}
	
}
