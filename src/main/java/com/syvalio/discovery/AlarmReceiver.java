/*
 * Forwards a received broadcast to startService unchanged when its action equals the action of the
 * intent built from NIMIntent.UPDATE_DOWNLOAD; other broadcasts are ignored.
 */
package com.syvalio.discovery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AlarmReceiver extends BroadcastReceiver {
    public AlarmReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String filterString = NIMIntent.UPDATE_DOWNLOAD.createIntent().getAction();
        String action = intent.getAction();
        if (action.equals(filterString))
        {
            Log.d("=== NIM AlarmRcv", "Received alarm broadcast: "+ intent);
            // The broadcast intent itself becomes the service-start intent.
            context.startService(intent);
        }

    }
}
