/*
 * Android activity that picks a game resolution from the display size and from the '/WxH/' folders
 * in the R.array.urls list. It then creates the storage folders for that resolution on external
 * storage and downloads any listed files that are still missing there. After that it loads the
 * native libraries and shows the GL view. A static instance, set in onCreate, backs the static
 * helpers that open assets or files, list directories and report exceptions in a dialog. The
 * folder paths and the resolution string are only set in onCreate, so these helpers depend on it
 * having run. The computed scale and centring offsets are exposed through getScale, getDisplaceX
 * and getDisplaceY.
 */
package ru.norrivik.engine;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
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

public class EngineActivityOrig extends Activity
{	
	/**
	 * Set at the start of onCreate; getAssetManager and the static file helpers dereference it
	 * without a null check, so they need onCreate to have run first.
	 */
	private static EngineActivityOrig instance;
	/**
	 * Each of these is set once in onCreate. mResolution is 'WxH' of the chosen game resolution,
	 * mDataFolder is the download folder for that resolution ending with '/', and
	 * mSharedDirectoryPath is the save folder.
	 */
	private static String mAppPathOnSDCard, mSharedDirectoryPath, mDataFolder, mResolution;
	/**
	 * Filled lazily by getTmpFolder on its first call.
	 */
	private static String mTmpFolder = null;
	private EngineGLSurfaceView mGLView;
	static final int BUFFER_SIZE = 8192;
	/**
	 * Largest listed resolution that fits the display, chosen in onCreate; null before that.
	 */
	protected Resolution m_gameResolution;
	/**
	 * Screen pixel offsets that centre the scaled game area; onCreate adds to them, so they must
	 * start at zero.
	 */
	protected float m_displace_x = 0.0f, m_displace_y = 0.0f;
	/**
	 * Uniform factor from game pixels to screen pixels, the smaller of the two axis ratios so the
	 * whole game area fits on screen.
	 */
	protected float m_scale = 1.0f;
	public Resolution getResolution()
	{
		return m_gameResolution;
	}
	/**
	 * Created with the activity on the main thread, so Runnables posted from the download thread
	 * run their UI updates on the main thread.
	 */
	private final Handler mHandler = new Handler();
	
	public static Context getContext()
	{
		return instance;
	}
	public static EngineActivityOrig getInstance()
	{
		return instance;
	}
	
	public static AssetManager getAssetManager()
	{		
		return instance.getResources().getAssets();
	}
	
	/**
	 * The intent is started on a new thread; exceptions thrown inside run happen on that thread
	 * and are not caught by this try.
	 */
	public static void openWebPage(final String url)
	{
		try
		{
			Thread thread = new Thread(new Runnable()
			{			
				@Override
				public void run() 
				{			
					Log.d("engineActivity", "goto url:" + url);
					Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
 		
 					getInstance().startActivity(myIntent);  	        
				}
			});
			thread.start();	
		}
		catch(Exception e)
		{
			processException(e);
		}		
	}
	
	public static void processException(Exception e)
	{
		processException(null, e);
	}
	
	/**
	 * Logs the full stack trace under cat, or under 'error' when cat is null, and once an activity
	 * instance exists shows the same trace in a dialog.
	 */
	public static void processException(String cat, Exception e)
	{
		Log.e(cat != null ? cat : "error", getStackTrace(e));
		
		EngineActivityOrig activity = EngineActivityOrig.getInstance();
		if(activity != null)
			activity.showMessage(getStackTrace(e));
	}
	
	/**
	 * Captures printStackTrace output, including any causes, as a string.
	 */
	public static final String getStackTrace(final Throwable throwable) 
	{
	     final Writer writer = new StringWriter();
	     final PrintWriter printWriter = new PrintWriter(writer);
	     throwable.printStackTrace(printWriter);
	     return writer.toString();
	}
	public float getDisplaceX()
	{
		return m_displace_x;
	}
	public float getDisplaceY()
	{
		return m_displace_y;
	}
	public float getScale()
	{
		return m_scale;
	}
	/**
	 * Paths under /data/ or /sdcard/ are read from the file system; any other name is an asset
	 * under raw/, e.g. 'img/a.png' opens 'raw/img/a.png', while names already starting with 'raw'
	 * are opened as they are. Returns null after reporting an IOException.
	 */
	public static InputStream openFile(String file)
	{
		Log.i("openFile", file);
		try
		{
			InputStream is;
			if(file.startsWith("/data/") || file.startsWith("/sdcard/"))
				is = new FileInputStream(file);
			else
			{
				if(!file.startsWith("raw"))
					file = "raw/" + file;
				
				is = getAssetManager().open(file, AssetManager.ACCESS_STREAMING);
			}
			return is;
		}
		catch (IOException e) 
		{
			processException("openFile", e);
			return null;
		}		
	}
	
