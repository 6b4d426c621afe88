/*
 * Keeps downloaded issue content within a storage budget and moves it between internal and
 * external storage. startCleanup and startStorageTransfer claim the shared cleaningInProgress flag
 * and send a STORAGE_SCRUB service intent. handleCleanupIntent processes such an intent: it
 * computes how many bytes to free, deletes least-recently-used issues, migrates issues and
 * standalone articles when a transfer is flagged, then releases the flag and posts change events.
 * The static storageMargin and lastRecalcTime cache the gap between the soft cap and current cache
 * use; getStorageMargin refreshes it at most every 15 seconds, and deletions add to it in between.
 * Capacity helpers convert a percentage of total volume bytes into a byte limit and back.
 */
package com.syvalio.discovery.service.storage;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.StatFs;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;

import com.google.common.base.Preconditions;
import com.google.common.io.Files;
import com.syvalio.discovery.BaseActivity;
import com.syvalio.discovery.NIMIntent;
import com.syvalio.discovery.NimApplication;
import com.syvalio.discovery.NimEnv;
import com.syvalio.discovery.Property;
import com.syvalio.discovery.content.archive.ArchiveState;
import com.syvalio.discovery.content.model.PresentationClass;
import com.syvalio.discovery.content.storage.ArticleStorage;
import com.syvalio.discovery.content.storage.IssueStorage;
import com.syvalio.discovery.content.storage.Storage;
import com.syvalio.discovery.db.DbUtil;
import com.syvalio.discovery.db.EntitlementDatabase;
import com.syvalio.discovery.db.tables.ArchiveStateTable;
import com.syvalio.discovery.db.tables.ContentStatusTable;
import com.syvalio.discovery.db.tables.DownloadCommandTable;
import com.syvalio.discovery.db.tables.IssueTable;
import com.syvalio.discovery.db.tables.PageStateTable;
import com.syvalio.discovery.event.Events;
import com.syvalio.discovery.event.NotifyLibraryOfChangeEvent;
import com.syvalio.discovery.event.TransferStorageCompleteEvent;
import com.syvalio.discovery.model.ContentStatus;
import com.syvalio.discovery.model.Issue;
import com.syvalio.discovery.provider.IssueContract;
import com.syvalio.discovery.service.issue.IssuePreparationService;
import com.syvalio.discovery.utils.SessionVariables;
import com.syvalio.discovery.utils.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import timber.log.Timber;

public class StorageCleaningService {
    /**
     * Shared by startCleanup, startStorageTransfer and handleCleanupIntent. It is set when a run
     * is requested and cleared only in handleCleanupIntent's finally block, so any startCleanup
     * call made while it is true returns without starting anything.
     */
    private static AtomicBoolean cleaningInProgress = new AtomicBoolean(false);

    /**
     * 100 * 1024 * 1024 bytes. It is subtracted from every computed capacity and added back in
     * getPercentForBytes, so the two conversions invert each other apart from integer truncation.
     */
    private static final long storageMiddleOfPack = 100 * 1024 * 1024;
    /**
     * Extra bytes held back both from the margin and from the free-space deletion target. It is
     * read once, when the class loads.
     */
    private static final long safetyMargin = NimEnv.getStorageIssueBuffer();

    /**
     * Volatile atomic long of how much usable storage we can safely fill
     * until we reach the soft cap.
     */
    private static volatile AtomicLong storageMargin = new AtomicLong(0);
    /**
     * elapsedRealtime stamp of the last recalcMargin call. It starts at 0, so the first
     * getStorageMargin call recalculates once the device has been up more than 15000 ms.
     */
    private static volatile long lastRecalcTime;

    /**
     * Request a storage cleanup that frees the given amount of space.
     * Only one can be active at a time.
     *
     * @param amountToDelete How much more space needs to be made
     *                       available, in bytes
     */
    public static void startCleanup(long amountToDelete) {
        // getAndSet tests and claims the flag in one atomic step, so of two concurrent callers
        // only one proceeds. The flag then stays set until handleCleanupIntent finishes.
        if (cleaningInProgress.getAndSet(true)) {
            Timber.d("already cleaning");
            return;
        }

        Context context = NimApplication.getInstance();
        Intent intent = NIMIntent.STORAGE_SCRUB.createIntent(context);
        // handleCleanupIntent reads this back with a default of 0. A missing value therefore
        // produces a target driven only by the current margin and free space.
        intent.putExtra("FileSize", amountToDelete);

        // From Android O a background app must start a foreground service, so that path is taken
        // and the fact is carried in the setForeground extra.
        if (BaseActivity.isAppInBackground() &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.putExtra("setForeground", true);
            ContextCompat.startForegroundService(context, intent);
        } else {
            context.startService(intent);
        }
        Timber.d("Requested cleanup service.");
    }

