package com.google.android.exoplayer.upstream;

/**
 * Stand-in for the version-1 engine's buffer allocator, which no registry here serves. The
 * stand-in engine buffers nothing.
 */
public interface Allocator {
}
