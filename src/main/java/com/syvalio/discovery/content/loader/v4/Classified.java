package com.syvalio.discovery.content.loader.v4;

/** Helper to implement filters on classified objects. */
public interface Classified {
    /**
     * Shared by descriptors and archive references, so the same filter and comparators apply to
     * both.
     */
    AssetClass getAssetClass();
}