    /**
     * Start the storage transfer in the background.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void startStorageTransfer() {
        // The flag is persisted before the service starts, so purgeOldPageStates can restart an
        // interrupted transfer and handleCleanupIntent knows to migrate. Unlike startCleanup, this
        // sets cleaningInProgress unconditionally and sends no FileSize.
        Property.TRANSFERRING_STORAGE.setBoolean(true);
        cleaningInProgress.set(true);

        Context context = NimApplication.getInstance();
        Intent intent = NIMIntent.STORAGE_SCRUB.createIntent(context);

        if (BaseActivity.isAppInBackground() &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.putExtra("setForeground", true);
            ContextCompat.startForegroundService(context, intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * Prune page state records that are older than 30 days.
     */
    public static void purgeOldPageStates() {
        // A flag that is still set here means a transfer never reached the finally block that
        // clears it, so the transfer is started again.
        final boolean transferringStorage = Property.TRANSFERRING_STORAGE.getBooleanDefault(NimApplication.getInstance());
        if (transferringStorage) {
            startStorageTransfer();
        }

        // 2592000000 ms is 30 * 24 * 60 * 60 * 1000. Rows whose saved timestamp lies further than
        // that before now are removed.
        EntitlementDatabase.getInstance().database.delete(
            "page_state",
            PageStateTable.Columns.scroll_position_saved_timestamp.name() + "<?",
            new String[]{Long
                    .toString((System.currentTimeMillis() - 2592000000L))});
    }

    public static boolean isTransferringStorage() {
        return Property.TRANSFERRING_STORAGE.getBooleanDefault(NimApplication.getInstance());
    }

