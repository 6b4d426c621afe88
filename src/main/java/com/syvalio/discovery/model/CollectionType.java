/*
 * Enumerates the kinds of collection, each paired with the label sent as the Appboy custom event
 * type.
 */
package com.syvalio.discovery.model;

/** The type of a Collection */
public enum CollectionType {
    CURATED("Curated"),
    LATEST_FAVORITE_ISSUES("Latest Favorite Issues"),
    GENERATED("Generated"),
    USER("User"),
    RECOMMENDED("Recommended");

    /*
    * The event type for Appboy
    * */
    final String appboyCustomEventType;

    CollectionType(final String appboyCustomEventType) {
        this.appboyCustomEventType = appboyCustomEventType;
    }

    public final String getAppboyCustomEventType() {
        return this.appboyCustomEventType;
    }
}
