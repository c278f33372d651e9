package com.google.android.exoplayer.upstream;

/**
 * Stand-in for the version-1 engine's data source, which no registry here serves. The stand-in
 * engine reads no data through it.
 */
public interface DataSource {
}
