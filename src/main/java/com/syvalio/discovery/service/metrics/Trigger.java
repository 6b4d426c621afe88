/*
 * Shows a rate-app dialog once the app's active time since a stored mark reaches a stored
 * interval. This happens only when metrics triggers are enabled and the APP_RATING_NEEDED flag is
 * set. After the dialog is shown, the flag is cleared so the prompt does not repeat.
 */
package com.syvalio.discovery.service.metrics;

import android.app.Activity;
import android.os.Build;

import com.syvalio.discovery.NimApplication;
import com.syvalio.discovery.NimEnv;
import com.syvalio.discovery.Property;
import com.syvalio.discovery.dialog.RateAppDialog;

import timber.log.Timber;

public class Trigger {
    public static void promptAppRating(Activity activity) {
        if (NimEnv.isMetricsTriggersEnabled()) {
            NimApplication application = NimApplication.getInstance();
            boolean ratingPromptNeeded = Property.APP_RATING_NEEDED.getBoolean(application, false);
            boolean promptForRating = false;
            if (ratingPromptNeeded) {
                long time_trigger = Property.RATING_PROMPT_INTERVAL.getLong(application, 0);
                long time_mark = Property.APP_RATING_MARK.getLong(application, 0);
                long time_now = Property.APP_ACTIVE_TIME.getLongDefault(NimApplication.getInstance());
                long time_since_mark = time_now - time_mark;
                long time_until_trigger = time_trigger - time_since_mark;
                Timber.d("APP TIME CHECK!  Trigger: %d -- Mark: %d -- Usage: %d -- milliseconds before trigger: %d", Long.valueOf(time_trigger), Long.valueOf(time_mark), Long.valueOf(time_now), Long.valueOf(time_until_trigger));
                // With trigger 600000, mark 100000 and active time 800000, time since the mark is
                // 700000, which is at least 600000, so the prompt is due.
                promptForRating = time_since_mark >= time_trigger;
            }
            if (promptForRating && !activity.isFinishing()) {
                // isDestroyed exists only from API 17. Below that no dialog is shown and the flag
                // stays true, so the check repeats on later calls.
                if (Build.VERSION.SDK_INT >= 17 && !activity.isDestroyed()) {
                    RateAppDialog.newInstance().show(activity.getFragmentManager(), "app-rating");
                    Property.APP_RATING_NEEDED.setBoolean(false);
                }
            }
        }
    }
}
