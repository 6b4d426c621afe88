package com.syvalio.discovery.event;

/**
 * Sent when the availability of external storage has changed.
 */
public class ExternalStorageAvailabilityChangeEvent extends BaseOttoEvent {
}
