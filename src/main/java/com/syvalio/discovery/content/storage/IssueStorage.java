/*
 * Stores an issue. Content lives in "content_<key>" and thumbnails in "thumbnails/<key>": under
 * the product storage directory when a product key is set and that directory is non-null,
 * otherwise in app-private directories. The issue JSON sits in the app database directory.
 * trimToSize checks a download against the cleaning service's margin, the usable space on the
 * storage that USE_EXTERNAL_STORAGE selects, and the hard stop. That check may start cleanup, post
 * a throttled storage-full event, or throw StorageException.
 */
package com.syvalio.discovery.content.storage;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.syvalio.discovery.NimApplication;
import com.syvalio.discovery.NimEnv;
import com.syvalio.discovery.Property;
import com.syvalio.discovery.content.exception.StorageException;
import com.syvalio.discovery.content.model.PresentationClass;
import com.syvalio.discovery.event.Events;
import com.syvalio.discovery.service.storage.StorageCleaningService;
import com.syvalio.discovery.utils.StringUtil;

import java.io.File;

import timber.log.Timber;

public final class IssueStorage extends Storage {
    public IssueStorage(String key, PresentationClass presentationClass, String productKey) {
        super(key, presentationClass, productKey);
    }

    @Override
    public final void trimToSize(long size) throws StorageException {
        checkStorageSpace(size, StorageCleaningService.getStorageMargin(),
                StorageCleaningService.getUsableSpaceFor(Property.USE_EXTERNAL_STORAGE.getBooleanDefault(NimApplication.getInstance())),
                NimEnv.getStorageHardStop());
    }

    @Override
    final String getSubdirName() {
        return "content_" + this.key;
    }

    @Override
    public final File getContentDir() {
        File file;
        if (TextUtils.isEmpty(this.productKey)) {
            file = NimApplication.getInstance().getDir(getSubdirName(), Context.MODE_PRIVATE);
        } else {
            File storageDir = getStorageDir();
            if (storageDir == null) {
                file = NimApplication.getInstance().getDir(getSubdirName(), Context.MODE_PRIVATE);
            } else {
                file = new File(storageDir, getSubdirName());
            }
        }
        return file;
    }

    @Override
    public final File getThumbnailRoot() {
        File file;
        if (TextUtils.isEmpty(this.productKey)) {
            file = new File(NimApplication.getInstance().getDir("thumbnails", Context.MODE_PRIVATE), this.key);
        } else {
            File storageDir = getStorageDir();
            if (storageDir == null) {
                file = new File(NimApplication.getInstance().getDir("thumbnails", Context.MODE_PRIVATE), this.key);
            } else {
                file = new File(storageDir, "thumbnails" + File.separator + this.key);
            }
        }
        return file;
    }

    @Override
    public final File getTempDir() {
        return getIssueDatabaseFile(this.key, this.presentationClass);
    }

    static void checkStorageSpace(long size, long margin, long usableSpace, long hardStop) throws StorageException {
        File dir;
        Context context = NimApplication.getInstance();
        if (Property.USE_EXTERNAL_STORAGE.getBooleanDefault(context)) {
            dir = Storage.getStorageDir();
        } else {
            dir = null;
        }
        if (dir == null) {
            dir = context.getFilesDir();
        }
        // If the chosen directory does not exist, the whole check is skipped: no cleanup, no event
        // and no exception.
        if (dir.exists()) {
            boolean leavesTooLittle = true;
            boolean exceedsMargin = size > margin;
            // leavesTooLittle starts true and is cleared only when at least hardStop bytes would
            // remain. Example: usableSpace 1000, size 700, hardStop 200 leaves 300, so it becomes
            // false.
            if (usableSpace - size >= hardStop) {
                leavesTooLittle = false;
            }
            if (exceedsMargin || leavesTooLittle) {
                Timber.d("File size [%8s] exceeds available storage!!!", StringUtil.formatBytes(size));
                if (leavesTooLittle) {
                    long elapsedRealtime = SystemClock.elapsedRealtime();
                    if (elapsedRealtime - mediaFilter > 30000) {
                        mediaFilter = elapsedRealtime;
                        Events.postOnMainThread(new StorageFullEvent());
                    }
                }
                // Cleanup starts before the throw decision, so it runs even when the download is
                // then refused. A size of zero or less is sent as 1.
                StorageCleaningService.startCleanup(size <= 0 ? 1 : size);
                // Throws when soft-cap capacity minus (margin + issue buffer), plus the space left
                // after the download, is below twice hardStop. Example: capacity 1000, margin 300,
                // buffer 100, usable 500, size 400, hardStop 200 gives 600 + 100 = 700. That is
                // not below 400, so there is no throw.
                if (StorageCleaningService.getSoftCapCapacity() - (margin + NimEnv.getStorageIssueBuffer()) + (usableSpace - size) < hardStop * 2) {
                    throw new StorageException("Requested download is bigger than available storage!");
                }
            }
        }
    }

    public static File getStorageDirectory(boolean external) {
        File file = null;
        // External storage is used only when requested and available, and mkdirs creates it if
        // needed. A null result falls back to the internal files dir.
        if (external) {
            file = Storage.getExternalFilesDir();
            if (file != null) {
                file.mkdirs();
            }
        }
        if (file == null) {
            return NimApplication.getInstance().getFilesDir();
        }
        return file;
    }

    public static File getIssueDatabaseFile(String key, PresentationClass presentationClass) {
        String format;
        // Example: key "7" with DFT gives issue_7.json; with a class named N it gives
        // issue_N_7.json. Either name is resolved through getDatabasePath.
        if (presentationClass == PresentationClass.DFT) {
            format = "issue_%s.json";
        } else {
            StringBuilder sb2 = new StringBuilder();
            sb2.append("issue_");
            sb2.append(presentationClass.name());
            sb2.append("_%s.json");
            format = sb2.toString();
        }
        return NimApplication.getInstance().getDatabasePath(String.format(format, key));
    }
}
