/*
 * An image background shown in a pan-and-zoom window. During page assembly it builds a
 * PanZoomImageView sized from its bounds at the bundle's zoom and hands it the content bounds,
 * initial rectangle and maximum scale. It registers its image resource for loading and adds the
 * view to the container.
 */
package com.syvalio.discovery.content.model;

import android.graphics.Rect;
import android.util.Pair;

import com.syvalio.discovery.activity.reader.PageAssembler;
import com.syvalio.discovery.activity.reader.StandardPageAssembler;
import com.syvalio.discovery.activity.reader.view.PanZoomImageView;

import java.util.UUID;

public class ZoomableScrollWindowObject extends ImageBackground {
    public Rect contentBounds;
    public Rect initialRect;
    public double maxScale;
    public double minScale;

    public ZoomableScrollWindowObject(final UUID id) {
        super(id);

        // Empty rects and 1.0 for both scale limits are the values these public fields hold until
        // set.
        this.contentBounds = new Rect();
        this.initialRect = new Rect();
        this.maxScale = 1.0;
        this.minScale = 1.0;
    }

    @Override
    public final void visitAssembler(final PageAssembler.PageAssemblerBundle pageAssemblerBundle) {
        final PanZoomImageView scrollWindow = new PanZoomImageView(pageAssemblerBundle.pageAssembler.reader);
        StandardPageAssembler.applyBounds(scrollWindow, this.bounds, pageAssemblerBundle.zoom);
        scrollWindow.setContentBounds(this.contentBounds);
        scrollWindow.setInitialRect(this.initialRect);
        // Only the maximum scale reaches the view; minScale is read here only by toString.
        scrollWindow.setMaxScaleFactor(this.maxScale);
        // Without a resource name the view is still added but gets no image key, so no image is
        // loaded into it.
        if (getResourceName() != null) {
            pageAssemblerBundle.viewPopulator.imageKeys.put(scrollWindow, new Pair<>(getResourceName(), null));
        }
        pageAssemblerBundle.container.addView(scrollWindow);
    }

    @Override
    public String toString() {
        return String.format("ZoomableScrollWindowObject [ %s  MaxZ: %f  MinZ: %f  InitRect: %s  ContentBounds: %s]", getResourceName(), this.maxScale, this.minScale, this.initialRect.toString(), this.contentBounds.toString());
    }
}
