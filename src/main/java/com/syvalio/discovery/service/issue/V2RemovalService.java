/*
 * A service that walks every issue row and calls Issue.delete for each issue whose "issue_<id>.db"
 * file exists under the application's database path.
 */
package com.syvalio.discovery.service.issue;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.syvalio.discovery.NimApplication;
import com.syvalio.discovery.content.exception.StorageException;
import com.syvalio.discovery.db.DbUtil;
import com.syvalio.discovery.model.Issue;
import com.syvalio.discovery.provider.IssueContract;
import com.syvalio.discovery.utils.StringUtil;

import java.io.File;

/**
 * Responsible for removing all existing v2 issue databases
 */
public class V2RemovalService extends IntentService {

    private static final String TAG = StringUtil.buildLogTag(V2RemovalService.class);

    public V2RemovalService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Cursor c = null;
        try {
            c = getContentResolver()
                    .query(IssueContract.issuesUri, new String[] { "_id" }, null, null, null);
            if (c != null && c.moveToFirst()) {
                do {
                    String containerId = DbUtil.getString(c, "_id");
                    // The path is resolved through the application instance, not this service's
                    // context.
                    File f = NimApplication.getInstance().getDatabasePath(String.format("issue_%s.db", containerId));
                    if (f.exists()) {
                        try {
                            // Only StorageException is caught. Any other exception ends the loop
                            // and skips the remaining rows, though the finally block still closes
                            // the cursor.
                            Issue.delete(containerId, "");
                        } catch (StorageException e) {
                            Log.w(TAG, "Error deleting V2 issue: " + e.getMessage(), e);
                        }
                    }
                } while (c.moveToNext());
            }
        } finally {
            if (c != null) c.close();
        }
    }

    public static void start(Context context) {
        context.startService(new Intent(context, V2RemovalService.class));
    }
}
