/*
 * Binds the four view fields of a collection card's holder to views in the card layout, and clears
 * them again on unbind. The constructor fills the fields and remembers the holder. unbind nulls
 * them and forgets the holder, so it works only once per binding.
 */
package com.syvalio.discovery.activity.collections;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.syvalio.discovery.R;

public class CollectionChannelSubAdapter$CollectionViewHolder_ViewBinding implements Unbinder {
    private CollectionChannelSubAdapter.CollectionViewHolder target;

    public CollectionChannelSubAdapter$CollectionViewHolder_ViewBinding(CollectionChannelSubAdapter.CollectionViewHolder collectionViewHolder, View view) {
        this.target = collectionViewHolder;
        // Butter Knife's findRequiredViewAsType throws if the id is absent or the view has another
        // type, so the layout must hold all four ids.
        collectionViewHolder.title = Utils.findRequiredViewAsType(view, com.appboy.ui.R.id.title, "field 'title'", TextView.class);
        collectionViewHolder.subtitle = Utils.findRequiredViewAsType(view, R.id.subtitle, "field 'subtitle'", TextView.class);
        collectionViewHolder.overlay = Utils.findRequiredViewAsType(view, R.id.overlay, "field 'overlay'", ImageView.class);
        collectionViewHolder.selectable = Utils.findRequiredView(view, R.id.selectable, "field 'selectable'");
    }

    @Override // butterknife.Unbinder
    public void unbind() {
        CollectionChannelSubAdapter.CollectionViewHolder collectionViewHolder = this.target;
        if (collectionViewHolder == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        // The target is dropped before the fields are cleared, so any second unbind reaches the
        // throw above.
        this.target = null;
        collectionViewHolder.title = null;
        collectionViewHolder.subtitle = null;
        collectionViewHolder.overlay = null;
        collectionViewHolder.selectable = null;
    }
}
