/*
 * Connects ArticleCellFragment's cell field to its view in the inflated layout and clears it in
 * unbind, which can run once; a second call throws IllegalStateException.
 */
package com.syvalio.discovery.activity.reader.addToCollection;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.syvalio.discovery.R;
import com.syvalio.discovery.view.library.CollectionCell;

public class ArticleCellFragment_ViewBinding implements Unbinder {
    private ArticleCellFragment target;

    public ArticleCellFragment_ViewBinding(final ArticleCellFragment target, View source) {
        this.target = target;

        // Throws if R.id.cell_collection is missing or is not a CollectionCell.
        target.articleCell = Utils.findRequiredViewAsType(source, R.id.cell_collection, "field 'articleCell'", CollectionCell.class);
    }

    @Override
    public void unbind() {
        ArticleCellFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.articleCell = null;
    }
}
