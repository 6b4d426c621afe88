// Stand-in for Firebase JobDispatcher's GooglePlayDriver (firebase-jobdispatcher is not served by
// any registry here): hands a job to Android's AlarmManager, which starts the job's service within
// its window (a recurring job every window end, from one window end on). a(job) schedules and
// a(tag) cancels; the tag's service is kept in SharedPreferences so a later cancel can find the
// alarm. Constraints are not enforced.
package com.firebase.jobdispatcher;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;

public final class GooglePlayDriver {
    private final Context context;
    private final SharedPreferences jobs;

    public GooglePlayDriver(Context context) {
        this.context = context.getApplicationContext();
        this.jobs = this.context.getSharedPreferences("com.firebase.jobdispatcher", Context.MODE_PRIVATE);
    }

    /**
     * Alarms set here are cleared on reboot, while the library can keep a job with a FOREVER
     * lifetime across restarts; the tag's preference entry outlives the alarm.
     */
    public void a(Job job) {
        Intent intent = new Intent(job.tag).setClassName(context, job.service);
        PendingIntent pi = PendingIntent.getService(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        long windowEnd = 1000L * job.trigger.windowEnd;
        if (job.recurring) {
            am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + windowEnd, windowEnd, pi);
        } else {
            long windowStart = 1000L * job.trigger.windowStart;
            am.setWindow(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + windowStart, windowEnd - windowStart, pi);
        }
        jobs.edit().putString(job.tag, job.service).apply();
    }

    public void a(String tag) {
        String service = jobs.getString(tag, null);
        if (service == null) {
            return;
        }
        Intent intent = new Intent(tag).setClassName(context, service);
        PendingIntent pi = PendingIntent.getService(context, 0, intent,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if (pi != null) {
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pi);
            pi.cancel();
        }
        jobs.edit().remove(tag).apply();
    }
}