    /**
     * Acts only on STORAGE_SCRUB, in a fixed order: compute the byte target, delete old issues to
     * meet it, then move content if a transfer is flagged and a storage directory exists. Whatever
     * happens, the finally block clears the flags and posts library-change and transfer-complete
     * events.
     */
    public static void handleCleanupIntent(Context context, Intent intent, NIMIntent action) {
        long amountToDelete = intent.getLongExtra("FileSize", 0);
        long cleanedSpace = 0;
        final boolean transferringStorage = Property.TRANSFERRING_STORAGE.getBooleanDefault(NimApplication.getInstance());
        final boolean targetExternal = Property.USE_EXTERNAL_STORAGE.getBooleanDefault(NimApplication.getInstance());
        // This runs before the action check, so the cached margin is refreshed through
        // recalcMargin even for other actions.
        amountToDelete = computeDeletionTarget(amountToDelete, targetExternal, transferringStorage);
        if (NIMIntent.STORAGE_SCRUB == action) {
            try {
                if (amountToDelete > 0) {
                    cleanedSpace = deleteOldIssues(context, amountToDelete);
                }
                // A null storage directory skips migration entirely, but downloads are still
                // restarted or reset further down.
                if (transferringStorage && Storage.getStorageDir() != null) {
                    // The queue is cleared before any copying starts. Downloads are restarted or
                    // reset only after the move, at the end of the try block.
                    IssuePreparationService.clearDownloadQueue();
                    // migrate existing storage to the new location
                    String from = Property.USE_EXTERNAL_STORAGE.getBooleanDefault(NimApplication.getInstance())
                            ? "" : Storage.getStorageDirName();
                    String to = Property.USE_EXTERNAL_STORAGE.getBooleanDefault(NimApplication.getInstance())
                            ? Storage.getStorageDirName() : "";

                    // issues
                    for (String issueId : EntitlementDatabase.getInstance().getIssueIdsByState(from)) {
                        // The issue whose id equals the session name, and the one currently being
                        // prepared, are skipped and stay at the old location.
                        if (!issueId.equals(SessionVariables.getInstance().sessionName) &&
                                !issueId.equals(IssuePreparationService.getCurrentIssueId())) {
                            // For each presentation class, the content and thumbnail directories
                            // are both copied before the product key changes, and the originals
                            // are deleted last. A copy that throws leaves the loop before anything
                            // of that item is removed.
                            for (PresentationClass pc : PresentationClass.values()) {
                                IssueStorage storageFrom = new IssueStorage(issueId, pc, from);
                                IssueStorage storageTo = new IssueStorage(issueId, pc, to);
                                copyDirectory(storageFrom.getContentDir(), storageTo.getContentDir());
                                copyDirectory(storageFrom.getThumbnailRoot(), storageTo.getThumbnailRoot());

                                Storage.getIssueStorage(issueId, pc, to).setProductKey(to);

                                deleteRecursively(storageFrom.getContentDir());
                                deleteRecursively(storageFrom.getThumbnailRoot());
                            }
                        }
                    }
                    // standalone articles
                    for (String articleId : EntitlementDatabase.getInstance().getStandaloneArticleIdsByState(from)) {
                        if (!articleId.equals(SessionVariables.getInstance().sessionName) &&
                                !articleId.equals(IssuePreparationService.getCurrentIssueId())) {
                            for (PresentationClass pc : PresentationClass.values()) {
                                ArticleStorage storageFrom = new ArticleStorage(articleId, pc, from);
                                ArticleStorage storageTo = new ArticleStorage(articleId, pc, to);
                                copyDirectory(storageFrom.getContentDir(), storageTo.getContentDir());

                                Storage.getArticleStorage(articleId, pc, to).setProductKey(to);
                            }
                            // reset storage location in db
                            EntitlementDatabase.getInstance().setStorageLocation(articleId, to);
                            for (PresentationClass pc : PresentationClass.values()) {
                                ArticleStorage orig = new ArticleStorage(articleId, pc, from);
                                deleteRecursively(orig.getContentDir());
                            }
                        }
                    }

                    // clean up all other unrecognized files in the storage root
                    try {
                        // Entries in the external files directory are deleted when their names
                        // match lowercase hyphenated 8-4-4-4-12 hex ids; the configured storage
                        // directory name is kept. A failure here is logged and does not stop the
                        // download restart below.
                        File storageDir = Storage.getExternalFilesDir();
                        if (storageDir != null) {
                            final Pattern aidPattern = Pattern.compile(
                                    "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");
                            for (File child : storageDir.listFiles()) {
                                String externalFilesDirName =
                                        Property.EXTERNAL_STORAGE_DIRECTORY.getDefaultString(NimApplication.getInstance());
                                if (!child.getName().equals(externalFilesDirName)) {
                                    if (aidPattern.matcher(child.getName()).matches()) {
                                        deleteRecursively(child);
                                    }
                                }
                            }
                        }
                    } catch (Exception ex) {
                        Timber.d(ex, "Error removing unrecognized files");
                    }
                }

                // If deletion could not free the whole target, downloads are reset instead of
                // resumed. With a target of 0, cleanedSpace 0 is not below it, so downloads
                // restart.
                if (cleanedSpace < amountToDelete) {
                    IssuePreparationService.resetDownloads();
                } else {
                    IssuePreparationService.startIssueDownloadService();
                }
            } catch (Exception ex) {
                Timber.d(ex, "Error transferring storage");
            } finally {
                // Only a run that began as a transfer clears the persisted flag.
                // cleaningInProgress is cleared on every path, so later startCleanup calls are
                // accepted again.
                if (transferringStorage) {
                    Property.TRANSFERRING_STORAGE.setBoolean(false);
                }
                cleaningInProgress.set(false);

                Events.postOnMainThread(new NotifyLibraryOfChangeEvent());
                Events.post(new TransferStorageCompleteEvent());
                Timber.e("Cleanup finished.  Cleaned [%9s]",
                    StringUtil.formatBytes(cleanedSpace));
            }
        }
    }

