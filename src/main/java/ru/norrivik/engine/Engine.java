/*
 * Bridges Java and the native game code. processMouseEvent maps touch coordinates from screen to
 * game space and sends each one to the native down, move or up handler. Key codes pass straight
 * through to the native code. Terminate calls the native Exit at most once, then deletes the
 * temporary folder recursively.
 */
package ru.norrivik.engine;

import android.util.Log;
import android.view.MotionEvent;

import java.io.File;

public final class Engine {
	static boolean isTerminating = false;

    public static void processMouseEvent(MotionEvent evt) {
        EngineActivity engine = EngineActivity.getInstance();
		// Converts screen coordinates into game space. For example, with scale 2 and displaceX 40,
		// a touch at x = 200 becomes 80.
		float x = (evt.getX() - engine.getDisplaceX()) / engine.getScale();
		float y = (evt.getY() - engine.getDisplaceY()) / engine.getScale();
        // Any other action, such as ACTION_CANCEL, is dropped.
        switch (evt.getAction()) {
        case MotionEvent.ACTION_DOWN:
            MouseDown(x, y);
            break;
        case MotionEvent.ACTION_MOVE:
            MouseMove(x, y);
            break;
        case MotionEvent.ACTION_UP:
            MouseUp(x, y);
            break;

        }
    }

    public static void processKeyDownEvent(int keyCode) {
        KeyDownEvent(keyCode);
    }

    public static native void Exit();

    public native static void Init(String language);

    public static native void InitGraphics();

    public static native void KeyDownEvent(int keyCode);

    public static native void MouseDown(float x,float y);

    public static native void MouseMove(float x, float y);

    public static native void MouseUp(float x, float y);

    public native static int Render();
	
	public static native void Resize(int x,int y);
	
	public static void Terminate(){
		try{
		// guard against Terminate being called more than once
		if(isTerminating) return;
		isTerminating=true;
		Engine.Exit();
		} catch(Exception e){
			// If Exit throws, the activity is terminated here, and the temporary folder is still
			// deleted below.
			Log.e("java","Exception: "+e.getMessage());
			EngineActivity.getInstance().terminate();
		}
		try{
			Engine.deleteDir(new File(EngineActivity.getTmpFolder()));
		} catch(Exception e){
			Log.e("java","Exception: "+e.getMessage());
			EngineActivity.getInstance().terminate();
		}		
	}
	
	/**
	 * Deletes depth-first, because File.delete fails on a non-empty directory. It returns false at
	 * the first failure, so the remaining entries stay on disk.
	 */
	public static boolean deleteDir(File dir) {
		if (dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}
		return dir.delete();
	}
}
