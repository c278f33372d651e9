package com.sylevik.android.application;

import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.upstream.Allocator;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;

/**
 * Holds one ExoPlayer and a shared allocator and data source for the whole process.
 */
public class ExoPlayerSingleton {

    /**
     * The minimum duration of media that the player will attempt to ensure is buffered at all
     * times, in milliseconds.
     */
    private static final int minBufferMs = 1000;

    /**
     * The minimum duration of media that the player will attempt to ensure is buffered before
     * it will auto buffer again, in milliseconds.
     */
    private static final int minRebufferMs = 3000;

    /**
     * The number of video and audio renderer instances to create.
     */
    private static final int RENDERER_COUNT = 1;

    private static ExoPlayerSingleton sInstance = null;

    private ExoPlayer mExoplayer = null;

    /**
     * Each allocation segment is 64 * 1024 = 65,536 bytes.
     */
    private static final int BUFFER_SEGMENT_SIZE = 64 * 1024;
    private static final int BUFFER_SEGMENT_COUNT = 60;
    Allocator mAllocator = new DefaultAllocator(BUFFER_SEGMENT_SIZE);
    /**
     * Field initializers run before the constructor body, so the application context must already
     * be set when getInstance is first called.
     */
    DataSource mDatasource = new DefaultUriDataSource(AycApplication.getAppContext(), null, "userAgent");

    private ExoPlayerSingleton() {
        // Creates one renderer, with a buffering target of 1000 ms and a rebuffer threshold of
        // 3000 ms.
        mExoplayer = ExoPlayer.Factory.newInstance(RENDERER_COUNT, minBufferMs, minRebufferMs);
    }

    public static ExoPlayerSingleton getInstance() {
        if (sInstance == null) {
            sInstance = new ExoPlayerSingleton();
        }
        return sInstance;
    }

    public ExoPlayer getExoplayer() {
        return mExoplayer;
    }

    public DefaultAllocator getDefaultAllocator() {
        // The cast holds only while mAllocator is still the DefaultAllocator assigned above. The
        // field is package-visible and not final.
        return (DefaultAllocator) mAllocator;
    }

    public DataSource getDatasource() {
        return mDatasource;
    }
}
