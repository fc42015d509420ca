/*
 * Renderer that drives the native engine from the GL thread. Touch and key events arrive from the
 * UI thread into two lists, each guarded by its own lock, and are drained in order at the start of
 * each frame, before Engine.Render runs. mPause selects the frame action: 0 renders, and 1, set by
 * onPause, calls Engine.Terminate on every later frame instead. The native engine is set up once
 * per process, on the first onSurfaceChanged, using the activity's resolution, scale and offsets.
 */
package ru.norrivik.engine;

import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.MotionEvent;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class EngineRenderer implements GLSurfaceView.Renderer
{	    
    /**
     * Static, so engine setup runs once per process even if a new renderer is created.
     */
    private static boolean initialized = false;   
    private ArrayList<MotionEvent> mouseEvents = new ArrayList<MotionEvent>(20);
    private ArrayList<Integer> keyEvents = new ArrayList<Integer>(10);
    private int mPause = 0;
        
    public void onSurfaceLost() 
    {	
    }
    
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		Log.v("render", "onSurfaceCreated");
	}
		
	public void addMotionEvent( MotionEvent event ) 
    {
		synchronized (mouseEvents) {
			// The framework may reuse the original event after onTouchEvent returns, so a copy is
			// kept; onDrawFrame recycles it after use.
			mouseEvents.add(MotionEvent.obtain(event)); // deep copy
		}
    }
	
	public void addKeyPressed( int keyCode ) 
    {	
		synchronized (keyEvents) {
			keyEvents.add(Integer.valueOf(keyCode));
		}
    }
    public boolean isCritical = false;

	/**
	 * Engine setup happens here on the first call only. The viewport and projection are set for
	 * every surface.
	 */
	@Override
	public void onSurfaceChanged(GL10 gl, int w, int h) 
	{
		Log.i("java", "onSurfaceChanged (" + w + ", " + h + ")\n");
		EngineActivity activity = EngineActivity.getInstance();
		if(!initialized)
		{
			String language = activity.getResources().getConfiguration().locale.getLanguage();
			Engine.Init(language);
			Engine.InitGraphics(); 
			initialized = true;
			
			EngineActivity.Resolution res = activity.getResolution();
			
			Log.i("java", "Resize (" + res.X + ", " + res.Y + ")\n");
			
			Engine.Resize(res.X, res.Y);
		}
			float displace_x = activity.getDisplaceX();
			float displace_y = activity.getDisplaceY();
			
			// The projection maps one unit to one screen pixel with y pointing down, then shifts
			// by the centring offset and scales. E.g. with scale 1.0 and offset 27, game x = 0 is
			// drawn at screen x = 27.
			gl.glViewport(0, 0, w, h);	
	        gl.glMatrixMode(GL10.GL_PROJECTION);	
	        gl.glLoadIdentity();	
	        gl.glOrthof(0, w, h, 0, -8000, 8000);	
	        
	        if(displace_x != 0.0f || displace_y != 0.0f)
	        	gl.glTranslatef(displace_x, displace_y, 0.0f);
	        
	        if(activity.getScale() != 1.0f)
	        {
	        	float scale = activity.getScale();
	        	gl.glScalef(scale, scale, 1.0f);
	        }
	        
	        gl.glMatrixMode(GL10.GL_MODELVIEW);	
	        gl.glLoadIdentity();	        
	        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, 	GL10.GL_NICEST);		
	}

    /* Call to render the next GL frame */
	@Override
    public void onDrawFrame(GL10 gl) 
    {   	    		
		try 
		{  				
			switch(mPause)
	    	{
	    	case 0:
	    		synchronized (mouseEvents) {
	    			if(!mouseEvents.isEmpty()) 
		    		{			    			
		    			final int sz = mouseEvents.size();
		    			for(int i = 0; i < sz; i++) {
		    				MotionEvent event = mouseEvents.get(i);
		    				Engine.processMouseEvent(event);	    			
		    				event.recycle();
		    			}
		    			mouseEvents.clear();
		    		}
				}
	    		
	    		synchronized (keyEvents) {
		    		if(!keyEvents.isEmpty())
		    		{
		    			final int sz = keyEvents.size();
		    			for(int i = 0; i < sz; i++) {
		    				Engine.processKeyDownEvent(keyEvents.get(i).intValue());	    			
		    			}
		    			keyEvents.clear();
		    		}
				}
		    	// A return value of 1 calls the activity's terminate; any other value keeps
		    	// rendering.
		    	switch(Engine.Render())
	        	{
	        	case 1:
	        		EngineActivity.getInstance().terminate();			
	
	        		break;	
	        	}
	    		break;
	    		
	    	case 1:
	    		Engine.Terminate();
	    		break;
	    	}
		} 
		catch (Exception e) 
		{
			// Exceptions are only logged, so the render loop keeps running on the next frame.
			Log.v("error", "exception:" + e.getMessage());
		}
    }
	public void onPause()
	{
		mPause = 1;
	}
}
