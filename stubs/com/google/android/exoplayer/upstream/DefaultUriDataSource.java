package com.google.android.exoplayer.upstream;

import android.content.Context;

/**
 * Stand-in for the version-1 engine's data source for any Uri, which no registry here serves.
 */
public final class DefaultUriDataSource implements DataSource {

    public DefaultUriDataSource(Context context, TransferListener listener, String userAgent) {
    }
}
