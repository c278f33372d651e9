package com.google.android.exoplayer;

/**
 * Stand-in for the version-1 engine's source of media samples, which no registry here serves. It
 * reads no samples; it only tells the engine the length of its media.
 */
public interface SampleSource {

    /**
     * @return the length in ms, or {@link ExoPlayer#UNKNOWN_TIME}
     */
    long getDurationMs();
}
