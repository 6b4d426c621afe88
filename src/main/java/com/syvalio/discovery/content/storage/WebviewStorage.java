/*
 * Storage for the app-private "webview" directory, which Context.getDir creates when it is
 * missing. It has no key, presentation class, thumbnail, temp or subdirectory, and trimToSize does
 * nothing. Because its thumbnail root is null, clearThumbnails throws on it.
 */
package com.syvalio.discovery.content.storage;

import android.content.Context;

import com.syvalio.discovery.NimApplication;

import java.io.File;

public class WebviewStorage extends Storage
{
    public WebviewStorage()
    {
        super("", null, null);
    }

    @Override
    public final File getContentDir() {
        return NimApplication.getInstance().getDir("webview", Context.MODE_PRIVATE);
    }

    @Override
    public final File getThumbnailRoot() {
        return null;
    }

    @Override
    public final File getTempDir() {
        return null;
    }

    @Override
    final String getSubdirName() {
        return null;
    }

    @Override
    public final void trimToSize(long protectedCutOffTime) {
        // Noop: no storage limits for WebviewStorage
    }
}
