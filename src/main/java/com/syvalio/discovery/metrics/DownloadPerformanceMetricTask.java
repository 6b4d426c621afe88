package com.syvalio.discovery.metrics;

import com.syvalio.discovery.NimEnv;
import com.syvalio.discovery.service.download.NetworkType;
import com.syvalio.discovery.utils.NetworkStateMonitor;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Instances of this can be used to record download performance metrics.
 * <p/>
 * To use, call {@link #start()}, perform the download, and then report results with
 * {@link #recordBytes(long)} and {@link #stop(String)}
 * <p/>
 * The timer reports the totals at the <code>NimEnv</code> metrics interval
 * as a single event each time.
 */
public class DownloadPerformanceMetricTask extends TimerTask {
    /**
     * The timer
     */
    static Timer timer;
    static DownloadPerformanceMetricTask task;
    String metricName;
    /**
     * Set at construction, so the first recordBytes call also counts the time since start().
     */
    AtomicLong lastUpdateTime = new AtomicLong(System.currentTimeMillis());
    AtomicLong elapsedMillis = new AtomicLong(0);
    AtomicLong downloadedBytes = new AtomicLong(0);

    @Override
    public void run() {
        // Use the current network type when no name was given.
        if (metricName == null) {
            metricName = NetworkType.fromNetworkInfo(NetworkStateMonitor.getCurrentNetworkInfo()).metricName;
        }

        // Reports this interval's counts; stop() also calls this directly on its own thread.
        UserAnalytics.getInstance().trackStorageEventWithoutPresentation(UserAction.DOWNLOAD_PERFORMANCE,
                "0", "", elapsedMillis.get(), downloadedBytes.get(), metricName);
        // Reset the name and counters for the next interval.
        metricName = null;
        elapsedMillis.set(0);
        downloadedBytes.set(0);
    }

    /**
     * Begin the timer.  Subsequent updates are not detected if this has not
     * been invoked first.
     */
    public synchronized static void start() {
        // A second start keeps the running timer and its counts.
        if (timer == null) {
            timer = new Timer("DownloadPerformance");
            task = new DownloadPerformanceMetricTask();
            // The interval is in seconds, e.g. 30 gives a 30000 ms delay and period.
            timer.scheduleAtFixedRate(task, NimEnv.getMetricsInterval() * 1000L, 1000L * NimEnv.getMetricsInterval());
        }
    }

    /**
     * Stop the task immediately, calculate, and send out the metrics.
     */
    public synchronized static void stop(String metricName) {
        if (timer != null) {
            timer.cancel();
            // Set after cancel so the final report uses the caller's name instead of the network
            // type.
            task.metricName = metricName;
            task.run();
            timer = null;
            task = null;
        }
    }

    /**
     * Add the bytes to the counter, add the time since the last update to
     * elapsedMillis, and set the last update time to now.
     *
     * @param amount number of bytes downloaded
     */
    public static void recordBytes(long amount) {
        // Bytes are dropped unless start() ran first.
        if (task == null) {
            return;
        }

        // Read once so a concurrent stop() clearing task cannot switch instances mid-update.
        DownloadPerformanceMetricTask that = task;
        long now = System.currentTimeMillis();
        that.downloadedBytes.addAndGet(amount);
        // Counts time between calls, e.g. calls 200 ms apart add 200.
        that.elapsedMillis.addAndGet(now - that.lastUpdateTime.get());
        that.lastUpdateTime.set(now);
    }
}
