/*
 * Holds the playback settings of one sound channel: its volume, its loop flag and its voice group.
 * These values are set in the constructor and read or changed through the accessors.
 */
package ru.norrivik.engine;

public class Channel {
    private float mVolume;
    private boolean mLoop;

    private eVoiceGroup mVoiceType;

    public static enum eVoiceGroup {
        SOUNDS, MUSICS
    }

    public Channel(String filename, eVoiceGroup voiceType, float volume, boolean loop) {
        setVoiceType(voiceType);
        mVolume = volume;
        mLoop = loop;
    }

    public void free() {

    }

    /**
     * The value is stored as given, with no range check.
     */
    public void setVolume(float volume) {
        mVolume = volume;
    }

    public float getVolume() {
        return mVolume;
    }

    public void setVoiceType(eVoiceGroup voiceType) {
        mVoiceType = voiceType;
    }

    public eVoiceGroup getVoiceType() {
        return mVoiceType;
    }



    public void setPosition(int ms) {

    }

    public void pause() {

    }

    public void play() {

    }

    public boolean isPlaying() {
        return false;
    }

    public boolean isLoop() {
        return mLoop;
    }

}
