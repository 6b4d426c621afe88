/*
 * Shows placeholder content for page elements the reader cannot render. When a page assembler
 * visits it, it inflates a fixed layout. It then sizes and positions that view from its own bounds
 * at the bundle's zoom and adds it to the bundle's container.
 */
package com.syvalio.discovery.content.model;

import android.content.Context;
import android.view.View;

import com.syvalio.discovery.R;
import com.syvalio.discovery.activity.reader.PageAssembler;
import com.syvalio.discovery.activity.reader.StandardPageAssembler;
import com.syvalio.discovery.content.loader.v1.PageType;

import java.util.UUID;

public class UnsupportedElementFrame extends InteractiveObject {
    public UnsupportedElementFrame() {
        super(new UUID(0, 0), PageType.NONE);
    }

    @Override
    public final void visitAssembler(final PageAssembler.PageAssemblerBundle pageAssemblerBundle) {
        // Shows a placeholder view for an element that isn't supported

        final Context context = pageAssemblerBundle.pageAssembler.reader;
        // The view is inflated with a null parent so that it is attached only once, by the addView
        // call below.
        View view = View.inflate(context, R.layout.page_unknown_element_view, null);
        StandardPageAssembler.applyBounds(view, this.bounds, pageAssemblerBundle.zoom);
        pageAssemblerBundle.container.addView(view);
    }
}
