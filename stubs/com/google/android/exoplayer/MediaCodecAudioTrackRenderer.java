package com.google.android.exoplayer;

/**
 * Stand-in for the version-1 engine's audio renderer, which no registry here serves. It decodes
 * nothing and plays no sound: the engine asks it for the length of its source and its speed, and
 * calls {@link #doSomeWork} on each tick while playing.
 */
public class MediaCodecAudioTrackRenderer {
    private final SampleSource mSource;

    public MediaCodecAudioTrackRenderer(SampleSource source) {
        mSource = source;
    }

    protected void doSomeWork(long positionUs, long elapsedRealtimeUs, boolean sourceIsReady) {
    }

    /**
     * Media time per unit of real time; the engine moves the position by this.
     */
    protected float getPlaybackSpeed() {
        return 1f;
    }

    long getDurationMs() {
        return mSource.getDurationMs();
    }
}
