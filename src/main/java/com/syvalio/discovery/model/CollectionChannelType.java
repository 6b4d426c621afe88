package com.syvalio.discovery.model;

/** Kind of channel a collection belongs to. */
public enum CollectionChannelType {
    /**
     * Parceled by ordinal, so reordering constants breaks parcel round trips.
     */
    HOMESCREEN, CATEGORY, FAVORITES
}
