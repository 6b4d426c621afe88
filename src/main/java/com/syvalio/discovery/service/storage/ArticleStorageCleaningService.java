/*
 * Keeps standalone articles within a fixed on-device budget and frees space when asked.
 * requestCleanup starts the scrub service at most once while the shared cleanupRunning flag is
 * set. freeArticleSpace deletes articles, least recently used first, until the requested byte
 * count is reached. The margin methods subtract the summed exploded size of ready article archives
 * from an 85 MB budget and cache the result in storageMargin for ten seconds. hasSpaceFor reads
 * that cached field directly, so it sees whatever the last recalculation stored, or 0 before the
 * first one.
 */
package com.syvalio.discovery.service.storage;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;

import com.syvalio.discovery.BaseActivity;
import com.syvalio.discovery.NIMIntent;
import com.syvalio.discovery.NimApplication;
import com.syvalio.discovery.NimEnv;
import com.syvalio.discovery.content.archive.ArchiveState;
import com.syvalio.discovery.content.exception.StorageException;
import com.syvalio.discovery.db.EntitlementDatabase;
import com.syvalio.discovery.db.tables.ArchiveStateTable;
import com.syvalio.discovery.db.tables.ContentStatusTable;
import com.syvalio.discovery.db.tables.DownloadCommandTable;
import com.syvalio.discovery.db.tables.IssueTable;
import com.syvalio.discovery.db.tables.StandaloneArticleTable;
import com.syvalio.discovery.db.tables.TitleTable;
import com.syvalio.discovery.model.ContentStatus;
import com.syvalio.discovery.model.StandaloneArticle;
import com.syvalio.discovery.service.issue.DownloadCommand;
import com.syvalio.discovery.utils.SessionVariables;
import com.syvalio.discovery.utils.StringUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import timber.log.Timber;

public class ArticleStorageCleaningService {
    /**
     * Set atomically when a cleanup is requested; while it stays true, further requests are only
     * logged and dropped.
     */
    public static AtomicBoolean cleanupRunning = new AtomicBoolean(false);


    public static void requestCleanup(long fileSize) {
        // getAndSet returns the previous value, so checking and claiming the flag is one atomic
        // step and two concurrent callers cannot both start the service.
        if (ArticleStorageCleaningService.cleanupRunning.getAndSet(true)) {
            Timber.d("already cleaning");
        } else {
            Context context = NimApplication.getInstance();
            Intent scrubServiceIntent = NIMIntent.ARTICLE_STORAGE_SCRUB.createIntent(context);
            scrubServiceIntent.putExtra("FileSize", fileSize);
            // On API 26 and later a backgrounded app must start the service as a foreground
            // service; the extra is passed so the service can tell it was started this way.
            if (BaseActivity.isAppInBackground() && Build.VERSION.SDK_INT >= 26) {
                scrubServiceIntent.putExtra("setForeground", true);
                ContextCompat.startForegroundService(context, scrubServiceIntent);
            } else {
                context.startService(scrubServiceIntent);
            }

            Timber.d("Requested cleanup service.");
        }
    }

    public static long freeArticleSpace(long neededSpace) {
        long totalFreedSpace = 0L;
        // A need of zero or less returns 0 without querying the database.
        if (neededSpace > 0L) {
            List<StandaloneArticle> articleList = queryDeletableArticles();
            Iterator<StandaloneArticle> articleIterator = articleList.iterator();

            // Each pass deletes at most one article, stopping once the freed total reaches the
            // need or the list runs out. For example, a need of 5 MB with articles of 3 MB and 4
            // MB stops after both, returning 7 MB.
            do {
                if (!articleIterator.hasNext()) {
                    return totalFreedSpace;
                }

                StandaloneArticle article = articleIterator.next();
                // The article belonging to the current session is never removed
                if (!article.getContainerId().equals(SessionVariables.getInstance().sessionName)) {
                    // The size is read before the delete call so the freed amount comes from the
                    // status as loaded.
                    long downloadSize = article.getContentStatus().getTotalDownloadedSize();

                    StandaloneArticle.delete(article.riUuid, article.getContentStatus().getStorageLocation(), true);

                    totalFreedSpace += downloadSize;
                }
            } while(totalFreedSpace < neededSpace);
        }

        return totalFreedSpace;
    }

