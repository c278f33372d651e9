package com.google.android.exoplayer.extractor;

import android.net.Uri;

import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.upstream.Allocator;
import com.google.android.exoplayer.upstream.DataSource;

import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Stand-in for the version-1 engine's source of samples read from a file, which no registry here
 * serves. It learns the length of a local file where the JDK can read it (WAV); for any other
 * file the length is unknown.
 */
public final class ExtractorSampleSource implements SampleSource {
    private final Uri mUri;

    public ExtractorSampleSource(Uri uri, DataSource dataSource, Allocator allocator,
                                 int requestedBufferSize) {
        mUri = uri;
    }

    @Override
    public long getDurationMs() {
        try {
            AudioFileFormat format = AudioSystem.getAudioFileFormat(new File(mUri.getPath()));
            return (long) (format.getFrameLength() * 1000d / format.getFormat().getFrameRate());
        } catch (UnsupportedAudioFileException | IOException e) {
            return ExoPlayer.UNKNOWN_TIME;
        }
    }
}