	/**
	 * Recursively logs every asset path under file and whether it opens as a file; the recursion
	 * stops where list returns null or nothing.
	 */
	void displayFiles(AssetManager am, String file) 
	{
        try 
        {
        	Log.i("show path=", file);
            String list[] = am.list(file);       	
            if(list != null)
            {
            	for (int i=0; i<list.length; ++i) 
                {                
            		String p = file + "/" +  list[i];
                    Log.i("Assets:", p + " - " + (isFile(am, p) ? "file" : "dir"));
                    displayFiles(am, p);
                }
            }        
        }
        catch (IOException e) 
        {
        	Log.i("List error:", "can't list" + file);
        }
     }
	
	/**
	 * Absolute paths outside /data/ and /sdcard/ are appended to the save directory path, e.g.
	 * '/slot1' is listed under mSharedDirectoryPath; relative paths list assets under raw/.
	 * Returns null when the directory cannot be listed.
	 */
	public static String[] getDirectoryContent(String path)
	{		
		String[] res = null;
		if(path.startsWith("/"))
		{
			if(!path.startsWith("/data/") && !path.startsWith("/sdcard/"))
				path = getSharedDirectoryPath() + path;
			
			File f = new File(path);
			res = f.list();
		}
		else
		{
			if(!path.startsWith("raw"))
				path = "raw/" + path;
			
			try
			{
				res = getAssetManager().list(path);
			}
			catch(IOException ioe)
			{
				processException("openFile", ioe);
			}
		}
       
		return res;
	}
	
	public static boolean isFile(String file)
	{
		return isFile(getAssetManager(), file);
	}
	
	/**
	 * For assets, existence is tested by opening and then closing a stream. Any openable asset
	 * counts as a file, while an asset directory, which cannot be opened, gives false, as does any
	 * IOException.
	 */
	public static boolean isFile(AssetManager am, String file)
	{
		try 
        {
			 boolean result;
			 if(file.startsWith("/data/") || file.startsWith("/sdcard/"))
			 {
				 File f = new File(file);
                 result = f.isFile();
			 }
			 else
			 {
				 if(!file.startsWith("raw"))
					 file = "raw/" + file;							 

				 InputStream stream = am.open(file, AssetManager.ACCESS_STREAMING);
				 stream.close();
                 
				 result = true;
			 }
			 
                 return result;
        }
        catch(IOException e) 
        {                
                
                return false;
        }
	}
	
	public static String getSharedDirectoryPath()
	{
		return mSharedDirectoryPath;
	}
	
	public static final String getAppPathOnSDCard()
	{
		return mAppPathOnSDCard;
	}
	
	/**
	 * Runs onDestroy directly, which ends by killing the process, so code after this call is not
	 * expected to run.
	 */
	public void terminate()
	{
		onDestroy();
	}
	
