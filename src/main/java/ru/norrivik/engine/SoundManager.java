/*
 * Holds the process-wide SoundPool and AudioManager used by both channel types, and creates
 * channels or plays one-off sounds. initSounds must run before any channel is made, because
 * getSoundPool and getAudioManager return null until it does. Names given here are relative to the
 * data folder and get that folder prefixed before being passed on.
 */
package ru.norrivik.engine;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.util.Log;

import java.io.FileInputStream;

// SoundManager
//      - audio helper functions
//      - music playing and effects

public class SoundManager
{    
    // Make sure the constructor can't be used, since it's private
    private SoundManager()
    {
    }
    
    // Create static instance of SoundManager class
    private static SoundManager _instance = new SoundManager();
    
    // Get the static instance of SoundManager class anywhere
    static public SoundManager getInstance()
    {
        return _instance;
    }    
    
    static public AudioManager getAudioManager()
    {
        return getInstance().m_AudioManager;
    }

    static public SoundPool getSoundPool()
    {
        return getInstance().m_SoundPool;
    }

    public void initSounds(Context theContext)
    {
      m_Context = theContext;
      // Up to 12 sounds can play at once on the music stream; the last argument is the sample-rate
      // converter quality.
      m_SoundPool = new SoundPool(12, AudioManager.STREAM_MUSIC, 0);
      m_AudioManager = (AudioManager)m_Context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Fire-and-forget playback: the local player is released by its completion listener, or at
     * once in the catch if setup fails, so the caller keeps no handle.
     */
    public static void playSoundImmediately( final String fileName ){

        String fullFileName =  EngineActivity.getDataFolder() + fileName;
    	Log.d("java","playSoundImmediately " + fullFileName);


        MediaPlayer mp = new MediaPlayer();
        try
        {
            if ( !fullFileName.startsWith("raw") ) {
                String fn = ExtractedFilesManager.getInstance().getFile( fullFileName );

            	Log.v("engine","Extracted file = " + fn);

                FileInputStream fileInputStream = new FileInputStream( fn );
                mp.setDataSource( fileInputStream.getFD() );
                fileInputStream.close();
            } else {
                AssetFileDescriptor afd = EngineActivity.getAssetManager().openFd(fullFileName);
                mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            }
            mp.setOnCompletionListener( new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    try {
                        Log.d("engine", "onCompletion");
                        // The mp parameter here is the player that finished, so releasing it frees
                        // the player once the sound ends.
                        mp.release();
                    }
                    catch (Exception e){
                        Log.e("java",e.getMessage());
                        e.printStackTrace();
                        EngineActivity.getInstance().terminate();
                    }
                }
            });
            mp.prepare();

            int streamVolume = getAudioManager().getStreamVolume(AudioManager.STREAM_MUSIC);
            // The integer stream level is passed directly as the gain here, unlike the channels,
            // which scale it by volume/100.
            mp.setVolume(streamVolume, streamVolume);
            mp.start();
        }
        catch (Exception e) {
            Log.e("java",e.getMessage());
            e.printStackTrace();
            mp.release();
        }
    }

    public static Channel createChannel( String fileName, int group, float volume, boolean loop ) {

        String fullFileName =  EngineActivity.getDataFolder() + fileName;
    	Log.d("java","createChannel " + fullFileName + " group=" + group);
        
    	try
    	{
	        Channel ret = null;
	        // Group 1 selects a SoundPool channel; any other value gives a MediaPlayer channel.
	        if ( group == 1 ) {
	            ret = new SoundChannel( fullFileName, volume, loop );
	        }
	        else {
	            ret = new MusicChannel( fullFileName, volume, loop );
	        }
	    	Log.d("java","createChannel " + fullFileName + " group=" + group + "created");
	        return ret;    		
    	}
    	catch (Exception e)
    	{
    		Log.e("java",e.getLocalizedMessage());
    		e.printStackTrace();
    	}
    	// Reached only if a channel constructor throws something it does not catch itself, so
    	// callers must be ready for null.
    	return null;
    }

    public static void freeChannel( Channel c ) {
        // Delegates to the channel's own free, which releases its player or unloads its sample.
        c.free();
    }
    
    private Context m_Context;
    private AudioManager m_AudioManager;
    private SoundPool m_SoundPool;
}
