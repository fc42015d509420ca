/*
 * Runs the game engine as an Android activity. On creation it picks a game resolution from the
 * sizes embedded in the configured download URLs, works out the scale and centering offsets for
 * the screen, creates the storage folders, then builds the GL view and loads the native libraries.
 * Static helpers reach the single instance stored in onCreate and let engine code open files from
 * the filesystem or from the raw/ asset tree with per-language overrides, list directories, create
 * bitmaps, open web pages and send SMS. A download path fetches missing resolution-specific files
 * on a background thread and posts progress and the final runGame call back to the UI thread
 * through a Handler. Most caught exceptions are logged and shown in a dialog by processException,
 * and pausing the activity ends the whole process.
 */
package ru.norrivik.engine;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EngineActivity extends Activity {
    /**
     * A screen or game size normalized to landscape, so X is always the longer side and Y the
     * shorter.
     */
    protected class Resolution {
        public int X;
        public int Y;

        public Resolution() {

        }

        /**
         * Normalizes the orientation. For example, new Resolution(480, 800) and new
         * Resolution(800, 480) both give X=800, Y=480, so they compare equal.
         */
        public Resolution(int x, int y) {
            X = Math.max(x, y);
            Y = Math.min(x, y);
        }

        /**
         * Two Resolutions are equal when both sides match. List.contains in onCreate relies on
         * this to drop duplicate sizes parsed from several URLs.
         */
        @Override
        public boolean equals(Object o) {
            boolean equal;

            if (o instanceof Resolution) {
                Resolution r = (Resolution) o;
                equal = (X == r.X) && (Y == r.Y);
            } else {
                equal = super.equals(o);
            }

            return equal;
        }
    }

    /**
     * The three static paths and the resolution string are set in onCreate. Static helpers that
     * read them return null if called before it has run.
     */
    private static String mSharedDirectoryPath;
    private static String mAppPathOnSDCard;
    /**
     * The chosen game size as text, such as "800x480". It is matched against "/800x480/" segments
     * in download URLs and names the data subfolder.
     */
    private static String mResolution;

    /**
     * The largest listed resolution that fits the screen, or the screen size itself when none
     * fits. It is set once in onCreate.
     */
    protected Resolution m_gameResolution;

    /**
     * Created while the activity is being constructed on the main thread. The download thread
     * posts every widget update and the final afterDownload call through it.
     */
    private final Handler mHandler = new Handler();

    private EngineGLSurfaceView mView;
    static Bitmap mSampleBitmap;

    /**
     * Set at the start of onCreate. All static accessors that need resources, the context or the
     * dialogs go through it.
     */
    private static EngineActivity instance;

    /**
     * Cached by getTmpFolder on its first call, so the directory is created only once per process.
     */
    private static String mTmpFolder = null;
    /**
     * Offsets and scale that center the game-resolution frame on the real screen. They are
     * computed in onCreate and exposed through getDisplaceX, getDisplaceY and getScale.
     */
    protected float m_displace_x = 0;
    protected float m_displace_y = 0;
    protected float m_scale = 1;

    private Canvas m_canvas;
    protected static String mDataFolder;

    /**
     * Uses ARGB_8888 when alpha is requested and RGB_565 otherwise. If creation throws an
     * Exception, it is reported and null is returned.
     */
    public static Bitmap createBitmap(final int w, final int h, boolean isAlpha) {
        Bitmap res = null;
        try {
            res = Bitmap.createBitmap(w, h, isAlpha ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
        } catch (Exception ex) {
            processException("createBitmap(" + w + ", " + h + ", " + isAlpha + ")", ex);
        }
        return res;
    }

    public static void drawBitmap(Bitmap bitmap, int srcRectX, int srcRectY, int srcRectXr, int srcRectYb,
            int dstRectX, int dstRectY, int dstRectXr, int dstRectYb, float alpha, float red, float green, float blue,
            float angle, boolean inverseX, boolean inverseY) throws Exception {
        throw new Exception();
    }

    public static final String getAppPathOnSDCard() {
        return mAppPathOnSDCard;
    }

    /**
     * Needs instance, so it works only after onCreate has run. The same holds for isFile(String)
     * and openFile, which call it.
     */
    public static AssetManager getAssetManager() {
        return getInstance().getResources().getAssets();
    }

    public static Canvas getCanvas() {
        return getInstance().m_canvas;
    }

    public static Context getContext() {
        return instance;
    }

    public static final String getDataFolder() {
        return mDataFolder;
    }

    /**
     * A leading slash means a filesystem path and anything else means an asset path. Returns null
     * when the path cannot be listed, because File.list gives null for a non-directory and a
     * failed asset listing leaves res unset.
     */
    public static String[] getDirectoryContent(String directoryName) {
        String[] res = null;

        if (directoryName.startsWith("/")) {
            String s;
            // Absolute paths under /data/ or /sdcard/ are used as they are. Any other absolute
            // path is treated as relative to the shared save directory, so "/slot1" becomes
            // "<filesDir>/slot1".
            if ((directoryName.startsWith("/data/")) || (directoryName.startsWith("/sdcard/")))
                s = directoryName;
            else {
                s = getSharedDirectoryPath() + directoryName;
            }
            File f = new File(s);
            res = f.list();
        } else {
            String s = directoryName;
            // Asset names are kept under raw/, so "levels" is listed as "raw/levels", while
            // "raw/levels" stays unchanged.
            if (!s.startsWith("raw")) {
                s = "raw/" + s;
            }
            try {
                res = getAssetManager().list(s);
            } catch (IOException ioe) {
                processException("openFile", ioe);
            }
        }
        return res;
    }

    /**
     * Returns the text after the last dot. For example, "a.b.pack" gives "pack", and "readme" with
     * no dot gives "".
     */
    private static final String getFileExtension(String nameWithExt) {
        String res;
        int dotIndex = nameWithExt.lastIndexOf('.');
        if (dotIndex >= 0)
            res = nameWithExt.substring(dotIndex + 1);
        else {
            res = "";
        }
        return res;
    }

    /**
     * Strips the extension only when the dot is neither the first nor the last character.
     * "music_de.pack" gives "music_de", while ".pack", "name." and "name" all give "".
     */
    public static String getFileNameWithoutExtension(String nameWithExt) {
        String res;
        int index = nameWithExt.lastIndexOf('.');

        if ((index > 0) && (index <= nameWithExt.length() - 2))
            res = nameWithExt.substring(0, index);
        else {
            res = "";
        }
        return res;
    }

    public static EngineActivity getInstance() {
        return instance;
    }

    public static String getSharedDirectoryPath() {
        return mSharedDirectoryPath;
    }

    /**
     * Renders the full stack trace of t into a String, for logging and for the error dialog.
     */
    public static final String getStackTrace(Throwable t) {
        final Writer result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        t.printStackTrace(printWriter);
        return result.toString();
    }

    /**
     * Builds <app path on SD card>/tmp/ on the first call and creates the directories. Later calls
     * return the cached path without touching the filesystem.
     */
    public static String getTmpFolder() {
        if (mTmpFolder == null) {
            String dir = getAppPathOnSDCard() + "/tmp/";
            File file = new File(dir);
            file.mkdirs();
            mTmpFolder = dir;
        }
        return mTmpFolder;
    }

    /**
     * Filesystem paths under /data/ or /sdcard/ are checked with File.isFile. An asset counts as a
     * file if it can be opened as a stream, so asset directories and missing names both give
     * false.
     */
    public static boolean isFile(AssetManager mgr, String path) {
        boolean res = false;
        InputStream is;
        try {

            if ((path.startsWith("/data/")) || (path.startsWith("/sdcard/"))) {
                File f = new File(path);
                res = f.isFile();
            } else {
                // Uses the same raw/ prefix rule as openFile and getDirectoryContent, so the same
                // relative name finds the same asset. Any IOException from opening leaves res
                // false.
                String s = path;
                if (!s.startsWith("raw")) {
                    s = "raw/" + s;
                }
                is = mgr.open(s, AssetManager.ACCESS_STREAMING);
                is.close();
                res = true;
            }
        } catch (IOException e) {
        }
        return res;
    }

    public static boolean isFile(String path) {
        return isFile(getAssetManager(), path);
    }

    /**
     * Returns an open stream that the caller must close, or null after processException has
     * reported the failure.
     */
    public static InputStream openFile(String file) {
        InputStream is;

        Log.i("openFile", file);

        try {
            if ((file.startsWith("/data/")) || (file.startsWith("/sdcard/"))) {
                // Paths on the SD card are lowercased to match files stored in lowercase. Paths
                // under /data/data keep their case.
                if (!(file.startsWith("/data/data"))) {
                    file = file.toLowerCase();
                }
                is = new FileInputStream(file);
                return is;
            } else {
                if (!(file.startsWith("raw"))) {
                    file = "raw/" + file;
                }

                // Asset names are lowercased after the raw/ prefix is added, so "Data/Menu.PNG" is
                // looked up as "raw/data/menu.png".
                file = file.toLowerCase();

                String language = getInstance().getResources().getConfiguration().locale.getLanguage();
                AssetManager assetManager = getAssetManager();
                if (file.startsWith("raw/data/")) {

                    // Try the language-specific copy (raw/data_<lang>/...) first
                    StringBuffer sb = new StringBuffer(file.length() + 3);

                    sb.append("raw/data_");
                    sb.append(language);
                    sb.append("/");
                    // For "raw/data/menu.png" with language "ru", this builds
                    // "raw/data_ru/menu.png".
                    sb.append(file.substring("raw/data/".length()));

                    String localizedFileName = sb.toString();

                    // If the localized asset is missing, its IOException is swallowed and the
                    // generic raw/data/ copy is opened below. A failure there falls to the outer
                    // handler.
                    try {
                        is = assetManager.open(localizedFileName, AssetManager.ACCESS_STREAMING);
                        Log.i("openFile", "opened " + localizedFileName);
                        return is;
                    } catch (IOException e) {
                    }
                }
                is = assetManager.open(file, AssetManager.ACCESS_STREAMING);
            }
        } catch (IOException ioe) {
            processException("openFile", ioe);
            is = null;
        }
        return is;
    }

    /**
     * Starts a view intent for the URL from a fresh thread, so the caller returns at once. A
     * malformed URL or a missing handler surfaces inside that thread, not in this try block.
     */
    public static void openWebPage(final String url) {
        try {
            Thread locThread = new Thread(new Runnable() {
                public void run() {
                    Log.d("engineActivity", "goto url:" + url);
                    Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    getInstance().startActivity(myIntent);
                }
            });

            locThread.start();

        } catch (Exception ex) {
            processException(ex);
        }
    }

    /**
     * The sent-status PendingIntent reopens this activity when the message is handed off. No
     * delivery report is requested, and failures are only logged and shown.
     */
    public static void sendSMS(String number, String text) {
        try {
            Intent intent = new Intent(getInstance(), EngineActivity.class);

            PendingIntent sentIntent = PendingIntent.getActivity(getInstance(), 0, intent, 0);

            SmsManager sms = SmsManager.getDefault();

            sms.sendTextMessage(number, null, text, sentIntent, null);

            Log.d("engine", "sms (" + text + ") to " + number + " sended");

        } catch (Exception ex) {
            processException("sendSms", ex);
        }
    }

    public static void processException(Exception e) {
        processException(null, e);
    }

    /**
     * Logs the stack trace under the message tag, which defaults to "error". It also shows the
     * trace in a dialog when an activity instance exists.
     */
    public static void processException(String message, Exception e) {
        if (message == null) message = "error";

        Log.e(message, getStackTrace(e));

        EngineActivity activity = getInstance();

        if (activity != null) {
            activity.showMessage(getStackTrace(e));
        }
    }

    /**
     * Called on the UI thread once every needed file has been downloaded. Subclasses can override
     * it, but by default it starts the game.
     */
    public void afterDownload() {
        runGame();
    }

    /**
     * Walks the asset tree recursively from path and logs each entry as a file or a directory. A
     * listing failure is logged and ends only that branch.
     */
    void displayFiles(AssetManager mgr, String path) {
        try {
            Log.i("show path=", path);
            String list[] = mgr.list(path);
            if (list != null) for (int i = 0; i < list.length; ++i) {
                String fpath = path + "/" + list[i];
                Log.i("Assets:", fpath + " - " + (isFile(mgr, fpath) ? "file" : "dir"));
                displayFiles(mgr, fpath);
            }
        } catch (IOException e) {
            Log.i("List error:", "can't list" + path);
        }
    }

    /**
     * The data folder already ends with "/", so "music_en.pack" maps to <data
     * folder>music_en.pack.
     */
    public String getDestinationFileName(String resFileName) {
        return getDataFolder() + resFileName;
    }

    public float getDisplaceX() {
        return m_displace_x;
    }

    public float getDisplaceY() {
        return m_displace_y;
    }

    /**
     * Returns null unless a subclass supplies a widget. The download code checks each widget for
     * null before updating it.
     */
    public ProgressBar getDownloadProgressBar() {
        return null;
    }

    public TextView getDownloadProgressTxt() {
        return null;
    }

    public String getDownloadTxt(String resFileName) {
        return getString(R.string.downloading) + " " + resFileName;
    }

    /**
     * The engine's native library, loaded in runGame after "stlp". Subclasses can override it to
     * load their own build.
     */
    protected String getLibraryName() {
        return "EngineAndroid";
    }

    public Resolution getResolution() {
        return m_gameResolution;
    }

    public float getScale() {
        return m_scale;
    }

    public EngineGLSurfaceView getView() {
        return mView;
    }

    /**
     * Decides whether a download URL still needs fetching. Only URLs for the chosen resolution
     * qualify, and then only when the target file is absent and is not another language's pack.
     */
    private boolean isNeedFile(String curLanguage, String fileName) {
        try {
            // With mResolution "800x480", a URL containing "/800x480/" qualifies, while one for
            // "/480x320/" falls through to false.
            if (fileName.contains("/" + mResolution + "/")) {
                int slashPos = fileName.lastIndexOf('/');
                String resName = fileName.substring(slashPos + 1);
                String destination = getDestinationFileName(resName);

                File df = new File(destination);

                // An existing destination file counts as complete. This holds because downloads
                // are written to a .tmp file and renamed only after the full copy.
                if (df.exists()) {
                    return false;
                }

                // Skip language packs (name_xx.pack) of other languages
                {
                    String name = df.getName();
                    String fileNameWithoutExt = getFileNameWithoutExtension(name);

                    // For "music_de.pack" with language "en", the base is "music_de" (length 8),
                    // the char at index 5 is '_', the extension is pack, and it does not end in
                    // "en", so the file is skipped. "music_en.pack" would be downloaded.
                    int length = fileNameWithoutExt.length();
                    if ((length > 2) && (fileNameWithoutExt.charAt(length - 3) == '_') &&
                            (getFileExtension(name).compareToIgnoreCase("pack") == 0) &&
                            (!fileNameWithoutExt.endsWith(curLanguage))) return false;
                }

                Log.v("engine", "Need to download file " + destination);
                return true;
            }
        } catch (Exception e) {
            processException("isNeedFile", e);
            return false;
        }
        return false;
    }

    /**
     * Everything here runs inside one try block. Any failure, including a URL without a resolution
     * segment, is reported and skips runGame.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            // Must be set before the lines below, which call getInstance.
            instance = this;
            Log.v("java", "onCreate()");
            super.onCreate(savedInstanceState);

            {
                WindowManager wm = getInstance().getWindowManager();
                Display display = wm.getDefaultDisplay();

                Resources res = getResources();
                Configuration conf = res.getConfiguration();
                String language = conf.locale.getLanguage();
                Log.v("java", "language:" + language);

                String[] urls = res.getStringArray(R.array.urls);

                // Matches a "/<digits>x<digits>/" path segment. The first match in each URL gives
                // that URL's width and height.
                Pattern p = Pattern.compile("\\/(\\d+)x(\\d+)\\/");

                List<Resolution> resolutions = new ArrayList<Resolution>();

                for (int i = 0; i < urls.length; i++) {
                    String u = urls[i];

                    Matcher m = p.matcher(u);

                    if (m.find()) {
                        int x = Integer.parseInt(m.group(1));
                        int y = Integer.parseInt(m.group(2));

                        Resolution r = new Resolution(x, y);

                        if (!resolutions.contains(r)) resolutions.add(r);
                    } else {
                        // Every entry in the urls array must carry a resolution segment, or
                        // onCreate stops here.
                        throw new Exception("Invalid resolution!");
                    }
                }

                // The screen size is normalized to landscape the same way as Resolution, so the
                // comparisons below do not depend on the current orientation.
                int w = Math.max(display.getWidth(), display.getHeight());
                int h = Math.min(display.getWidth(), display.getHeight());

                m_gameResolution = null;

                // Pick the largest listed resolution that fits the screen
                for (int i = resolutions.size() - 1; i >= 0; --i) {
                    Resolution r = resolutions.get(i);

                    if ((r.X <= w) && (r.Y <= h)) {
                        // A fitting size replaces the current pick only if it is at least as large
                        // on both sides. On an 854x480 screen with 480x320, 800x480 and 1024x600
                        // listed, 1024x600 does not fit, 800x480 is picked, and 480x320 cannot
                        // replace it.
                        if ((m_gameResolution == null) || ((m_gameResolution.X <= r.X) && (m_gameResolution.Y <= r.Y)))
                            m_gameResolution = r;
                    }
                }

                // When no listed size fits, the game renders at the screen's own size, which gives
                // a scale of 1 and zero offsets.
                if (m_gameResolution == null) m_gameResolution = new Resolution(w, h);

                // Uniform scale so the frame fits both sides. For 800x480 on 854x480 it is
                // min(1.0675, 1.0) = 1, and the offsets become (854-800)/2 = 27 horizontally and 0
                // vertically.
                m_scale = Math.min(((float) w) / m_gameResolution.X, ((float) h) / m_gameResolution.Y);

                m_displace_x += (w - m_gameResolution.X * m_scale) / 2;
                m_displace_y += (h - m_gameResolution.Y * m_scale) / 2;

                w = m_gameResolution.X;
                h = m_gameResolution.Y;

                // From here on, the string form of the chosen size picks the download URLs and the
                // data folder.
                mResolution = String.valueOf(w) + "x" + String.valueOf(h);
            }

            // Base folder on external storage, named after the lowercased package. The tmp and
            // data folders hang off it.
            mAppPathOnSDCard = "/sdcard/android/data/" + getInstance().getPackageName().toLowerCase();

            // The internal files directory is preferred for saves. The SD card save folder is used
            // only when getFilesDir returns null.
            if (getFilesDir() != null)
                mSharedDirectoryPath = getFilesDir().getAbsolutePath();
            else {
                mSharedDirectoryPath = getAppPathOnSDCard() + "/save/";
            }

            {
                File file = new File(mSharedDirectoryPath);
                file.mkdirs();
            }

            // Each resolution gets its own data folder, so files for different sizes never
            // overwrite one another.
            mDataFolder = getAppPathOnSDCard() + "/data/" + mResolution + "/";
            {
                File file = new File(mDataFolder);
                file.mkdirs();
            }

            boolean need_download = false;

            if (need_download)
                preDownload();
            else
                runGame();
        } catch (Exception e) {
            processException("onCreate", e);
        }
    }

    /**
     * Besides normal destruction, this is also reached from onPause through terminate. It always
     * ends by killing the process.
     */
    @Override
    protected void onDestroy() {
        try {
            Log.v("java", "onDestroy()");
            super.onDestroy();

            // The view exists only after runGame has run and loaded the native libraries, so the
            // engine is terminated only in that case.
            if (mView != null) {
                Engine.Terminate();
            }

            Log.v("java", "kill..");
            // Killing the process drops all static state, so the next launch runs onCreate from
            // scratch.
            int pid = android.os.Process.myPid();
            android.os.Process.killProcess(pid);
        } catch (Exception e) {
            processException("runGame", e);
        }
    }

    /**
     * Returning false lets the system handle the key. This happens for the volume keys, and for
     * Back or Home while the game view has not been created yet, in which case a quit confirmation
     * is shown first.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;

        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
            result = false;
        else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
            result = false;
        else {
            try {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK: {
                        Log.v("keyboard", "KeyEvent.KEYCODE_BACK");
                        if (mView == null) {
                            showMessageAndQuitYesNo(getString(R.string.QuitDuringLoading));
                            return result;
                        }
                        break;
                    }

                    case KeyEvent.KEYCODE_HOME: {
                        Log.v("keyboard", "KeyEvent.KEYCODE_HOME");
                        if (mView == null) {
                            showMessageAndQuitYesNo(getString(R.string.QuitDuringLoading));
                            return result;
                        }
                        break;
                    }
                }
                // Every other key, including Back and Home once the game is running, is consumed
                // and queued to the renderer.
                result = true;
                if (mView != null) {
                    mView.mRenderer.addKeyPressed(keyCode);
                }
            } catch (Exception e) {
                processException("onKeyDown", e);
                // Even if forwarding fails, the key is reported as handled so the system does not
                // act on it.
                result = true;
            }
        }

        return result;
    }

    /**
     * The view is paused first, then terminate runs the destroy path, which ends the process.
     * Leaving the app therefore never keeps the game alive in the background.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (mView != null) {
            mView.onPause();
        }
        terminate();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mView != null) {
            mView.onResume();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    public void preDownload() {
        runDownload();
    }

    /**
     * Runs the downloads on a separate thread. Every UI effect, such as progress, label,
     * completion or the failure dialog, is posted to mHandler.
     */
    public void runDownload() {
        Thread t = new Thread(new Runnable() {
            // Streams one URL into <destination>.tmp in BUFFER_SIZE chunks and posts progress
            // after each chunk. It renames the file to its final name only after both streams are
            // closed.
            private void downloadFile(final ProgressBar progressBar, final TextView progressTxt, URL url,
                    final String resFileName) throws IOException, FileNotFoundException {

                mHandler.post(new Runnable() {
                    public void run() {
                        if (progressTxt != null) progressTxt.setText(getDownloadTxt(resFileName));
                    }
                });

                URLConnection connection = url.openConnection();

                // The cast assumes an http or https URL. Any other scheme throws
                // ClassCastException, which the run method treats as a connection failure.
                HttpURLConnection httpConnection = (HttpURLConnection) connection;

                httpConnection.setInstanceFollowRedirects(true);

                int statuscode = httpConnection.getResponseCode();

                Log.v("engine", httpConnection.getResponseMessage());
                Log.v("engine", "code:" + statuscode);

                if (statuscode == HttpURLConnection.HTTP_MOVED_TEMP || statuscode == HttpURLConnection.HTTP_MOVED_PERM
                        || statuscode == HttpURLConnection.HTTP_SEE_OTHER
                        || statuscode == 307)//temp redirect
                {
                    Log.v("engine", httpConnection.getResponseMessage());
                    // A redirect that was not followed fails the download, so no file is missed.
                    throw new IOException("Redirect not followed: " + statuscode);
                }

                String destination = getDestinationFileName(resFileName);

                String tmp = destination + ".tmp";

                File f = new File(tmp);

                // URLConnection gives -1 when the server sends no length, and the progress bar's
                // maximum is then set to that value.
                final int len = connection.getContentLength();

                mHandler.post(new Runnable() {
                    public void run() {
                        if (progressBar != null) progressBar.setMax(len);
                    }
                });

                BufferedInputStream input = new BufferedInputStream(connection.getInputStream(), BUFFER_SIZE);

                f.createNewFile();

                FileOutputStream fileOutput = new FileOutputStream(f);

                BufferedOutputStream output = new BufferedOutputStream(fileOutput, BUFFER_SIZE);

                byte[] data = new byte[BUFFER_SIZE];

                long total = 0;
                int count;

                // Reads until the stream reports end of input with -1. A zero-length read adds
                // nothing and still posts a progress update.
                while ((count = input.read(data, 0, BUFFER_SIZE)) >= 0) {
                    total += count;

                    output.write(data, 0, count);

                    // Progress is a running byte total narrowed to int for the ProgressBar. It is
                    // captured as a final copy for the posted runnable.
                    final int pos = (int) total;

                    mHandler.post(new Runnable() {
                        public void run() {
                            if (progressBar != null) progressBar.setProgress(pos);
                        }
                    });
                }

                output.close();

                input.close();

                // Only a complete copy gets the final name that isNeedFile checks. A partial .tmp
                // file is never mistaken for a finished download.
                f.renameTo(new File(destination));
            }

            // Downloads the needed URLs one after another in array order. If any one fails, the
            // rest are abandoned and the user is told the connection failed before the activity
            // finishes.
            public void run() {
                final ProgressBar progressBar = getDownloadProgressBar();
                final TextView progressTxt = getDownloadProgressTxt();

                try {
                    mHandler.post(new Runnable() {
                        public void run() {
                            if (progressBar != null) progressBar.setProgress(0);
                        }
                    });

                    Resources res = getResources();

                    String[] urls = res.getStringArray(R.array.urls);

                    // The locale language decides which name_xx.pack files isNeedFile accepts.
                    String language = res.getConfiguration().locale.getLanguage();

                    for (int i = 0; i < urls.length; i++) {
                        String u = urls[i];

                        if (isNeedFile(language, u)) {
                            int slashPos = u.lastIndexOf('/');
                            String resName = u.substring(slashPos + 1);

                            Log.v("java", "downloading " + resName);
                            Log.v("java", "from " + u);

                            URL url = new URL(u);

                            downloadFile(progressBar, progressTxt, url, resName);

                            Log.v("java", "downloading " + resName + " done");

                        }
                    }

                    // Reached only when every needed file has been saved. The game is then started
                    // on the UI thread.
                    mHandler.post(new Runnable() {
                        public void run() {
                            try {
                                afterDownload();
                            } catch (Exception ex) {
                                processException(ex);
                            }
                        }
                    });

                } catch (Exception ex) {
                    mHandler.post(new Runnable() {
                        public void run() {
                            showMessageAndQuit(getString(R.string.ConnectionFailed));
                        }
                    });
                }
            }
        }, "1");
        t.start();
    }

    /**
     * The view is created before the native libraries load and is shown only after they load. If
     * either step throws, the error is reported and nothing is displayed.
     */
    public void runGame() {
        try {
            Log.v("runGame", "mGLView = new EngineGLSurfaceView(this);");
            mView = new EngineGLSurfaceView(this);

            Log.v("runGame", "loading Libraries");

            // "stlp" is loaded before the engine library, which is loaded next.
            System.loadLibrary("stlp");
            System.loadLibrary(getLibraryName());

            Log.v("runGame", "setContentView(mView)");
            setContentView(mView);
            mView.setVisibility(View.VISIBLE);
            mView.invalidate();
            mView.requestFocus();
        } catch (Exception e) {
            processException("runGame", e);
        }
    }

    public void setCanvas(Canvas c) {
        m_canvas = c;
    }

    /**
     * Both OK and cancel only dismiss the dialog, so the activity keeps running.
     */
    public void showMessage(final String msg) {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(R.string.app_name);
        alertDialog.setMessage(msg);
        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Both OK and back-cancel finish the activity, so the message is the last thing the user sees.
     */
    public void showMessageAndQuit(final String msg) {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(R.string.app_name);
        alertDialog.setMessage(msg);
        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                finish();
            }
        });
        alertDialog.show();
    }

    /**
     * Ok finishes the activity and Cancel only dismisses the dialog. Used when Back or Home is
     * pressed before the game view exists.
     */
    public void showMessageAndQuitYesNo(final String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getString(R.string.app_name)).setMessage(msg)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                })
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create().show();

    }

    /**
     * Goes straight to onDestroy, which terminates the engine if it is running and kills the
     * process.
     */
    public void terminate() {
        onDestroy();
    }

    /**
     * Used as the size of the input and output stream buffers and as the chunk size of each read
     * in downloadFile.
     */
    static final int BUFFER_SIZE = 8192;
}
