/*
 * Binds the activity's toolbar field to the view with the toolbar id and clears it on unbind.
 * unbind drops the target first, so a second call throws instead of clearing twice.
 */
package com.syvalio.discovery.activity.collections;

import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.syvalio.discovery.R;

public class CollectionOfArticlesActivity_ViewBinding implements Unbinder {
    private CollectionOfArticlesActivity target;

    public CollectionOfArticlesActivity_ViewBinding(CollectionOfArticlesActivity collectionOfArticlesActivity, View view) {
        this.target = collectionOfArticlesActivity;
        // Throws at bind time if the layout has no view with this id, or if that view is not a
        // Toolbar.
        collectionOfArticlesActivity.toolbar = Utils.findRequiredViewAsType(view, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    }

    @Override // butterknife.Unbinder
    public void unbind() {
        CollectionOfArticlesActivity collectionOfArticlesActivity = this.target;
        if (collectionOfArticlesActivity == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;
        collectionOfArticlesActivity.toolbar = null;
    }
}
