/*
 * Image background with source and destination rectangles; it reports both its resource name and
 * imageUrl as resources, and hands itself to the assembler's image-background step.
 */
package com.syvalio.discovery.content.model;

import android.graphics.Rect;

import com.syvalio.discovery.activity.reader.PageAssembler;
import com.syvalio.discovery.content.loader.v1.PageType;
import com.syvalio.discovery.utils.StringUtil;

import java.util.Set;
import java.util.UUID;

public class ImageBackground extends Background {
    public String imageUrl;
    public Rect destRect;
    public Rect sourceRect;

    public ImageBackground(UUID id) {
        super(id, PageType.NONE);
    }

    @Override
    public void visitAssembler(PageAssembler.PageAssemblerBundle bundle) {
        bundle.pageAssembler.assembleImageBackground(bundle, this);
    }

    @Override
    public String toString() {
        return "ImageBackground [ " + getResourceName() + " / " + imageUrl + " ]";
    }

    @Override
    public final Set<String> getResourceSet() {
        // Adds imageUrl after the inherited resource name; since this is a Set, a URL equal to the
        // name appears once.
        final Set<String> resourceNames = super.getResourceSet();
        // Null URLs are skipped, as are those that StringUtil.isNotWebLink rejects.
        if (imageUrl != null) {
            if (StringUtil.isNotWebLink(imageUrl)) {
                resourceNames.add(imageUrl);
            }
        }

        return resourceNames;
    }
}
