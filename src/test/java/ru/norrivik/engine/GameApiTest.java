/*
 * Checks the engine's services to the game through Farm2Activity and EngineActivity statics: file
 * lookup in the assets and on disk, dialogs for missing files, sound channels fed from the assets
 * or from packs, web and SMS intents, the canvas renderer's thread and drawing, and error dialogs.
 * Most tests first call startGame, so the activity runs on a 1280x800 display with the logs
 * cleared. They then drive Robolectric shadows for dialogs, media players, SMS and the log, and
 * read back what the engine produced. Where a test checks errors(), any line logged at ERROR level
 * fails it.
 */
package ru.norrivik.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSmsManager;

import ru.norrivik.Farm2.Farm2Activity;

public class GameApiTest extends GameTestBase {
    /**
     * Reads the whole stream as text in the platform charset, and the try block closes it, so each
     * openFile result is released after use.
     */
    private static String read(InputStream in) throws Exception {
        try (in) {
            return new String(in.readAllBytes());
        }
    }

    private static String latestDialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Collects each ERROR-level log line as "tag: message", so a test can assert an empty list and
     * still see the messages when it fails.
     */
    private static List<String> errors() {
        List<String> errors = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.type == Log.ERROR) errors.add(item.tag + ": " + item.msg);
        }
        return errors;
    }

    @Test
    public void filesOpenFromTheAssetsAndTheDisk() throws Exception {
        startGame();
        // A save file under the app's folder on the SD card and an empty file in the shared
        // directory give the disk side of the lookups below.
        File save = new File(EngineActivity.getAppPathOnSDCard(), "save.txt");
        Files.writeString(save.toPath(), "disk");
        File slot = new File(EngineActivity.getSharedDirectoryPath(), "slot.sav");
        slot.createNewFile();

        // Lookups ignore case: "data/Text.TXT" and "Save.TXT" under a mixed-case path reach the
        // lowercase asset and disk files, and an asset path may also start with raw/.
        assertEquals("data_en", read(Farm2Activity.openFile("data/Text.TXT")));
        assertEquals("click", read(Farm2Activity.openFile("raw/data/click.ogg")));
        assertEquals("disk", read(Farm2Activity.openFile("/sdcard/Android/Data/RU.Norrivik.Farm2/Save.TXT")));
        assertTrue(Farm2Activity.isFile("data/text.txt"));
        // An asset folder does not count as a file, while a disk path to a real file does.
        assertFalse(Farm2Activity.isFile("data"));
        assertTrue(Farm2Activity.isFile(save.getPath()));
        // The test expects the asset listing in exactly this order, and "/" to list the shared
        // directory, whose only entry is slot.sav.
        assertArrayEquals(new String[] {"click.ogg", "music.ogg", "text.txt"}, Farm2Activity.getDirectoryContent("data"));
        assertTrue(Arrays.asList(Farm2Activity.getDirectoryContent(save.getParent())).contains("save.txt"));
        assertArrayEquals(new String[] {"slot.sav"}, Farm2Activity.getDirectoryContent("/"));
    }

    @Test
    public void missingFilesGiveNullAfterTheirDialog() {
        startGame();
        // The dialog shows the path that was tried: under /data/data/ the case is kept, other
        // absolute paths are lowercased, and a relative path is looked up in the assets as raw/
        // plus its lowercase form.
        assertNull(Farm2Activity.openFile("/data/data/Farm2/Missing.txt"));
        assertTrue(latestDialogMessage(), latestDialogMessage().contains("/data/data/Farm2/Missing.txt"));
        assertNull(Farm2Activity.openFile("/data/Farm2/Missing.txt"));
        assertTrue(latestDialogMessage(), latestDialogMessage().contains("/data/farm2/missing.txt"));
        assertNull(Farm2Activity.openFile("data/Missing.txt"));
        assertTrue(latestDialogMessage(), latestDialogMessage().contains("raw/data/missing.txt"));
    }

    @Test
    public void fileNameWithoutExtensionNeedsANameAndAnExtension() {
        // There must be at least one character before the last dot and one after it, otherwise the
        // result is empty, as for ".pack" and "a.".
        assertEquals("font_en", EngineActivity.getFileNameWithoutExtension("font_en.pack"));
        assertEquals("", EngineActivity.getFileNameWithoutExtension(".pack"));
        assertEquals("", EngineActivity.getFileNameWithoutExtension("a."));
    }

    @Test
    public void soundChannelsPlayTheGameData() {
        startGame();
        // Every source gets a 1000 ms duration so the shadow players can prepare, and the create
        // listener keeps each MediaPlayer in order, so the list's last entry is the newest player.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

        // The last argument picks the channel kind: true gives a MusicChannel and false gives a
        // SoundChannel.
        Channel music = SoundManager.createChannel("music.ogg", 2, 50, true);
        assertTrue(music instanceof MusicChannel);
        music.play();
        assertTrue(music.isPlaying());
        music.setPosition(500);
        music.setVolume(20);
        music.pause();
        assertFalse(music.isPlaying());
        SoundManager.freeChannel(music);

        Channel click = SoundManager.createChannel("click.ogg", 1, 50, false);
        assertTrue(click instanceof SoundChannel);
        click.play();
        click.setVolume(20);
        click.pause();
        SoundManager.freeChannel(click);

        // After playSoundImmediately, the last player the listener saw must already be playing,
        // with no play call from the test.
        SoundManager.playSoundImmediately("click.ogg");
        assertTrue(players.get(players.size() - 1).isPlaying());
        assertEquals(List.of(), errors());
    }

    @Test
    public void soundsOutsideTheAssetsComeOutOfThePacks() throws Exception {
        startGame();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Pointing the data folder at the disk sends the lookups below to packs there instead of
        // to the assets; voice.pack is a ZIP with one entry holding the text "voice".
        EngineActivity.mDataFolder = EngineActivity.getAppPathOnSDCard() + "/data/800x480/";
        try (ZipOutputStream pack = new ZipOutputStream(new FileOutputStream(EngineActivity.mDataFolder + "voice.pack"))) {
            pack.putNextEntry(new ZipEntry("voice.ogg"));
            pack.write("voice".getBytes());
        }
        // broken.pack is built in memory so that one byte of its entry data can be spoiled before
        // it is written out.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream pack = new ZipOutputStream(bytes)) {
            pack.putNextEntry(new ZipEntry("broken.ogg"));
            pack.write("broken".getBytes());
        }
        byte[] broken = bytes.toByteArray();
        // 30 is the fixed length of a ZIP local file header, which is followed by the entry name.
        broken[30 + "broken.ogg".length()] = (byte) 0xFF; // the entry's data starts with a block of no valid type
        Files.write(Path.of(EngineActivity.mDataFolder + "broken.pack"), broken);
        // Files extracted in an earlier run are deleted, so the check below sees a fresh
        // extraction.
        File extracted = new File(EngineActivity.getTmpFolder(), "voice.ogg");
        extracted.delete();
        new File(EngineActivity.getTmpFolder(), "broken.ogg").delete();

        // Creating the channel extracts voice.ogg from the pack into the tmp folder; a second
        // channel, with 1 in place of 2, is played through the SoundPool from that same extracted
        // path.
        Channel voice = SoundManager.createChannel("voice.ogg", 2, 50, false);
        assertEquals("voice", Files.readString(extracted.toPath()));
        voice.play();
        assertTrue(voice.isPlaying());
        SoundManager.createChannel("voice.ogg", 1, 50, false).play();
        assertTrue(shadowOf(SoundManager.getSoundPool()).wasPathPlayed(extracted.getPath()));
        // A name that is in no pack gives null, and none of these steps may log an error.
        assertNull(ExtractedFilesManager.getInstance().getFile(EngineActivity.mDataFolder + "none.ogg"));
        assertEquals(List.of(), errors());

        // An entry that fails to extract gives null, and so does every later call.
        assertNull(ExtractedFilesManager.getInstance().getFile(EngineActivity.mDataFolder + "broken.ogg"));
        assertNull(ExtractedFilesManager.getInstance().getFile(EngineActivity.mDataFolder + "broken.ogg"));
    }

    @Test
    public void webPageAndSmsLeaveTheGame() throws Exception {
        startGame();
        // The view intent may be started after openWebPage returns, so the test polls the started
        // activities up to 100 times, 20 ms apart, for two seconds in all.
        Farm2Activity.openWebPage("http://localhost/more_games");
        Intent page = null;
        for (int i = 0; i < 100 && page == null; i++) {
            Thread.sleep(20);
            page = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("http://localhost/more_games", page.getDataString());

        // The sent text is read back at once, with no wait, unlike the web page above.
        Farm2Activity.sendSMS("1234", "hello");
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("1234", sms.getDestinationAddress());
        assertEquals("hello", sms.getText());
    }

    @Test
    public void canvasViewRendersTheGameOnItsThread() throws Exception {
        startGame();
        // true asks for an ARGB_8888 bitmap and false for RGB_565.
        Bitmap screen = EngineActivity.createBitmap(1280, 800, true);
        assertEquals(Bitmap.Config.ARGB_8888, screen.getConfig());
        assertEquals(Bitmap.Config.RGB_565, EngineActivity.createBitmap(4, 4, false).getConfig());
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
                new Class<?>[] {SurfaceHolder.class},
                (proxy, method, args) -> method.getName().equals("lockCanvas") ? new Canvas(screen) : null);
        CanvasSurfaceView view = new CanvasSurfaceView(activity);
        Field surface = CanvasSurfaceView.class.getDeclaredField("mHolder");
        surface.setAccessible(true);
        surface.set(view, holder);
        CanvasRenderer canvasRenderer = new CanvasRenderer();
        view.setRenderer(canvasRenderer);
        // A touch and a key queued before the surface exists must reach the engine after
        // InitGraphics and Resize and before the first Render; 640,400 on 1280x800 maps to 400,240
        // as 640 / 1.6 and (400 - 16) / 1.6.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 640, 400, 0));
        canvasRenderer.addKeyPressed(29);

        view.surfaceCreated(holder);
        view.surfaceChanged(holder, 0, 1280, 800);
        String stats = "";
        // The thread logs under the jps tag; the loop waits up to 200 times 10 ms for the latest
        // line to start with "k=10 ".
        for (int i = 0; i < 200 && !stats.startsWith("k=10 "); i++) {
            Thread.sleep(10);
            List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("jps");
            stats = logs.isEmpty() ? "" : logs.get(logs.size() - 1).msg;
        }
        // The thread is stopped before the asserts, so a failed assert does not leave it drawing.
        view.stopDrawing();
        assertTrue(stats, stats.startsWith("k=10 "));
        assertEquals(List.of("InitGraphics", "Resize 800 480", "MouseDown 400.0 240.0", "KeyDownEvent 29", "Render 0"),
                engineCalls().subList(0, 5));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void drawBitmapFillsWithTheColourOrDrawsMirroredInPlace() throws Exception {
        Bitmap target = EngineActivity.createBitmap(40, 20, true);
        CanvasRenderer canvasRenderer = new CanvasRenderer();
        Field canvas = CanvasRenderer.class.getDeclaredField("mCanvas");
        canvas.setAccessible(true);
        canvas.set(canvasRenderer, new Canvas(target));

        // With no bitmap, the 10x10 rectangle at 5,5 is filled with yellow: pixels 5 to 14 on each
        // axis change, and pixel 15 keeps the target's 0.
        canvasRenderer.drawBitmap(null, 0, 0, 10, 10, 5, 5, 0, 0, 1, 1, 1, 0, 0, false, false);
        assertEquals(Color.YELLOW, target.getPixel(5, 5));
        assertEquals(Color.YELLOW, target.getPixel(14, 14));
        assertEquals(0, target.getPixel(15, 15));

        Bitmap source = EngineActivity.createBitmap(2, 1, true);
        source.setPixel(0, 0, Color.RED);
        source.setPixel(1, 0, Color.BLUE);
        // With the mirror flag set, the 2-pixel row is flipped in its own place at x 20: blue
        // lands on 20, red on 21, and 22 stays 0.
        canvasRenderer.drawBitmap(source, 0, 0, 2, 1, 20, 0, 0, 0, 1, 1, 1, 1, 0, true, false);
        assertEquals(Color.BLUE, target.getPixel(20, 0));
        assertEquals(Color.RED, target.getPixel(21, 0));
        assertEquals(0, target.getPixel(22, 0));
    }

    @Test
    public void exceptionsAndMessagesShowDialogs() {
        startGame();
        // processException logs under the given tag and shows a dialog, and both start with the
        // exception's text.
        EngineActivity.processException("boom", new Exception("broken file"));
        assertTrue(ShadowLog.getLogsForTag("boom").get(0).msg.startsWith("java.lang.Exception: broken file"));
        assertTrue(latestDialogMessage().startsWith("java.lang.Exception: broken file"));

        activity.showMessage("note");
        AlertDialog note = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button only closes the message, and the activity keeps running.
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        assertFalse(note.isShowing());
        assertFalse(activity.isFinishing());

        activity.showMessageAndQuit("bye");
        assertEquals("bye", latestDialogMessage());
        // Cancelling the quit dialog, with no button pressed, also ends the activity once the main
        // looper has run its posted work.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        idle(0);
        assertTrue(activity.isFinishing());
    }
}
