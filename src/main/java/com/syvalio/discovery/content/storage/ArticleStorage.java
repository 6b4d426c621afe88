/*
 * Stores a standalone article. Content goes under a "collections" directory: on the product
 * storage directory when there is a product key and getStorageDir returns non-null, otherwise in
 * an app-private directory. The article's JSON file is named from its key and resolved through
 * resolvePath. checkStorageSpace requests cleanup when a download is too large and posts a
 * storage-full event, throttled through the shared mediaFilter timestamp.
 */
package com.syvalio.discovery.content.storage;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.syvalio.discovery.NimApplication;
import com.syvalio.discovery.NimEnv;
import com.syvalio.discovery.content.exception.StorageException;
import com.syvalio.discovery.content.model.PresentationClass;
import com.syvalio.discovery.event.Events;
import com.syvalio.discovery.model.StandaloneArticle;
import com.syvalio.discovery.service.storage.ArticleStorageCleaningService;
import com.syvalio.discovery.service.storage.StorageCleaningService;

import java.io.File;

public class ArticleStorage extends Storage {

    public ArticleStorage(String key, PresentationClass presentationClass, String productKey) {
        super(key, presentationClass, productKey);
    }

    @Override
    final String getSubdirName() {
        String name;
        // Example: key "42" gives "content_42" for DFT. For any other class it gives that class's
        // string form plus "/content_42", so each non-default class gets its own subfolder.
        if (PresentationClass.DFT == this.presentationClass) {
            name = "content_" + this.key;
        } else {
            name = this.presentationClass + "/content_" + this.key;
        }
        return name;
    }

    @Override
    public final File getContentDir() {
        File file;
        // Without a product key or a storage directory, the app-private "collections" dir is used;
        // otherwise "collections" is nested under the storage dir. Both paths end in the same
        // subdir name.
        if (TextUtils.isEmpty(this.productKey)) {
            file = new File(NimApplication.getInstance().getDir("collections", Context.MODE_PRIVATE), getSubdirName());
        } else {
            File storageDir = getStorageDir();
            if (storageDir == null) {
                file = new File(NimApplication.getInstance().getDir("collections", Context.MODE_PRIVATE), getSubdirName());
            } else {
                file = new File(storageDir, "collections" + File.separator + getSubdirName());
            }
        }
        return file;
    }

    @Override
    public final File getTempDir() {
        StringBuilder sb2 = new StringBuilder();
        sb2.append(this.key);
        sb2.append(".json");
        return new File(resolvePath(sb2.toString()));
    }

    @Override
    public final void trimToSize(long size) throws StorageException {
        try {
            // Keeps the StorageException catch reachable; checkStorageSpace declares no exception
            if (false) {
                throw (StorageException) null;
            }
            checkStorageSpace(size, ArticleStorageCleaningService.getStorageMargin(), StorageCleaningService.getUsableSpace(), NimEnv.getStorageHardStop());
        } catch (StorageException e) {
            StandaloneArticle.delete(this.key, this.productKey);
            throw e;
        }
    }

    public static void checkStorageSpace(long size, long margin, long usableSpace, long hardStop) {
        // Cleanup is needed when the download alone exceeds the margin or would leave less than
        // hardStop free. Example: usableSpace 500, size 450, hardStop 100 leaves 50 < 100, so
        // leavesTooLittle is true.
        boolean exceedsMargin = size > margin;
        boolean leavesTooLittle = usableSpace - size < hardStop;
        if (exceedsMargin || leavesTooLittle) {
            // A size of zero or less is raised to 1, so the cleanup request always asks for some
            // space.
            if (size <= 0) {
                size = 1;
            }
            ArticleStorageCleaningService.requestCleanup(size);
            if (leavesTooLittle) {
                long elapsedRealtime = SystemClock.elapsedRealtime();
                // mediaFilter limits the storage-full event to once per 30000 ms of
                // elapsedRealtime, a clock that keeps counting through deep sleep.
                if (elapsedRealtime - mediaFilter > 30000) {
                    mediaFilter = elapsedRealtime;
                    Events.postOnMainThread(new StorageFullEvent());
                }
            }
        }
    }

    @Override
    public final File getThumbnailRoot() {
        return null;
    }
}
