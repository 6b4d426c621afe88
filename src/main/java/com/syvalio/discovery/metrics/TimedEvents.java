/*
 * Measures the time between a start action and its paired end action, with ISSUE_CLOSE ending the
 * ISSUE_OPEN timer. Start times live in static maps shared by every caller.
 */
package com.syvalio.discovery.metrics;

import java.util.HashMap;
import java.util.Map;

public class TimedEvents {
    private static final Map<UserAction, UserAction> pairedActions;
    private static final Map<UserAction, Long> startTimes;

    static {
        pairedActions = new HashMap<>();
        startTimes = new HashMap<>();

        pairedActions.put(UserAction.ISSUE_CLOSE, UserAction.ISSUE_OPEN);

        startTimes.put(UserAction.ISSUE_OPEN, 0L);
    }

    public static boolean isTimerStart(UserAction action) {
        return startTimes.containsKey(action);
    }

    public static boolean isTimerEnd(UserAction action) {
        return pairedActions.containsKey(action);
    }

    public static boolean startTimer(UserAction action, long timestamp) {
        if (!isTimerStart(action))
            return false;

        //If a timer entry exists, update the time and discard the event.
        if (startTimes.get(action) != null) {
            startTimes.put(action, timestamp);
            return false;
        }

        startTimes.put(action, System.currentTimeMillis());
        return true;
    }

    public static long stopTimer(UserAction action, long timestamp) {
        if (!isTimerEnd(action))
            return 0;

        UserAction startAction = pairedActions.get(action);

        // A stored time of zero or less means no start is pending, so nothing is measured.
        if (startTimes.get(startAction) <= 0)
            return 0;

        long period = timestamp - startTimes.get(startAction);

        // The reset makes a second close without a new open return 0: a start of 1000 and a close
        // at 4500 give 3500, then 0.
        startTimes.put(startAction, 0L);

        return period;
    }
}
