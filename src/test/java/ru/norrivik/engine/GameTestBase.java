package ru.norrivik.engine;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import ru.norrivik.Farm2.Farm2Activity;

/**
 * Starts Farm2Activity on a 1280x800 display (game 800x480, scale 1.6, offset y 16) and plays the
 * GL thread's part with a GL10 stand-in that records its calls.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp")
public abstract class GameTestBase {
    final List<String> glCalls = new ArrayList<>();
    final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
            (proxy, method, args) -> {
                glCalls.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
                return null;
            });
    ActivityController<Farm2Activity> controller;
    Farm2Activity activity;
    EngineRenderer renderer;

    /** The engine's statics outlive an activity in one test run, as they do in one process. */
    @Before
    public void resetEngineStatics() throws Exception {
        Field initialized = EngineRenderer.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        initialized.set(null, false);
        Engine.isTerminating = false;
    }

    /** Launches the activity and lets the logo fade in and out. */
    Farm2Activity start() {
        controller = Robolectric.buildActivity(Farm2Activity.class).setup();
        idle(3000);
        activity = controller.get();
        renderer = activity.getView().getRenderer();
        return activity;
    }

    /** Starts and gives the renderer its surface, as the GL thread does, then forgets the calls. */
    Farm2Activity startGame() {
        start();
        renderer.onSurfaceChanged(gl, 1280, 800);
        ShadowLog.clear();
        glCalls.clear();
        return activity;
    }

    static void clickLatestDialog(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(button).performClick();
        idle(0);
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The calls the native game stand-in has reported. */
    static List<String> engineCalls() {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Farm2")) {
            calls.add(item.msg);
        }
        return calls;
    }
}
