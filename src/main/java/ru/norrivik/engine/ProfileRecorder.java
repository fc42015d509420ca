package ru.norrivik.engine;

import android.os.SystemClock;

/**
 * Times the parts of a frame in slots (CanvasSurfaceView's thread uses 0 draw, 1 lock/page flip,
 * 2 events, 3 frame) and gives each slot's average time per frame.
 */
public class ProfileRecorder {
    public static final ProfileRecorder sSingleton = new ProfileRecorder();

    private static final int SLOT_COUNT = 4;

    private final long[] mStartTime = new long[SLOT_COUNT];
    private final long[] mTotalTime = new long[SLOT_COUNT];
    private int mFrameCount;

    /**
     * Notes the time at which the slot's part starts.
     */
    public void start(int slot) {
        mStartTime[slot] = SystemClock.uptimeMillis();
    }

    /**
     * Adds the time since the slot's start to the slot.
     */
    public void stop(int slot) {
        mTotalTime[slot] += SystemClock.uptimeMillis() - mStartTime[slot];
    }

    public void endFrame() {
        mFrameCount++;
    }

    /**
     * The slot's time per frame, in milliseconds, since the last resetAll. 0 before any frame.
     */
    public float getAverageTime(int slot) {
        return mFrameCount == 0 ? 0 : ((float) mTotalTime[slot]) / mFrameCount;
    }

    public void resetAll() {
        for (int i = 0; i < SLOT_COUNT; i++) {
            mTotalTime[i] = 0;
        }
        mFrameCount = 0;
    }
}
