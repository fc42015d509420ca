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

import ru.norrivik.Farm2.Farm2Activity;
import ru.norrivik.Farm2.R;

public class StartTest extends GameTestBase {
    @Test
    public void startShowsTheLogoThenTheGlViewAndInitsTheEngine() {
        controller = Robolectric.buildActivity(Farm2Activity.class).create();
        activity = controller.get();
        ImageView logo = activity.findViewById(R.id.ImgView01);
        assertNotNull(logo.getAnimation());
        assertEquals(255, logo.getImageAlpha());
        assertEquals(List.of(), engineCalls());
        controller.start().postCreate(null).resume().visible();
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
}
