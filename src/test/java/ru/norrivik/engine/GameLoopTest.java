/*
 * Drives the GL renderer by hand to check the engine's life cycle. The first surface change sets
 * the engine up, and each onDrawFrame delivers the queued touches and keys before rendering. A
 * frame that logs Render 1, or a pause, leads to Exit, removes the tmp folder and kills the
 * process. Engine calls are read from the Farm2 log tag, and GL calls from the recording GL10 of
 * GameTestBase.
 */
package ru.norrivik.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.Process;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import ru.norrivik.Farm2.Farm2Activity;

public class GameLoopTest extends GameTestBase {
    @Test
    public void firstSurfaceChangeSetsUpTheEngineAndEachFrameRenders() {
        start();
        ShadowLog.clear();
        // Only the first change inits graphics and resizes the engine to 800x480; the second, 752
        // high, redoes the viewport and projection but keeps the 1.6 scale and 16 offset found for
        // 800.
        renderer.onSurfaceChanged(gl, 1280, 800);
        renderer.onSurfaceChanged(gl, 1280, 752);
        renderer.onDrawFrame(gl);

        assertEquals(List.of("Init en", "InitGraphics", "Resize 800 480", "Render 0"), engineCalls());
        // A later surface gets its own viewport and projection.
        List<String> expected = new ArrayList<>(projection(800));
        expected.addAll(projection(752));
        assertEquals(expected, glCalls);
    }

    /**
     * Expected calls for a 1280-wide surface: an orthographic box with y flipped, then a translate
     * by the 16 offset and a scale by 1.6.
     */
    private static List<String> projection(int height) {
        return List.of("glViewport[0, 0, 1280, " + height + "]", "glMatrixMode[5889]", "glLoadIdentity",
                "glOrthof[0.0, 1280.0, " + height + ".0, 0.0, -8000.0, 8000.0]", "glTranslatef[0.0, 16.0, 0.0]",
                "glScalef[1.6, 1.6, 1.0]", "glMatrixMode[5888]", "glLoadIdentity", "glHint[3152, 4354]");
    }

    @Test
    public void renderResultOneEndsTheActivity() throws IOException {
        startGame();
        File tmp = fileInTheTmpFolder();
        renderer.onDrawFrame(gl);
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        // Back is queued by the activity, and the frame after it logs Render 1, which leads to
        // Exit, removal of the tmp folder and a killed process.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        renderer.onDrawFrame(gl);
        assertEquals(List.of("Render 0", "KeyDownEvent 4", "Render 1", "Exit"), engineCalls());
        assertFalse(tmp.getParentFile().exists());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void touchesReachTheEngineInGameCoordinatesAtTheNextFrame() {
        View view = startGame().getView();
        // Taking 16 off y and dividing by 1.6: 640,400 becomes 400,240, 640,592 becomes 400,360
        // and 1280,784 becomes 800,480; nothing reaches the engine until a frame runs.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 640, 400, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 640, 592, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1280, 784, 0));
        assertEquals(List.of(), engineCalls());

        renderer.onDrawFrame(gl);
        assertEquals(List.of("MouseDown 400.0 240.0", "MouseMove 400.0 360.0", "MouseUp 800.0 480.0", "Render 0"),
                engineCalls());
    }

    @Test
    public void keysGoToTheEngineAndBackWhileLoadingAsksToQuit() {
        // Only create runs, so the logo is still up; back or home then returns false and asks to
        // quit, and the negative button stays while the positive one finishes.
        Farm2Activity loading = Robolectric.buildActivity(Farm2Activity.class).create().get();
        assertFalse(loading.onKeyDown(KeyEvent.KEYCODE_BACK, null));
        clickLatestDialog(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(loading.isFinishing());
        loading = Robolectric.buildActivity(Farm2Activity.class).create().get();
        assertFalse(loading.onKeyDown(KeyEvent.KEYCODE_HOME, null));
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(loading.isFinishing());

        startGame();
        // Volume keys return false, leaving them to the system; A returns true and is held until
        // the next frame.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, null));
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, null));
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_A, null));
        assertEquals(List.of(), engineCalls());
        renderer.onDrawFrame(gl);
        assertEquals(List.of("KeyDownEvent 29", "Render 0"), engineCalls());
    }

    @Test
    public void pauseTerminatesTheEngineOnce() throws IOException {
        startGame();
        File tmp = fileInTheTmpFolder();
        // Pausing exits the engine even with no frame drawn, and a later frame adds no call, so
        // the exit happens once.
        controller.pause();
        assertEquals(List.of("Exit"), engineCalls());
        assertFalse(tmp.getParentFile().exists());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        renderer.onDrawFrame(gl);
        assertEquals(List.of("Exit"), engineCalls());
    }

    /**
     * Puts a file in the tmp folder so a test can see the folder removed on exit.
     */
    private static File fileInTheTmpFolder() throws IOException {
        File file = new File(EngineActivity.getTmpFolder(), "left.ogg");
        file.getParentFile().mkdirs();
        file.createNewFile();
        return file;
    }
}