	/**
	 * Runs on a background thread and downloads, one after another, every file isNeedFile still
	 * wants, then posts afterDownload to the main thread. Any exception ends the whole pass with a
	 * connection-failed message that quits the activity. All files share one progress bar, whose
	 * maximum is reset for each file.
	 */
	public void runDownload()
	{		
		Thread thread = new Thread(new Runnable()
		{			
			@Override
			public void run() 
			{
				
				// Both getters return null here, so every progress update is skipped unless a
				// subclass supplies widgets.
				final ProgressBar progressBar = getDownloadProgressBar();
				final TextView progressTxt = getDownloadProgressTxt();
				try
				{
					mHandler.post(new Runnable()
					{			
						public void run() 
						{
							if(progressBar != null)
								progressBar.setProgress(0);
						}
					});
					final Resources res = getResources();
					String[] urls = res.getStringArray(R.array.urls);
					// Decides which language packs isNeedFile accepts.
					String language = res.getConfiguration().locale.getLanguage();
					for(int i = 0; i < urls.length; ++i)
					{
						String file = urls[i];
						if(!isNeedFile(language, file))
							continue;
						
						// The local name is the text after the last '/', e.g. a URL ending in
						// '/800x480/main.pack' is stored as 'main.pack' in the data folder.
						int p = file.lastIndexOf('/');
						final String resName = file.substring(p + 1);
						
						Log.v("java", "downloading " + resName);
						Log.v("java", "from " + file);
						
						downloadFile(progressBar, progressTxt, new URL(file), resName);	
						
						Log.v("java", "downloading " + resName + " done");
					}				
					
					// Reached only when every file in the loop downloaded without an exception.
					mHandler.post(new Runnable()
					{			
						public void run() 
						{
							try
							{
								afterDownload();
							}
							catch (Exception e) 
							{
								processException(e);
							}
						}
					});
				}
				catch (Exception e) 
	    		{
	    			mHandler.post(new Runnable()
					{			
						public void run() 
						{
							showMessageAndQuit(getString(R.string.ConnectionFailed));
						}
					});	    			    			
	    		}	
			}
			// Streams one URL into dest + '.tmp' and renames it to dest only after the whole body
			// is written. An interrupted download therefore leaves nothing at dest, and isNeedFile
			// asks for the file again on the next start.
			private void downloadFile(final ProgressBar progressBar,
					final TextView progressTxt, URL url, final String resFileName) throws IOException, FileNotFoundException 
			{
				mHandler.post(new Runnable()
				{			
					public void run() 
					{
						if(progressTxt != null)
							progressTxt.setText(getDownloadTxt(resFileName));
					}
				});
				URLConnection connection = url.openConnection();
				
				// The cast assumes an http or https URL; any other scheme throws
				// ClassCastException, which runDownload reports as a connection failure.
				HttpURLConnection httpConn = (HttpURLConnection) connection;
				
				httpConn.setInstanceFollowRedirects(true);
				
				// getResponseCode sends the request; the content length and input stream read
				// below come from the same connection.
				int code = httpConn.getResponseCode();
				
					Log.v("engine", httpConn.getResponseMessage());
					
					Log.v("engine", "code:" + code);
					
					// redirects are not downloaded: the download fails, so no file is missed
					if(	code == HttpURLConnection.HTTP_MOVED_TEMP
					 || code == HttpURLConnection.HTTP_MOVED_PERM
					 || code == HttpURLConnection.HTTP_SEE_OTHER
					 || code == 307)
					{
						Log.v("engine", httpConn.getResponseMessage());
						throw new IOException("Redirect not followed: " + code);
					}
				
				String dest = getDestinationFileName(resFileName);
				
				String tempFileName = dest + ".tmp";					
				
				File temp = new File(tempFileName);
				
				// getContentLength is -1 when the server sends no length; this value becomes the
				// bar maximum.
				final int len = connection.getContentLength();
				mHandler.post(new Runnable()
				{			
					public void run() 
					{
						if(progressBar != null)
							progressBar.setMax(len);
					}
				});
				
				BufferedInputStream in = new BufferedInputStream(connection.getInputStream(), BUFFER_SIZE);
				// An existing .tmp from an earlier attempt is left in place by createNewFile and
				// then truncated by the FileOutputStream.
				temp.createNewFile();
				FileOutputStream fos = new FileOutputStream(temp);
				BufferedOutputStream bout = new BufferedOutputStream(fos, BUFFER_SIZE);
				byte[] data = new byte[BUFFER_SIZE];
				int x = 0;
				int j = 0;
				// read returns -1 at end of stream, so a read of 0 bytes just loops again.
				while((x = in.read(data, 0, BUFFER_SIZE)) >= 0) 
				{
					bout.write(data, 0, x);
					j += x;
					// j is the running byte count; pos is a final copy because the posted Runnable
					// captures it.
					final int pos = j;
					mHandler.post(new Runnable()
					{			
						public void run() 
						{
							if(progressBar != null)
								progressBar.setProgress(pos);
						}
					});
				}
				// Closing bout flushes its buffer, so every byte is in the temp file before the
				// rename.
				bout.close();
				in.close();
				temp.renameTo(new File(dest));
			}
		}, "1");
		
		thread.start();	
	}
	
