package com.syvalio.discovery.event;

import com.syvalio.discovery.utils.PurchaseType;

/**
 * Indicates a change of the device purchase type.
 */
public class PurchaseTypeChangedEvent extends BaseOttoEvent {
    public PurchaseType oldType;
    public PurchaseType newType;

    /**
     * Nothing checks that oldType differs from newType. UpsellDialog re-checks its upsell on every
     * such event.
     */
    public PurchaseTypeChangedEvent(PurchaseType oldType, PurchaseType newType) {
        this.oldType = oldType;
        this.newType = newType;
    }


}
