/*
 * Logs each broadcast it receives and records device power state in properties. Boot completion
 * clears SHUTTING_DOWN. A shutdown broadcast sets it and stores the current wall-clock time in
 * SHUT_DOWN_TIME. Any other action is only logged.
 */
package com.syvalio.discovery.content.storage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.syvalio.discovery.Property;

public class ShutdownReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("NIMStorage", intent.toString());
        if ("android.intent.action.BOOT_COMPLETED".equals(intent.getAction())) {
            Property.SHUTTING_DOWN.setBoolean(false);
        } else if (Intent.ACTION_SHUTDOWN.equals(intent.getAction())) {
            Property.SHUTTING_DOWN.setBoolean(true);
            Property.SHUT_DOWN_TIME.setLong(System.currentTimeMillis());
        }
    }
}