	/**
	 * Chooses the game resolution and builds the storage paths, then either starts the download
	 * pass or starts the game directly. Any exception, including a URL with no WxH folder, is
	 * reported in a dialog and leaves the activity without a game view.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState) 
	{		
		try
		{
			// Stored first so that getInstance and the static helpers work for the rest of
			// onCreate.
			instance = this;
			Log.v("java", "onCreate()");
	        super.onCreate(savedInstanceState);
	        WindowManager wnd = EngineActivityOrig.getInstance().getWindowManager();
	        Display disp = wnd.getDefaultDisplay();
	        
	        Resources res = getResources();
	        Configuration conf = res.getConfiguration();
	        String language = conf.locale.getLanguage();
	        Log.v("java", "language:" + language);
	        String[] urls = res.getStringArray(R.array.urls);
	        
	        // Matches a '/WxH/' path segment such as '/800x480/'; each URL must contain one, or
	        // onCreate stops with 'Invalid resolution!'.
	        Pattern pattern = Pattern.compile("\\/(\\d+)x(\\d+)\\/");
	        List<Resolution> resolutions = new ArrayList<Resolution>();
	        
	        for(int i = 0; i < urls.length; ++i)
			{
				String url = urls[i];
				
	            Matcher matcher = pattern.matcher(url);
	            if(matcher.find())
	            {
	            	int x = Integer.parseInt(matcher.group(1));
	            	int y = Integer.parseInt(matcher.group(2));
	            	
	            	// Resolution stores the larger side as X, so '480x800' and '800x480' are the
	            	// same entry, and contains removes the duplicate through equals.
	            	Resolution r = new Resolution(x, y);
	            	if(!resolutions.contains(r))
	            		resolutions.add(r);
	            }
	            else
	            {
	                throw new Exception("Invalid resolution!");
	            }
	        }
	        
	        // The display sides are normalised the same way, with w as the long side, so
	        // orientation does not affect the choice.
	        int w = Math.max(disp.getWidth(), disp.getHeight());
	        int h = Math.min(disp.getWidth(), disp.getHeight());	        
	        
			m_gameResolution = null;
	        // Scans from last to first and keeps a candidate that fits within w by h and is at
	        // least as large on both axes as the current pick. E.g. on an 854x480 screen with
	        // 480x320 and 800x480 listed, 800x480 wins. If nothing fits, m_gameResolution stays
	        // null and the scale line throws, which the catch reports.
	        for(int i = resolutions.size() - 1; i >= 0; --i)
	        {
	        	Resolution curR = resolutions.get(i);
	        	if(curR.X <= w && curR.Y <= h && (m_gameResolution == null || (m_gameResolution.X <= curR.X && m_gameResolution.Y <= curR.Y)))
					m_gameResolution = curR;
			}
    		
			// Example: for an 854x480 screen and an 800x480 game, scale = min(1.0675, 1.0) = 1.0,
			// displace_x = (854 - 800) / 2 = 27 and displace_y = 0, so the game is centred with
			// side bars.
			m_scale = Math.min((float)w / m_gameResolution.X, (float)h / m_gameResolution.Y);
			
			m_displace_x += (w - (m_gameResolution.X * m_scale)) / 2.0f;
			m_displace_y += (h - (m_gameResolution.Y * m_scale)) / 2.0f;		
	        
			w = m_gameResolution.X;
			h = m_gameResolution.Y;			
	        
    		// From here w and h are the game size, so mResolution names the folder that the URLs
    		// are filtered by, e.g. '800x480'.
    		mResolution = "" + w + "x" + h;
			// The package name is lower-cased into the storage path, and the save and data folders
			// are created up front.
			mAppPathOnSDCard = "/sdcard/android/data/" + getInstance().getPackageName().toLowerCase();
			mSharedDirectoryPath = getAppPathOnSDCard() + "/save/";		
			new File(mSharedDirectoryPath).mkdirs();
			mDataFolder = getAppPathOnSDCard() + "/data/" + mResolution + "/";
			new File(mDataFolder).mkdirs();	
			
			// Stops at the first file isNeedFile wants; one missing file is enough to start the
			// download pass, which then fetches every missing file.
			boolean needToDownload = false;
			for(int i = 0; i < urls.length; ++i)
			{
				String file = urls[i];			
				needToDownload = isNeedFile(language, file);
				if(needToDownload)
					break;
			}
			if(needToDownload)
				preDownload();
			else
				runGame();
		}
		catch (Exception e)
		{
			processException("onCreate", e);
		}
    }
    
	/**
	 * Runs on the main thread once all downloads finish; subclasses can override it and
	 * preDownload to add steps around the download.
	 */
	public void afterDownload() {
		runGame();
	}

	public void preDownload() {
		runDownload();
	}
	