    /**
     * Walks issues whose state or stateEtv is not GONE and that are not being prepared, oldest
     * first by the later of last-opened and status-updated dates, with nulls treated as 0. Each is
     * deleted and its two downloaded sizes are added until the total reaches amountToDelete.
     * Example: a 300-byte target with issues of 200, 150 and 400 bytes deletes the first two and
     * stops at 350.
     */
    private static long deleteOldIssues(Context context, long amountToDelete) {
        long cleanedSpace = 0;
        if (amountToDelete > 0) {
            Cursor cursor = null;
            try {
                cursor =
                    context.getContentResolver().query(IssueContract.issuesUri,
                        new String[]{"_id",
                                IssueContract.Issue.downloadedSize,
                                IssueContract.Issue.downloadedSizeEtv,
                                ContentStatusTable.Columns.storage_location.name(),
                                DownloadCommandTable.Columns.dc_status.name()},
                        "(" +
                                IssueContract.Issue.state + "!='" + ContentStatus.State.GONE + "'" +
                                " OR " +
                                IssueContract.Issue.stateEtv + "!='" +
                                ContentStatus.State.GONE + "'" +
                            ") AND issue._id!='" +
                            IssuePreparationService.getCurrentIssueId() + "'", null,
                        " MAX(COALESCE(" + IssueContract.Issue.lastOpenedDate + ",0)," +
                                "COALESCE(content_status." +
                            ContentStatusTable.Columns.updated + ",0)) ASC");

                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        try {
                            // A row that throws is logged and skipped. The session issue is
                            // neither deleted nor counted.
                            String aid = String.valueOf(DbUtil.getLong(cursor, "_id"));
                            if (!aid.equals(SessionVariables.getInstance().sessionName)) {
                                String storageLoc = cursor.getString(cursor.getColumnIndex(
                                        ContentStatusTable.Columns.storage_location.name()));
                                long size = cursor.getLong(cursor.getColumnIndex(IssueContract.Issue.downloadedSize)) +
                                        cursor.getLong(cursor.getColumnIndex(IssueContract.Issue.downloadedSizeEtv));
                                Issue.delete(aid, storageLoc, true);
                                cleanedSpace += size;
                            }
                        } catch (Exception ex) {
                            Timber.e(ex, "Exception deleting data issue data");
                        }
                    } while (cursor.moveToNext() &&
                            cleanedSpace < amountToDelete);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        // Freed bytes are added to the cached margin, so callers see the gain before the next
        // recalculation.
        storageMargin.addAndGet(cleanedSpace);
        return cleanedSpace;
    }

    /**
     * Number of usable bytes on the device before you reach the soft cap.
     * If that number goes negative, we're above the soft cap.  These values
     * are only recomputed every 15 seconds.
     */
    public static long getStorageMargin() {
        // Only when more than 15000 ms have passed is the margin recomputed, with the same flag
        // passed as both current and target device. Otherwise the cached value is returned,
        // including any bytes deleteOldIssues has added to it.
        boolean recalculated = false;
        if (SystemClock.elapsedRealtime() - lastRecalcTime > 15000) {
            boolean targetExternal = Property.USE_EXTERNAL_STORAGE.getBooleanDefault(NimApplication.getInstance());
            // the current storage device we're using
            boolean currentExternal = targetExternal;
            recalcMargin(currentExternal, targetExternal);
            recalculated = true;
        }
        if (recalculated) {
            Timber.d("Storage margin recalculated: %s", StringUtil.formatBytes(storageMargin.get()));
        }
        return storageMargin.get();
    }

    /**
     * The soft cap is stored as a percentage. For example, 50 on a 64,000,000,000-byte volume
     * gives 32,000,000,000 - 104,857,600 = 31,895,142,400 bytes.
     */
    public static long getSoftCapCapacity() {
        return computeCapacity(Property.STORAGE_SOFT_CAP.getLongDefault(NimApplication.getInstance()),
            Property.USE_EXTERNAL_STORAGE.getBooleanDefault(NimApplication.getInstance()));
    }

    public static long getCapacityForPercent(long percent) {
        return computeCapacity(percent,
            Property.USE_EXTERNAL_STORAGE.getBooleanDefault(NimApplication.getInstance()));
    }

    /**
     * Gives the total size of the volume holding the storage directory, not the free space.
     * Returns 0 if resolving the path or StatFs throws.
     */
    public static long getTotalStorageBytes(boolean external) {
        long bytesAvailable = 0;

        try {
            StatFs stat = new StatFs(IssueStorage.getStorageDirectory(
                external).getAbsolutePath());

            // The cast makes the multiplication happen in long, so large volumes do not overflow
            // int.
            long sdAvailSize = (long) stat.getBlockCount() * stat.getBlockSize();
            bytesAvailable = sdAvailSize;
        } catch (Exception ex) {
            Timber.d(ex, "Error computing storage");
        }
        return bytesAvailable;
    }

    private static long computeCapacity(long percent, boolean external) {
        long softLimit = getTotalStorageBytes(external);
        // Multiplying before dividing keeps precision: dividing percent by 100 first would
        // truncate every value below 100 to 0. The result can be negative on small or unreadable
        // volumes.
        softLimit = softLimit * percent / 100;
        softLimit -= storageMiddleOfPack;

        return softLimit;
    }

    /**
     * Inverse of computeCapacity: adds the 100 MiB back, then scales to a truncated percent of
     * total bytes. For example, (31,895,142,400 + 104,857,600) * 100 / 64,000,000,000 = 50.
     */
    public static long getPercentForBytes(long bytes) {
        boolean targetExternal = Property.USE_EXTERNAL_STORAGE.getBooleanDefault(NimApplication.getInstance());
        long totalBytes = getTotalStorageBytes(targetExternal);

        bytes += storageMiddleOfPack;
        bytes *= 100;
        bytes /= totalBytes;
        return bytes;
    }

    /**
     * The margin is the soft-cap capacity of the target device minus the cache used on the current
     * device and the safety buffer. It overwrites the cached value and restamps lastRecalcTime,
     * which restarts the 15-second window.
     */
    private static long recalcMargin(boolean currentExternal, boolean targetExternal) {
        // Used bytes from transient cache purgeable areas
        long used = getUsedTransientCacheSpace(currentExternal);
        long softCap = computeCapacity(
            Property.STORAGE_SOFT_CAP.getLongDefault(NimApplication.getInstance()), targetExternal);
        long margin = softCap -
                (used + safetyMargin);
        storageMargin.getAndSet(margin);
        lastRecalcTime = SystemClock.elapsedRealtime();

        return storageMargin.get();
    }

    /**
     * Sums the exploded sizes of READY archives for issues whose content status holds the given
     * location key: the external directory name for external, the empty key for internal. Query
     * errors are logged and give 0.
     */
    public static long getUsedTransientCacheSpace(boolean currentExternal) {
        String querySql =
            "SELECT SUM(" + ArchiveStateTable.Columns.exploded_size + ") FROM issue" +
                " JOIN archive_state" +
                " ON issue." + IssueTable.Columns._id +
                "=archive_state." + ArchiveStateTable.Columns.container_id +
                " JOIN content_status" +
                " ON issue." + IssueTable.Columns._id +
                "=content_status." +
                ContentStatusTable.Columns.container_id +
                " WHERE archive_state." +
                ArchiveStateTable.Columns.state + "=? AND " +
                ContentStatusTable.Columns.storage_location + "=?";
        String prodKey = currentExternal ? Property.EXTERNAL_STORAGE_DIRECTORY.getDefaultString(NimApplication.getInstance()) : "";
        String[] queryArgs = new String[]{
                Long.toString(ArchiveState.READY.value), prodKey};

        long totalUsed = 0;
        Cursor cursor = null;
        try {
            cursor =
                EntitlementDatabase.getInstance().database
                    .rawQuery(querySql, queryArgs);
            if (cursor.moveToFirst()) {
                totalUsed = cursor.getLong(0);
            }

        } catch (Exception ex) {
            Timber.d(ex,
                "Error querying for total used transient cache space");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return totalUsed;
    }

    public static long computeDeletionTarget(
            long amountToDelete, boolean targetExternal, boolean transferring) {
        long deletionTarget = 0;
        // During a transfer the content still sits on the opposite device, so current and target
        // differ. Otherwise they match.
        boolean currentExternal = transferring != targetExternal;

        try {
            long margin = recalcMargin(currentExternal, targetExternal);

            // bytes available on new target storage device
            long freeSpace = IssueStorage.getStorageDirectory(
                targetExternal).getUsableSpace();
            final long storageHardStop = NimEnv.getStorageHardStop();
            // Two shortfalls are compared: the request minus the soft-cap margin, and the request
            // beyond the target device's free space once the hard stop and safety buffer are
            // reserved. Example: a 50 MB request against a 20 MB margin gives 30 MB; with 100 MB
            // free, a 40 MB hard stop and a 30 MB buffer, 50 + 40 - 100 + 30 gives 20 MB. The
            // larger value, 30 MB, becomes the target.
            long adjustedMargin = amountToDelete - margin;
            long adjustedFreeSpace = amountToDelete + storageHardStop - freeSpace + safetyMargin;
            if (transferring) {
                // While transferring, the cache still on the source device must also fit on the
                // target, so its size is added to the shortfall.
                adjustedFreeSpace += getUsedTransientCacheSpace(!targetExternal);
            }

            deletionTarget = Math.max(adjustedMargin, adjustedFreeSpace);

            // A negative shortfall means nothing has to go, so it is clamped to 0. An exception
            // also leaves the target at 0, which skips deletion.
            if (deletionTarget <= 0) {
                deletionTarget = 0;
            }

            Timber.d("Storage margin is [%8s].  Free space is [%8s].  Setting deletion target at [%8s].",
                    StringUtil.formatBytes(margin), StringUtil.formatBytes(freeSpace), StringUtil.formatBytes(deletionTarget));
        } catch (Exception ex) {
            Timber.e(ex, "Error computing deletion target");
        }

        return deletionTarget;
    }

    public static long getUsableSpace() {
        return IssueStorage.getStorageDirectory(Property.USE_EXTERNAL_STORAGE.getBooleanDefault(NimApplication.getInstance())).getUsableSpace();
    }

    public static long getUsableSpaceFor(boolean external) {
        return IssueStorage.getStorageDirectory(external).getUsableSpace();
    }

    /**
     * Ensures the entitlement database ends up as entitlement.db in the internal database
     * directory. When external storage is chosen, a copy under databases in the external files
     * directory is copied in and then deleted. Separately, a database named after the storage
     * directory is renamed into place. Each move runs only while the internal file is absent, so
     * an existing internal database is never overwritten.
     */
    public static void migrateEntitlementDatabase(Context context) {
        boolean targetExternal = Property.USE_EXTERNAL_STORAGE.getBooleanDefault(context);

        File internal = NimApplication.getInstance().getDatabasePath("entitlement.db");
        if (targetExternal) {
            try {
                // try to migrate from external storage to internal database dir
                if (Storage.getExternalFilesDir() != null) {
                    File extdb = new File(Storage.getExternalFilesDir(), "databases" +
                        File.separator + "entitlement.db");
                    if (extdb.exists() && !internal.exists()) {
                        Files.copy(extdb, internal);
                        context.deleteDatabase(extdb.getAbsolutePath());
                    }
                }
            } catch (IOException e) {
                Timber.d(e);
            }
        }
        // try to migrate anywhere to internal database dir
        File db = NimApplication.getInstance().getDatabasePath(Storage.getStorageDirName() + ".db");
        if (db.exists() && !internal.exists()) {
            db.renameTo(internal);
        }
    }

    /**
     * Copy contents of fromDir to toDir. Create toDir if it doesn't exist.
     */
    private static void copyDirectory(final File fromDir, final File toDir) throws IOException {
        Preconditions.checkNotNull(fromDir);
        // Pre-order visits each directory before its children, so mkdirs runs before any file
        // inside that directory is copied.
        for (File node : Files.fileTraverser().depthFirstPreOrder(fromDir)) {
            if (node.isFile()) {
                Files.copy(node, new File(toDir, relativePath(fromDir, node)));
            } else {
                new File(toDir, relativePath(fromDir, node)).mkdirs();
            }
        }
    }

    /**
     * Delete the given file or directory and everything below it.
     */
    private static void deleteRecursively(final File dir) {
        Preconditions.checkNotNull(dir);
        // Post-order visits children before their parent, so each directory is already emptied
        // before its own delete runs. Failed deletes are ignored.
        for (File each : Files.fileTraverser().depthFirstPostOrder(dir)) {
            each.delete();
        }
    }

    /**
     * Strips the fromDir prefix and leaves the leading separator. For example, /a/b and
     * /a/b/c/d.txt give /c/d.txt, which new File(toDir, ...) places under toDir.
     */
    private static String relativePath(File fromDir, File node) {
        return node.getAbsolutePath().substring(
                fromDir.getAbsolutePath().length(), 
                node.getAbsolutePath().length());
    }
}
