package com.google.android.exoplayer.upstream;

/**
 * Stand-in for the version-1 engine's default buffer allocator, which no registry here serves.
 */
public final class DefaultAllocator implements Allocator {

    public DefaultAllocator(int individualAllocationSize) {
    }
}
