/*
 * A service that walks every row of the issues URI and, for each issue whose database file name
 * appears in the app's database list, deletes the issue and then that file.
 */
package com.syvalio.discovery.service.issue;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.syvalio.discovery.db.DbUtil;
import com.syvalio.discovery.model.Issue;
import com.syvalio.discovery.provider.IssueContract;
import com.syvalio.discovery.utils.StringUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import timber.log.Timber;

/**
 * One-time-use service that deletes issues that are no longer supported.
 */
public class ScrubOutdatedDatabaseService extends IntentService
{
    private List<String> databaseNames = Collections.emptyList();

    public ScrubOutdatedDatabaseService()
    {
        super(StringUtil.buildLogTag(ScrubOutdatedDatabaseService.class));
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // The list is read once per intent, so files created after this point are not seen during
        // this pass.
        databaseNames = Arrays.asList(databaseList());
        Cursor c = null;
        try {
            c = getContentResolver()
                    .query(IssueContract.issuesUri, new String[] { "_id" }, null, null, null);
            if (c != null && c.moveToFirst()) {
                do {
                    String containerId = DbUtil.getString(c, "_id");
                    // For example, ID "abc" is matched against the file name "issue_abc.db".
                    if (databaseNames.contains(databaseFileName(containerId))) {
                        // Each deletion has its own try block, so one failure is logged and the
                        // loop moves on to the next row.
                        try {
                            Timber.d("Scrubberizing %s", containerId);
                            Issue.delete(containerId, null);

                            // also delete the issue's database file
                            deleteDatabase(databaseFileName(containerId));
                        } catch (Exception e) {
                            Timber.e(e, "Error deleting unsupported issue %s", containerId);
                        }
                    }
                } while (c.moveToNext());
            }
        } finally {
            // Closed in finally so the cursor is released even if the loop throws.
            if (c != null) c.close();
        }
    }

    private static String databaseFileName(String issueId) {
        return String.format("issue_%s.db", issueId);
    }

    public static void start(Context context)
    {
        context.startService(new Intent(context, ScrubOutdatedDatabaseService.class));
    }
}
