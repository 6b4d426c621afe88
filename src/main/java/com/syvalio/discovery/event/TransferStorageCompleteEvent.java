package com.syvalio.discovery.event;

/**
 * This event indicates that a storage transfer is complete.
 */
public class TransferStorageCompleteEvent extends BaseOttoEvent {
}
