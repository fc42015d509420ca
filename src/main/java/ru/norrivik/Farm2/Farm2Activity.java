/*
 * Adapts the generic engine activity to this game's resources. onCreate caches the more-games URL
 * and the lite flag in static fields that the static getters read. preDownload asks the user
 * before downloading and switches to the download layout, whose views getDownloadProgressBar and
 * getDownloadProgressTxt look up. runGame can play a logo fade-in, during which native libraries
 * load and the engine initializes, then a fade-out before the base runGame. afterDownload shows a
 * completion dialog before handing back to the base class.
 */
package ru.norrivik.Farm2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import ru.norrivik.engine.Engine;
import ru.norrivik.engine.EngineActivity;

public class Farm2Activity extends EngineActivity {

	/**
	 * Static, so getMoreGamesUrl works without an activity reference; it is null until onCreate
	 * has run.
	 */
	private static String m_more_games_url;
	private static boolean m_is_lite_version;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mDataFolder = "raw/data/";
		getApplicationContext().setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);

		m_more_games_url=getString(R.string.more_games_url);
		
		// True only when the isLite string resource is exactly "1"; values such as "0" or "true"
		// give false.
		m_is_lite_version=getString(R.string.isLite).equals("1");
	}

	@Override
	protected String getLibraryName() {
		return "Farm2";
	}
	
	public static String getMoreGamesUrl()
	{
		return m_more_games_url;
	}
	
	public static boolean isLiteVersion()
	{
		return m_is_lite_version;
	}
	
    @Override
	public void preDownload()
    {
    	try {
    		Resources res = getResources();
			// Cancelling the dialog, for example with the back key, finishes the activity; only OK
			// leads to the download.
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setTitle(R.string.app_name);
			alertDialog.setMessage(res.getString(R.string.NeedToDownloadMsg));
			alertDialog.setButton(res.getString(R.string.OK),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Must come before runDownload, because the progress views that
							// getDownloadProgressBar and getDownloadProgressTxt look up come from
							// this layout.
							setContentView(R.layout.download);
							runDownload();
						}
					});
			alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					Farm2Activity.this.finish();

				}
			});
			alertDialog.show();

		} catch (Exception e) {
			// If building or showing the dialog throws, the exception goes to processException and
			// the download never starts.
			processException("preDownload", e);
		}
    }
	
	@Override
	public void runGame()
	{
		// The preload layout supplies ImgView01, the view that both logo animations run on.
		setContentView(R.layout.preload);
		 final ImageView myImageView=(ImageView) this.findViewById(R.id.ImgView01);
		 // Unless show_telco_logo is exactly "1", the base runGame runs at once and no logo is
		 // animated.
		 if(!getString(R.string.show_telco_logo).equals("1"))
			 super.runGame();
		 else{
		 final Animation myFadeInAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
		 final Animation myFadeOutAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);
		 myFadeInAnimation.setAnimationListener(new Animation.AnimationListener()
	        {
	            @Override
	            public void onAnimationStart(Animation animation) {
	            }

	            @Override
	            public void onAnimationRepeat(Animation animation) {
	            	
	            }

	            @Override
	            public void onAnimationEnd(Animation animation) {
	            	// Libraries load and Engine.Init runs only after the fade-in ends, while the
	            	// logo is fully shown; stlp is loaded before the library named by
	            	// getLibraryName.
	            	Log.v("farm2", "loading Libraries");
	        		System.loadLibrary("stlp");
	        		// Load the library
	        		System.loadLibrary(getLibraryName());
	        		EngineActivity engine = EngineActivity.getInstance();
	        		// Engine.Init gets the two-letter language code of the current locale, for
	        		// example "ru".
	        		String language = engine.getResources().getConfiguration().locale
	        				.getLanguage();

	        		Engine.Init(language);
	            	// The fade-out starts only after Engine.Init has returned.
	            	myImageView.startAnimation(myFadeOutAnimation);
	            }
	        }
		 );
		 myFadeOutAnimation.setAnimationListener(new Animation.AnimationListener()
	        {
	            @Override
	            public void onAnimationStart(Animation animation) {

	            }

	            @Override
	            public void onAnimationRepeat(Animation animation) {

	            }

	            @Override
	            public void onAnimationEnd(Animation animation)
	            {
	            	// The base runGame runs only when the fade-out has finished; the qualified
	            	// super is needed inside the anonymous listener.
	            	Farm2Activity.super.runGame();
	            }
	        }
		 );
		 myImageView.startAnimation(myFadeInAnimation);
		 }

	}
    
    @Override
	public void afterDownload()
    {
    	try{
    		Resources res = getResources();
			// OK and cancel both call the base afterDownload, so the next step runs however the
			// dialog is closed.
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setTitle(R.string.app_name);
			alertDialog.setMessage(res.getString(R.string.InstallComplete));
			alertDialog.setButton(res.getString(R.string.OK),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
	    	    			Farm2Activity.super.afterDownload();
						}
					});
			alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
	    	    	Farm2Activity.super.afterDownload();

				}
			});
			alertDialog.show();

		} catch (Exception e) {
			processException("afterDownload", e);
		}
    	
    }
    
    @Override
    public ProgressBar getDownloadProgressBar()
    {
    	// Stays null if the lookup throws or the current layout has no progressBar1.
    	ProgressBar progress=null;
    	try
        {
    		progress = (ProgressBar) findViewById(R.id.progressBar1);
        }catch(Exception e2){
        	processException("getDownloadProgressBar", e2);

		}
    	return progress;
    }
    
    @Override
    public TextView getDownloadProgressTxt()
    {
    	TextView progress = null;
    	try
        {
    		progress = (TextView) findViewById(R.id.progressTxt);
        }catch(Exception e2){
        	processException("getDownloadProgressBar", e2);

		}
    	return progress;
    }
    
    @Override
    public String getDownloadTxt(String resFileName)
    {
    	// The same downloading text is returned for every resFileName; it is null if the lookup
    	// throws.
    	String text = null;
    	
    	try {
    		text=getString(R.string.downloading);
    	} catch (Exception e) {
    		processException("getDownloadProgressBar", e);
    	}
    	
    	return text;
    }
}
