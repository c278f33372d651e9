package com.google.android.exoplayer.upstream;

/**
 * Stand-in for the version-1 engine's listener to data transfers, which no registry here serves.
 */
public interface TransferListener {
}
