package com.syvalio.discovery.model;

/** Visibility of a collection. */
public enum CollectionAccessControl {
    /**
     * Stored by name() and read back with valueOf, so renaming a constant breaks existing rows.
     */
    PUBLIC, PRIVATE
}
