package com.syvalio.discovery.content.loader.v4;

/**
 * An asset is a generic resource that is offered in different flavors (asset
 * descriptors).<br>
 * Depending on the required scale and the supported media types, the loader
 * will select the best matching asset descriptor.
 *
 */
public class Asset {

    /**
     * The asset's role.
     */
    public String role;

    /**
     * Whether or not the asset should be prefetched.
     */
    public boolean isPrefetch;

    /**
     * All available asset descriptors.
     */
    public AssetDescriptor[] assetDescriptors;

    @Override
    public String toString() {
        // Null descriptors print as 0 instead of failing.
        return String.format("Asset [ %s (%d descriptors) ]", this.role,
                (this.assetDescriptors != null ? this.assetDescriptors.length : 0));
    }

    /**
     * Returns the descriptor corresponding to the given asset class or null if
     * one does not exist.
     */
    private AssetDescriptor descriptorFor(AssetClass assetClass) {
        // Returns the first descriptor whose class equals the given one by scale and media type.
        for (AssetDescriptor d : this.assetDescriptors) {
            if (d.assetClass.equals(assetClass)) {
                return d;
            }
        }
        return null;
    }
}
