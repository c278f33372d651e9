package com.google.android.exoplayer;

/**
 * Stand-in for the version-1 playback engine's player interface, which no registry here serves.
 * It holds only what the app calls. {@link ExoPlayerImpl} decodes nothing and plays no sound.
 */
public interface ExoPlayer {

    int STATE_IDLE = 1;
    int STATE_PREPARING = 2;
    int STATE_READY = 4;
    int STATE_ENDED = 5;

    /**
     * Returned by {@link #getDuration()} when the length of the media is not known.
     */
    long UNKNOWN_TIME = -1;

    final class Factory {
        public static ExoPlayer newInstance(int rendererCount, int minBufferMs, int minRebufferMs) {
            return new ExoPlayerImpl();
        }
    }

    /**
     * Called on the main looper.
     */
    interface Listener {
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onPlayWhenReadyCommitted();

        void onPlayerError(ExoPlaybackException error);
    }

    void addListener(Listener listener);

    void removeListener(Listener listener);

    void prepare(MediaCodecAudioTrackRenderer... renderers);

    void setPlayWhenReady(boolean playWhenReady);

    boolean getPlayWhenReady();

    void seekTo(long positionMs);

    void stop();

    long getCurrentPosition();

    long getDuration();
}
