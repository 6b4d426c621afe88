package com.syvalio.discovery.activity.reader.action;

/**
 * Marker interface for classes that represent reader events.
 */
public interface Event {
}
