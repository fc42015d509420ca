/*
 * Plays one music track through a MediaPlayer that the constructor creates and prepares, and that
 * play, pause, seek and volume calls then drive after each first updates the Channel base state.
 * Names starting with "raw" are opened from the app's assets. Other names are first extracted from
 * a pack file into the temp folder.
 */
package ru.norrivik.engine;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.FileInputStream;

public class MusicChannel extends Channel {

    public MusicChannel(String fileName, float volume, boolean loop) {
        super(fileName, eVoiceGroup.MUSICS, volume, loop);
        mp = new MediaPlayer();
        Log.d("java","new MusicChannel " + fileName + " v=" + volume);
        try {
            // getFile returns a temp-folder path, or null when no pack holds the name; with null,
            // opening the stream throws and the catch leaves mp unprepared.
            if ( !fileName.startsWith("raw") ) {
                String fn = ExtractedFilesManager.getInstance().getFile( fileName );

            	Log.v("engine","Extracted file = " + fn);
            	
                FileInputStream fileInputStream = new FileInputStream( fn );
                mp.setDataSource( fileInputStream.getFD() );
                fileInputStream.close();
            } else {
                AssetFileDescriptor afd = EngineActivity.getAssetManager().openFd( fileName );
                mp.setDataSource( afd.getFileDescriptor() , afd.getStartOffset(), afd.getLength() );
                afd.close();
            }
            mp.setLooping(loop);

            mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
            int streamVolume = SoundManager.getAudioManager().getStreamVolume(AudioManager.STREAM_MUSIC);
            // For example, stream level 10 and volume 50 give gain 10*50/100 = 5.0; setVolume
            // reuses the same formula, so gain follows the stream level at the time of each call.
            float gain = (streamVolume * volume)/100;
            Log.v("java","streamVolume = " + streamVolume + " gain=" + gain);
            mp.setVolume(gain, gain);
            mp.prepare();
        }
        catch (Exception e) {
        	Log.e("java",e.getMessage());
        	e.printStackTrace();
        }
    }

    public void setVolume(float v) {
        super.setVolume(v);
        Log.d("java","setVolume " + v);
        
        int streamVolume = SoundManager.getAudioManager().getStreamVolume(AudioManager.STREAM_MUSIC);
        float gain = (streamVolume * v)/100;
        
        mp.setVolume(gain, gain);
    }

    @Override
    public void setPosition(int p) {
        super.setPosition(p);
        mp.seekTo(p);
    }

    public void pause() {
        super.pause();
        mp.pause();
    }

    public void play() {
        super.play();
        Log.d("java","play");
        mp.start();
    }

    public void free() {
        super.free();
        // mp is null after this, so free must be the last call made on the channel.
        mp.release();
        mp = null;
    }

    public boolean isPlaying() {
        return mp.isPlaying();
    }

    private MediaPlayer mp; // MUSIC
}
