/*
 * Otto event carrying a final int reason for why the version mismatch dialog was dismissed.
 */
package com.syvalio.discovery.event;

public class VersionMismatchDialogDismissEvent extends BaseOttoEvent {

    public final int reason;

    public VersionMismatchDialogDismissEvent(int reason) {
        this.reason = reason;
    }

}
