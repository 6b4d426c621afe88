package com.syvalio.discovery.content.loader.v4;

import com.syvalio.discovery.utils.StringUtil;

/**
 * A reference to an archive.
 */
public class ArchiveRef extends ContentFile implements Classified {

    /**
     * The (logical) class of the archive.
     */
    public AssetClass assetClass;
    /**
     * Defaults to an empty array, so it is never null unless explicitly set to null.
     */
    public String[] members = new String[0];

    @Override
    public final AssetClass getAssetClass() {
        return this.assetClass;
    }

    @Override
    public String toString() {
        // The path, size and asset class are all shown.
        return String.format("Archive [ %s : %s : %s ]", this.path, StringUtil.formatBytes(this.fileSize),
                this.assetClass.toString());
    }

    @Override
    public final boolean isBundled() {
        // archive references are always bundled.
        return true;
    }

}
