/*
 * Otto event giving an int reason for an upsell dismissal. UpsellDialog posts 0 when continue is
 * pressed and 1 on cancel.
 */
package com.syvalio.discovery.event;

public class UpsellDismissEvent extends BaseOttoEvent {
    public int reason;

    public UpsellDismissEvent(int reason) {
        this.reason = reason;
    }
}
