package com.syvalio.discovery.model;

/** Are we dealing with an free-standing Article, a Collection, or a Collection Page? */
public enum CollectionItemType {
    /**
     * Stored by name() in colItemType and mapped back with valueOf in CollectionItem.fromCursor.
     */
    ARTICLE, COLLECTION, PAGE
}
