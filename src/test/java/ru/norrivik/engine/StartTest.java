/*
 * Checks start-up: while only create has run the logo shows and the engine is untouched; 3 s later
 * the GL view fills the content and the engine is inited. It also checks the game size, scale and
 * offsets picked for several displays.
 */
package ru.norrivik.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import ru.norrivik.Farm2.Farm2Activity;
import ru.norrivik.Farm2.R;

public class StartTest extends GameTestBase {
    @Test
    public void startShowsTheLogoThenTheGlViewAndInitsTheEngine() {
        // Only create runs here, so the logo still has its animation and the engine has not been
        // called.
        controller = Robolectric.buildActivity(Farm2Activity.class).create();
        activity = controller.get();
        ImageView logo = activity.findViewById(R.id.ImgView01);
        assertNotNull(logo.getAnimation());
        assertEquals(255, logo.getImageAlpha());
        assertEquals(List.of(), engineCalls());
        controller.start().postCreate(null).resume().visible();
        // On 1280x800 the game is 800x480 at scale 1.6: 480 * 1.6 = 768, and (800 - 768) / 2 = 16
        // is the y offset.
        idle(3000);

        assertEquals(800, activity.getResolution().X);
        assertEquals(480, activity.getResolution().Y);
        assertEquals(1.6f, activity.getScale(), 1e-6f);
        assertEquals(16f, activity.getDisplaceY(), 1e-6f);
        assertSame(activity.getView(), ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        assertEquals("http://localhost/more_games", Farm2Activity.getMoreGamesUrl());
        assertFalse(Farm2Activity.isLiteVersion());
        assertEquals(List.of("Init en"), engineCalls());
    }

    @Test
    public void gameSizeIsTheLargestListedSizeThatFitsTheDisplay() {
        // Worked: 854 wide fits 800 at scale 1 with x offset (854 - 800) / 2 = 27; 640x360 takes
        // 480x320 at 1.125, since 320 * 1.125 = 360 and (640 - 540) / 2 = 50; a portrait 480x800
        // still gets 800x480.
        assertGameSize("w854dp-h480dp", 800, 480, 1f, 27f, 0f);
        assertGameSize("w480dp-h800dp", 800, 480, 1f, 0f, 0f);
        assertGameSize("w640dp-h360dp", 480, 320, 1.125f, 50f, 0f);
        assertGameSize("w400dp-h300dp", 400, 300, 1f, 0f, 0f);
    }

    private static void assertGameSize(String display, int x, int y, float scale, float displaceX, float displaceY) {
        RuntimeEnvironment.setQualifiers(display);
        EngineActivity activity = Robolectric.buildActivity(Farm2Activity.class).setup().get();
        String size = activity.getResolution().X + "x" + activity.getResolution().Y + " scale " + activity.getScale()
                + " offset " + activity.getDisplaceX() + "," + activity.getDisplaceY();
        // One string of all the values shows every mismatch at once, with the display as the
        // message.
        assertEquals(display, x + "x" + y + " scale " + scale + " offset " + displaceX + "," + displaceY, size);
    }
}
