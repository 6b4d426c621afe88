package com.syvalio.discovery.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

/**
 * Handles started intents one at a time on a background worker thread.
 * Subclasses implement handleIntent(Intent).
 */
public abstract class PriorityIntentService extends Service {
    private String name;
    private boolean redeliver;

    protected final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message msg) {
            handleIntent((Intent)msg.obj);
            // stopSelf(startId) stops only if this was the latest start, so intents still queued
            // keep the service alive.
            if (shouldStopSelf()) stopSelf(msg.arg1);
        }
    }

    protected volatile ServiceHandler serviceHandler;
    private volatile Looper looper;

    public PriorityIntentService(String name) {
        super();
        this.name = name;
    }

    /**
     * Should this service stop after processing the latest start intent.
     * 
     * This method is not final, but extended classes should keep this in mind. Default
     * return value is true.
     */
    protected boolean shouldStopSelf() {
    	return true;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Background priority keeps this worker below UI threads. Intents are handled strictly one
        // at a time in arrival order.
        HandlerThread thread = new HandlerThread("PriorityIntentService[" + name + "]", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        looper = thread.getLooper();
        serviceHandler = new ServiceHandler(looper);
    }
    
    /**
     * Posts the intent and its start id to the worker thread.
     */
    @Override
    public void onStart(Intent intent, int startId) {
        Message msg = serviceHandler.obtainMessage();
        // The start id travels with the intent so the handler stops for exactly this start.
        msg.arg1 = startId;
        msg.obj = intent;
        serviceHandler.sendMessage(msg);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	onStart(intent, startId);
        return redeliver ? START_REDELIVER_INTENT : START_NOT_STICKY;
    }
    
    @Override
    public void onDestroy() {
        // Intents still pending on the looper are dropped.
        looper.quit();
    }

    /**
    * Binding is not supported.
    */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
    * This method is invoked on the worker thread with a request to process.
    * Only one Intent is processed at a time. After each intent the service
    * stops itself if {@link #shouldStopSelf} returns true.
    * 
    * @param intent The value passed to {@link
    *               android.content.Context#startService(Intent)}.
    */
    protected abstract void handleIntent(Intent intent);
}
