// Stand-in for Firebase JobDispatcher's Trigger (firebase-jobdispatcher is not served by any
// registry here): an execution window in seconds from now. a(start, end) is the window factory
// under the name the app code uses.
package com.firebase.jobdispatcher;

public final class Trigger {
    final int windowStart;
    final int windowEnd;

    private Trigger(int windowStart, int windowEnd) {
        this.windowStart = windowStart;
        this.windowEnd = windowEnd;
    }

    /**
     * No checks; the library rejects negative or reversed windows.
     */
    public static Trigger a(int windowStart, int windowEnd) {
        return new Trigger(windowStart, windowEnd);
    }
}