    private static List<StandaloneArticle> queryDeletableArticles() {
        Cursor articleCursor = null;
        // Selects articles that still have content (either state not GONE, or a metablock present)
        // and no pending download (no command, or status NA). They are ordered by the later of
        // last-opened and updated time ascending, so the least recently used come first and
        // missing dates count as 0.
        String query =
                "SELECT * FROM standalone_article LEFT JOIN content_status ON standalone_article." + StandaloneArticleTable.Columns.saRiUuid + "=content_status." + ContentStatusTable.Columns.container_id + " LEFT JOIN download_command ON standalone_article." + StandaloneArticleTable.Columns.saRiUuid + "=download_command." + DownloadCommandTable.Columns.dc_container_id + " LEFT JOIN title   ON " + TitleTable.Columns.title_keycode.name() + " = " + StandaloneArticleTable.Columns.saTkc.name() + " LEFT JOIN issue   ON " + IssueTable.Columns.title_id.name() + " = "
                        + "title." + TitleTable.Columns._id.name() + " AND " + IssueTable.Columns.cover_sort_date.name() + "=" + StandaloneArticleTable.Columns.saCoverSortDate.name() + " WHERE " + "("
                        + ContentStatusTable.Columns.state + "!='" + ContentStatus.State.GONE + "' OR " + ContentStatusTable.Columns.state_etv + "!='" + ContentStatus.State.GONE + "' OR "
                        + ContentStatusTable.Columns.has_metablock + ">0 OR " + ContentStatusTable.Columns.has_metablock_etv + ">0" + ") AND ("
                        + DownloadCommandTable.Columns.dc_status + " IS NULL OR " + DownloadCommandTable.Columns.dc_status + "=?" + ")" + " ORDER BY " + " MAX(COALESCE("
                        + ContentStatusTable.Columns.last_opened_date + ",0),COALESCE(content_status." + ContentStatusTable.Columns.updated + ",0)) ASC";
        // Binds the NA status ordinal to the single placeholder in the query.
        String[] whereArgs = new String[]{Integer.toString(DownloadCommand.DownloadStatus.NA.ordinal())};
        List<StandaloneArticle> articleList = new ArrayList<>();

        try {
            articleCursor = EntitlementDatabase.getInstance().database.rawQuery(query, whereArgs);
            if (articleCursor.moveToFirst()) {
                do {
                    articleList.add(StandaloneArticle.getIndependentStandaloneArticle(articleCursor));
                } while (articleCursor.moveToNext());
            }
        } catch (Exception e) {
            Timber.d(e, "Error querying for article list");
        } finally {
            if (articleCursor != null) {
                articleCursor.close();
            }

        }

        return articleList;
    }

    public static volatile long storageMargin;
    private static volatile long lastMarginCalcTime;

    public static long getStorageMargin() {
        boolean recalculated = false;
        // lastMarginCalcTime starts at 0, so the first call recalculates; after that, the value is
        // reused for up to ten seconds of elapsed realtime.
        if (SystemClock.elapsedRealtime() - lastMarginCalcTime > 10000L) {
            recalculateStorageMargin();
            recalculated = true;
        }

        if (recalculated) {
            Timber.d("Storage margin transient cache recalculated: %s", StringUtil.formatBytes(storageMargin));
        }

        return storageMargin;
    }

    public static long recalculateStorageMargin() {
        // 85 MB budget for the transient article cache
        storageMargin = 89128960L - getUsedTransientCacheSpace();
        lastMarginCalcTime = SystemClock.elapsedRealtime();
        return storageMargin;
    }

    private static long getUsedTransientCacheSpace() {
        Cursor cursor = null;
        String whereStr = "archive_state" + "." + ArchiveStateTable.Columns.state + "=?";
        String[] whereArgs = new String[]{Long.toString(ArchiveState.READY.value)};
        // Inner joins mean only articles with both a ready archive_state row and a content_status
        // row contribute their exploded size.
        String query =
                "SELECT SUM(" + ArchiveStateTable.Columns.exploded_size + ") FROM standalone_article JOIN archive_state ON standalone_article." + StandaloneArticleTable.Columns.saRiUuid + "=archive_state." + ArchiveStateTable.Columns.container_id + " JOIN content_status ON standalone_article." + StandaloneArticleTable.Columns.saRiUuid + "=content_status."
                        + ContentStatusTable.Columns.container_id + " WHERE " + whereStr;
        long exploded_size = 0L;

        try {
            cursor = EntitlementDatabase.getInstance().database.rawQuery(query, whereArgs);
            if (cursor.moveToFirst()) {
                exploded_size = cursor.getLong(0);
            }
        } catch (Exception e) {
            Timber.d(e, "Error querying for total used transient cache space");
        } finally {
            if (cursor != null) {
                cursor.close();
            }

        }

        return exploded_size;
    }

    public static boolean hasSpaceFor(long fileSize) {
        long availableStorage = StorageCleaningService.getUsableSpace();
        long storageHardStop = NimEnv.getStorageHardStop();
        // Both limits must hold. For example, with a 10 MB margin, a 4 MB file, 500 MB usable and
        // a 100 MB hard stop, it returns true; a 10 MB file would fail because the margin
        // comparison is strict.
        return storageMargin > fileSize && availableStorage - fileSize > storageHardStop;
    }
}
