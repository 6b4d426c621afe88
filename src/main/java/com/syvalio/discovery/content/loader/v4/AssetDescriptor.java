package com.syvalio.discovery.content.loader.v4;

import java.util.Set;

/**
 * An asset descriptor describes one flavor of an {@link Asset} and the
 * information required to locate the resource.
 */
public class AssetDescriptor implements Classified {

    /**
     * The path is what parsers hand on, such as the audio source or button images. Fragment and
     * pdfAlpha are boxed, so null means absent.
     */
    public String path;

    /**
     * All archives that contain this asset.
     */
    public Set<String> archiveIds;
    
    /**
     * An optional fragment reference.
     */
    public Integer fragment;

    /**
     * This asset class describes the asset.
     */
    public AssetClass assetClass;

    /**
     * The optional PDF alpha value if the asset is a PDF.
     */
    public Float pdfAlpha;

    @Override
    public final AssetClass getAssetClass() {
        return this.assetClass;
    }

    @Override
    public String toString() {
        return String.format("AssetDesc [ (%s) %s ]", this.assetClass, this.path);
    }
}