	/**
	 * Returns true only for a URL in the current resolution folder whose local copy in the data
	 * folder does not exist yet. A missing language pack such as 'voice_en.pack' is wanted only
	 * when the name before the extension ends with the current language code, e.g. 'en'. Any other
	 * missing file is always wanted, and exceptions are reported and give false.
	 */
	private boolean isNeedFile(String curLanguage, String file)
	{
		try
		{
			if(!file.contains("/" + mResolution + "/"))
				return false;
			
			int p = file.lastIndexOf('/');
			String resName = file.substring(p + 1);			
			String destFile = getDestinationFileName(resName);			
			
			File f = new File(destFile);
			
			if(!f.exists())
			{
				String fileName = f.getName();
				// getFileNameWithoutExtension returns '' for names without a usable dot, and the
				// length check then skips the pack rule for them.
				String fileNameWithoutExt = getFileNameWithoutExtension(fileName);
				
				// language packs ("name_xx.pack") are only needed for the current language
				if(fileNameWithoutExt.length() > 2 && fileNameWithoutExt.charAt(fileNameWithoutExt.length() - 3) == '_' && getFileExtension(fileName).compareToIgnoreCase("pack") == 0)
				{
					String lang = fileNameWithoutExt;
					if(!lang.endsWith(curLanguage))
						return false;
				}
				
				Log.v("engine", "Need to download file " + destFile);
				return true;
			}
		}
		catch (Exception e) 
		{
			processException("isNeedFile", e);
		}
		return false;
	}
	/**
	 * Returns the part before the last dot only when that dot is neither first nor last, e.g.
	 * 'a.pack' gives 'a', while '.pack' and 'a.' give ''.
	 */
	public static String getFileNameWithoutExtension(String n) {
        int p = n.lastIndexOf('.');

        if (p > 0 && p <= n.length() - 2) {
            return n.substring(0, p);
        }

        return "";
    }	
	/**
	 * Text after the last dot, or '' when there is no dot, e.g. 'x.tar.pack' gives 'pack'.
	 */
	private static final String getFileExtension(String f) {
        String ext = "";
        int i = f.lastIndexOf('.');

        if (i >= 0) {
            ext = f.substring(i+1);
        }

        return ext;
    }
	/**
	 * Called from onCreate when no file is missing, or from afterDownload. Once mGLView is set,
	 * key presses and pause/resume are forwarded to the view.
	 */
	public void runGame()
	{
		try
		{
			Log.v("runGame", "mGLView = new EngineGLSurfaceView(this);");
			mGLView = new EngineGLSurfaceView(this);
			
			Log.v("runGame", "loading Libraries");
	
			System.loadLibrary("stlp");
			System.loadLibrary(getLibraryName());
			
			Log.v("runGame", "setContentView(mGLView)");			
			
			setContentView(mGLView);
			mGLView.setVisibility(View.VISIBLE);
			mGLView.invalidate();
		}
		catch (Exception e)
		{
			processException("runGame", e);
		}
	}
	/**
	 * Subclasses override this to load a different native engine library after 'stlp'.
	 */
	protected String getLibraryName()
	{
		return "EngineAndroid";
	}
	/**
	 * Pausing stops the renderer and then terminates, which kills the process, so the activity
	 * does not survive going to the background.
	 */
	@Override
	protected void onPause()
	{   	
		super.onPause();
		if(mGLView != null)
			mGLView.onPause();
		terminate();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		if(mGLView != null)
			mGLView.onResume();
	}
	
	@Override 
	protected void onStop() {
		super.onStop();
	}
	
	/**
	 * Calls the native Terminate only once runGame has created the view, then kills the process.
	 */
	@Override
	protected void onDestroy()
	{
		try
		{			
			Log.v("java", "onDestroy()");
			super.onDestroy();
			if(mGLView != null)			
				Engine.Terminate();
			
			Log.v("java", "kill..");
			int pid = android.os.Process.myPid();
			android.os.Process.killProcess(pid);
		}
		catch (Exception e)
		{
			processException("runGame", e);
		}
	}
	
	public EngineGLSurfaceView getView()
	{
		return mGLView;
	}
	
	public String getDestinationFileName(String resFileName)
	{
		return getDataFolder() + resFileName;
	}
	
	public static final String getDataFolder()
	{
		return mDataFolder;
	}
	
	/**
	 * Built and created under the app folder on the first call, so it needs onCreate to have set
	 * that folder.
	 */
	public static String getTmpFolder()
	{
		if(mTmpFolder == null)
		{
			String path = getAppPathOnSDCard() + "/tmp/";
			File dir = new File(path);
			dir.mkdirs();
			mTmpFolder = path;
		}
		return mTmpFolder;
	}	
	
