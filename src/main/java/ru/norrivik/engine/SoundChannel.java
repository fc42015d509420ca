/*
 * Plays a short sound through the SoundPool shared via SoundManager. The constructor loads the
 * sample once and keeps its id, and each play starts a new pool stream whose id pause and
 * setVolume then act on. Names starting with "raw" come from assets; other names are extracted
 * from a pack first.
 */
package ru.norrivik.engine;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.util.Log;

import java.io.IOException;

public class SoundChannel extends Channel
{
    public SoundChannel(String fileName, float volume, boolean loop)
    {
        super( fileName, eVoiceGroup.SOUNDS, volume, loop );

        try {
            if (!fileName.startsWith("raw")) {
                String fn = ExtractedFilesManager.getInstance().getFile( fileName );

            	Log.v("engine","Extracted file = " + fn);

                // The sample id is kept for every later play and for unload in free; priority 1 is
                // passed as the load priority.
                mSId = SoundManager.getSoundPool().load(fn, 1);
                this.setVolume( volume );
            } else {
                AssetManager assetManager = EngineActivity.getAssetManager();
                AssetFileDescriptor afd = assetManager.openFd(fileName);
                mSId = SoundManager.getSoundPool().load(afd, 1);
                afd.close();
            }
        }
        catch (IOException e) {
        	Log.e("java",e.getMessage());
        	e.printStackTrace();
        }
    }

    public void setVolume( float v ) {
        super.setVolume( v );

        float gain = gain( v );

        // Acts only on the stream from the latest play; before the first play mStreamId still
        // holds its default 0.
        SoundManager.getSoundPool().setVolume( mStreamId,gain,gain );
    }

    private float gain( float v ) {
        int streamVolume = SoundManager.getAudioManager().getStreamVolume(AudioManager.STREAM_MUSIC);
        return (streamVolume * v)/100;
    }

    public void setPosition( int p ) {
        super.setPosition(p);
    }

    public void pause() {
        super.pause();
        SoundManager.getSoundPool().pause( mStreamId );
    }

    public void play() {
        super.play();
        float gain = gain( getVolume() );
        // A loop count of -1 repeats until stopped and 0 plays once; gain is recomputed from the
        // stored volume, so the current stream level is used.
        mStreamId = SoundManager.getSoundPool().play( mSId,gain,gain,1,isLoop() ? -1 : 0,1 );
    }

    public void free() {
        super.free();
        SoundManager.getSoundPool().unload( mSId );
    }

    private int     mSId;   // SOUND
    private int     mStreamId;  // the stream that play started
}
