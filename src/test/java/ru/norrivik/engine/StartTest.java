package ru.norrivik.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import ru.norrivik.Farm2.Farm2Activity;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp")
public class StartTest {
    private static List<String> engineCalls() {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Farm2")) {
            calls.add(item.msg);
        }
        return calls;
    }

    @Test
    public void startPicksTheGameSizeShowsTheGlViewAndInitsTheEngine() {
        Farm2Activity activity = Robolectric.buildActivity(Farm2Activity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        assertEquals(800, activity.getResolution().X);
        assertEquals(480, activity.getResolution().Y);
        assertEquals(1.6f, activity.getScale(), 1e-6f);
        assertEquals(16f, activity.getDisplaceY(), 1e-6f);
        assertSame(activity.getView(), ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        assertEquals("http://localhost/more_games", Farm2Activity.getMoreGamesUrl());
        assertFalse(Farm2Activity.isLiteVersion());
        assertEquals(List.of("Init en"), engineCalls());

        GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
                (proxy, method, args) -> null);
        activity.getView().getRenderer().onSurfaceChanged(gl, 1280, 800);
        assertEquals(List.of("Init en", "Init en", "InitGraphics", "Resize 800 480"), engineCalls());
    }
}
