package com.syvalio.discovery.event;

/**
 * Tells the library view that the items it displays *may* have changed.
 */
public class NotifyLibraryOfChangeEvent extends BaseOttoEvent {

}
