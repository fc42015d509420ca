package ru.norrivik.engine;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;
import android.view.View;

import java.util.List;

import org.junit.Test;

public class GameLoopTest extends GameTestBase {
    @Test
    public void touchesReachTheEngineInGameCoordinatesAtTheNextFrame() {
        View view = startGame().getView();
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 640, 400, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 640, 592, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1280, 784, 0));
        assertEquals(List.of(), engineCalls());

        renderer.onDrawFrame(gl);
        assertEquals(List.of("MouseDown 400.0 240.0", "MouseMove 400.0 360.0", "MouseUp 800.0 480.0", "Render 0"),
                engineCalls());
    }
}