	/**
	 * Volume keys return false, so the system still adjusts volume. Before the game view exists,
	 * Home and Back ask whether to quit. Once the view exists, every other key code is queued for
	 * the renderer, which passes it to the engine on its next frame.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bContinue = true;
		if(keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
		{
			return false;
		}
	    try {
			switch (keyCode) {
		    	case KeyEvent.KEYCODE_HOME:
		    		Log.v("keyboard", "KeyEvent.KEYCODE_HOME");
		            if(mGLView == null) {
		            	showMessageAndQuitYesNo(getString(R.string.QuitDuringLoading));
		            	return false;
		            }
		    	break;
		    	
		    	case KeyEvent.KEYCODE_BACK:    		
			        Log.v("keyboard", "KeyEvent.KEYCODE_BACK");
			        if(mGLView == null)
			        {
		        		showMessageAndQuitYesNo(getString(R.string.QuitDuringLoading));
		        		return false;
			        }
		    	    break;
	    	}
	    	if(mGLView != null)
	    		mGLView.mRenderer.addKeyPressed(keyCode);	        	   
	    } 
	    catch (Exception e) 
	    {
	    	processException("onKeyDown", e);
	    }
	    return bContinue;	
	}
	
	/**
	 * Returns null, so download text updates are skipped unless a subclass supplies a widget.
	 */
	public TextView getDownloadProgressTxt()
	{
		return null;
	}
	
	public ProgressBar getDownloadProgressBar() 
	{
		return null;
	}
	
	/**
	 * Label shown for each file: the 'downloading' string followed by the file name.
	 */
	public String getDownloadTxt(String resFileName)
	{
		return getString(R.string.downloading) + " " + resFileName;
	}
	
	/**
	 * Informational dialog; OK or cancel only closes it.
	 */
	public void showMessage(String message) 
	{
		AlertDialog alertDialog = new AlertDialog.Builder(EngineActivityOrig.this).create();
		alertDialog.setTitle(R.string.app_name);
		alertDialog.setMessage(message);
		alertDialog.setButton("OK", new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.dismiss();
	    	}
		});
		alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() 
		{            			            	
			@Override
			public void onCancel(DialogInterface dialog) 
			{
			    dialog.dismiss();
			}
		});   
		alertDialog.show();
	}
	
	/**
	 * Same as showMessage, but closing the dialog either way finishes the activity; used when the
	 * download pass fails.
	 */
	public void showMessageAndQuit(String message)
    {
    	AlertDialog alertDialog = new AlertDialog.Builder(EngineActivityOrig.this).create();
		alertDialog.setTitle(R.string.app_name);
		alertDialog.setMessage(message);
		alertDialog.setButton("OK", new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.dismiss();	
				finish();
	    	}
		});
		alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() 
		{            			            	
			@Override
			public void onCancel(DialogInterface dialog) 
			{
			    dialog.dismiss();
			    finish();
			}
		});   
		alertDialog.show();
    }
	
	/**
	 * Ok finishes the activity and Cancel only closes the dialog; used when Home or Back is
	 * pressed before the game view exists.
	 */
	public void showMessageAndQuitYesNo(String message)
    {
    	AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
       		alertbox.setTitle(getString(R.string.app_name))
       		.setMessage(message)
       		.setPositiveButton("Ok",
       			new DialogInterface.OnClickListener() 
       			{
       				public void onClick(DialogInterface dialog, int which) 
       				{
       					finish();
       				}
       			})
       		.setNegativeButton("Cancel",
       			    new DialogInterface.OnClickListener() 
       				{
       			        public void onClick(DialogInterface dialog, int id) 
       			        {
       			             dialog.dismiss();
       			        }
   					}).create().show();
    }
	
	/**
	 * Size with X as the longer side, so values compare equal in either orientation; the
	 * no-argument constructor leaves both sides at 0.
	 */
	public class Resolution
	{
		public int X, Y;
		public Resolution()
		{
			
		}
		public Resolution(int x, int y)
		{
			X = Math.max(x, y);
			Y = Math.min(x, y);
		}
		@Override
		public boolean equals(Object o) 
		{
			// Compared on both sides; any other object type falls back to identity.
			if(o instanceof Resolution)
			{
				Resolution r = (Resolution)o;
				return X == r.X && Y == r.Y;
			}
			return super.equals(o);
		}
	}
}
