package ru.norrivik.Farm2;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Process;
import android.util.DisplayMetrics;

import java.lang.reflect.Proxy;
import java.time.Duration;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import ru.norrivik.engine.EngineRenderer;

/**
 * The start: runs Farm2Activity under Robolectric, which stands in for Android here, and does the
 * GL thread's part that Robolectric doesn't run, with a GL10 stand-in that does nothing. Not a
 * test: run it with mvn -q test -Dtest=Farm2Start
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp")
public class Farm2Start {
    @Test
    public void start() {
        ShadowLog.stream = System.out;
        ActivityController<Farm2Activity> controller = Robolectric.buildActivity(Farm2Activity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        Farm2Activity activity = controller.get();
        EngineRenderer renderer = activity.getView().getRenderer();
        GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
                (proxy, method, args) -> null);
        DisplayMetrics display = activity.getResources().getDisplayMetrics();
        renderer.onSurfaceCreated(gl, null);
        renderer.onSurfaceChanged(gl, display.widthPixels, display.heightPixels);
        for (int frame = 0; frame < 10 && !ShadowProcess.wasKilled(Process.myPid()); frame++) {
            renderer.onDrawFrame(gl);
        }
        controller.pause();
    }
}
