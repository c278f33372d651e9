package com.sylevik.android.player;

import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.SampleSource;

/**
 * Audio renderer that plays its source at a fixed speed, for example 2.0f for twice as fast. A
 * new speed needs a new renderer. Each tick of work is reported to the WorkListener.
 */
public class VariableSpeedMediaCodecAudioTrackRenderer extends MediaCodecAudioTrackRenderer {
    private final float mSpeed;
    private final WorkListener mWorkListener;

    public VariableSpeedMediaCodecAudioTrackRenderer(SampleSource source, float speed, WorkListener workListener) {
        super(source);
        mSpeed = speed;
        mWorkListener = workListener;
    }

    @Override
    protected float getPlaybackSpeed() {
        return mSpeed;
    }

    @Override
    protected void doSomeWork(long positionUs, long elapsedRealtimeUs, boolean sourceIsReady) {
        super.doSomeWork(positionUs, elapsedRealtimeUs, sourceIsReady);
        mWorkListener.onTick(positionUs, elapsedRealtimeUs, sourceIsReady);
    }

    /**
     * Hears each tick of the renderer's work, on the main thread.
     */
    public interface WorkListener {
        void onTick(long positionUs, long elapsedRealtimeUs, boolean sourceIsReady);
    }
}
