// Stand-in for Firebase JobDispatcher's SimpleJobService (firebase-jobdispatcher is not served by
// any registry here): a Service that, each time it is started, runs the subclass's job method a()
// on a background thread and then stops itself.
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class SimpleJobService extends Service {

    /** Runs the job off the main thread; the result code is not acted on here. */
    public abstract int a();

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    a();
                } finally {
                    stopSelf(startId);
                }
            }
        }, getClass().getSimpleName()).start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
