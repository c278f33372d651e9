package com.google.android.exoplayer;

/**
 * Stand-in for the version-1 engine's playback error, which no registry here serves. The
 * stand-in engine never raises it.
 */
public final class ExoPlaybackException extends Exception {
}
