package com.syvalio.discovery.content.loader.v4;

import com.google.common.base.Objects;

/**
 * The asset class of an asset: its media type and its scale.
 */
public class AssetClass {

    /**
     * The scale of the asset.
     */
    public int scale;

    /**
     * The mime type of the asset.
     */
    public String mediaType;

    @Override
    public boolean equals(Object obj) {
        if (obj == null) return false;
        if (this == obj) return true;
        // Exact class match, so a subclass instance never equals an AssetClass.
        if (this.getClass() != obj.getClass()) return false;

        return (this.scale == ((AssetClass) obj).scale)
                &&
                this.mediaType.equals(((AssetClass) obj).mediaType);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal classes hash alike.
        return Objects.hashCode(this.mediaType, this.scale);
    }

    @Override
    public String toString() {
        // For example, "image/jpeg" at scale 100 prints as "image/jpeg/100".
        return this.mediaType + "/" + this.scale;
    }

    /** Whether this is remote html. */
    private boolean isRemote() {
        return "text/html;remote".equals(this.mediaType);
    }
}
