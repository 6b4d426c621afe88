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

    public ArticleStorage(String str, PresentationClass presentationClass, String str2) {
        super(str, presentationClass, str2);
    }

    /**
     * The default class uses "content_<key>". Any other class nests it under that class's string
     * form, e.g. "<class>/content_<key>".
     */
    @Override
    final String getSubdirName() {
        String str;
        if (PresentationClass.DFT == this.presentationClass) {
            str = "content_" + this.key;
        } else {
            str = this.presentationClass + "/content_" + this.key;
        }
        return str;
    }

    /**
     * Falls back to the private "collections" dir when there is no product key or no storage dir.
     * Otherwise it uses "collections" under the storage dir.
     */
    @Override
    public final File getContentDir() {
        File file;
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
    public final void trimToSize(long j) throws StorageException {
        try {
            // Keeps the StorageException catch reachable; checkStorageSpace declares no exception
            if (false) {
                throw (StorageException) null;
            }
            checkStorageSpace(j, ArticleStorageCleaningService.getStorageMargin(), StorageCleaningService.getUsableSpace2(), NimEnv.getStorageHardStop());
        } catch (StorageException e) {
            StandaloneArticle.delete(this.key, this.productKey);
            throw e;
        }
    }

    /**
     * Requests cleanup when the size exceeds the margin or would leave less than the hard stop
     * free, and it never throws. Example: 500 usable minus 450 requested leaves 50, which is below
     * a hard stop of 100.
     */
    public static void checkStorageSpace(long j, long j2, long j3, long j4) {
        boolean z;
        boolean z2;
        if (j > j2) {
            z = true;
        } else {
            z = false;
        }
        if (j3 - j < j4) {
            z2 = true;
        } else {
            z2 = false;
        }
        if (z || z2) {
            // Cleanup is always asked for at least 1.
            if (j <= 0) {
                j = 1;
            }
            ArticleStorageCleaningService.requestCleanup(j);
            if (z2) {
                long elapsedRealtime = SystemClock.elapsedRealtime();
                // mediaFilter is read from static code, so it is shared by all storages, and the
                // full event posts at most once per 30 s.
                if (elapsedRealtime - mediaFilter > 30000) {
                    mediaFilter = elapsedRealtime;
                    Events.postOnMainThread(new StorageFullEvent());
                }
            }
        }
    }

    /**
     * Articles have no thumbnail root, so callers must accept null.
     */
    @Override
    public final File getThumbnailRoot() {
        return null;
    }
}
