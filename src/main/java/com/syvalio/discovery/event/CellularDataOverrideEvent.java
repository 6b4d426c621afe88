package com.syvalio.discovery.event;

/**
 * Sent when cellular data usage has been allowed or disallowed.
 */
public class CellularDataOverrideEvent extends BaseOttoEvent {
    public enum CellularPermission {
        ALL_MAGAZINES_USE_CELLULAR,
        THIS_MAGAZINE_USES_CELLULAR,
        NO_CELLULAR_THIS_TIME
    }

    /**
     * Nothing checks that permission, magazineId and enabled agree with one another.
     */
    public final CellularPermission permission;
    public final String magazineId;               // The magazine that usage was allowed for
    public final boolean enabled;

    public CellularDataOverrideEvent(CellularPermission permission, String magazineId, boolean enabled) {
        this.permission = permission;
        this.magazineId = magazineId;
        this.enabled = enabled;
    }
}
