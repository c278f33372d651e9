package com.google.android.exoplayer;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Stand-in for the version-1 engine's player. prepare takes the length from the renderer's source
 * and is ready at once. While ready and playWhenReady, the position moves with
 * SystemClock.elapsedRealtime() times the renderer's speed, up to the length, where the state
 * becomes ended. The renderer works on a tick posted to the main looper every {@link #TICK_MS}
 * while playing. Any thread may call in; listeners hear each change on the main looper.
 */
final class ExoPlayerImpl implements ExoPlayer {
    private static final long TICK_MS = 50;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArraySet<Listener> mListeners = new CopyOnWriteArraySet<>();
    private MediaCodecAudioTrackRenderer mRenderer;
    private int mState = STATE_IDLE;
    private boolean mPlayWhenReady;
    private long mDurationMs = UNKNOWN_TIME;
    /**
     * The position at mBaseRealtimeMs. While playing the position counts on from there.
     */
    private long mPositionMs;
    private long mBaseRealtimeMs;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            doSomeWork();
        }
    };

    @Override
    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    @Override
    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    /**
     * A new prepare replaces the renderer and keeps the position as it is, unclamped by the
     * previous length, so a seek before it holds. Each prepare reports preparing, then ready.
     */
    @Override
    public synchronized void prepare(MediaCodecAudioTrackRenderer... renderers) {
        mDurationMs = UNKNOWN_TIME;
        rebase();
        mRenderer = renderers[0];
        mDurationMs = mRenderer.getDurationMs();
        setState(STATE_PREPARING);
        setState(STATE_READY);
    }

    @Override
    public synchronized void setPlayWhenReady(boolean playWhenReady) {
        rebase();
        if (mPlayWhenReady != playWhenReady) {
            mPlayWhenReady = playWhenReady;
            notifyStateChanged();
            schedule();
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onPlayWhenReadyCommitted();
                }
            }
        });
    }

    @Override
    public synchronized boolean getPlayWhenReady() {
        return mPlayWhenReady;
    }

    /**
     * Moves at once, without a buffering state. A seek back from the end makes it ready again.
     */
    @Override
    public synchronized void seekTo(long positionMs) {
        rebase();
        mPositionMs = positionMs;
        if (mState == STATE_ENDED) {
            setState(STATE_READY);
        }
        schedule();
    }

    @Override
    public synchronized void stop() {
        rebase();
        mRenderer = null;
        setState(STATE_IDLE);
    }

    @Override
    public synchronized long getCurrentPosition() {
        long positionMs = mPositionMs;
        if (isPlaying()) {
            positionMs += (long) ((SystemClock.elapsedRealtime() - mBaseRealtimeMs)
                    * mRenderer.getPlaybackSpeed());
        }
        return mDurationMs == UNKNOWN_TIME ? positionMs : Math.min(positionMs, mDurationMs);
    }

    @Override
    public synchronized long getDuration() {
        return mDurationMs;
    }

    private boolean isPlaying() {
        return mPlayWhenReady && mState == STATE_READY;
    }

    /**
     * Fixes the position at the current time, before anything that changes how it moves.
     */
    private void rebase() {
        mPositionMs = getCurrentPosition();
        mBaseRealtimeMs = SystemClock.elapsedRealtime();
    }

    private void setState(int state) {
        if (mState != state) {
            mState = state;
            notifyStateChanged();
        }
        schedule();
    }

    /**
     * Keeps at most one tick queued, and one only while playing.
     */
    private void schedule() {
        mHandler.removeCallbacks(mTick);
        if (isPlaying()) {
            mHandler.post(mTick);
        }
    }

    /**
     * The next tick is queued before the renderer runs, so a seek from its listener replaces it.
     */
    private synchronized void doSomeWork() {
        if (!isPlaying()) return;
        long positionMs = getCurrentPosition();
        if (positionMs == mDurationMs) {
            rebase();
            setState(STATE_ENDED);
            return;
        }
        mHandler.postDelayed(mTick, TICK_MS);
        mRenderer.doSomeWork(positionMs * 1000, SystemClock.elapsedRealtime() * 1000, true);
    }

    private void notifyStateChanged() {
        final boolean playWhenReady = mPlayWhenReady;
        final int state = mState;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onPlayerStateChanged(playWhenReady, state);
                }
            }
        });
    }
}
