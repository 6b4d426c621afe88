/*
 * Undoes one pending removal from a collection. It is built with the fragment, the removal entry
 * and the item. A click drops that entry from the fragment's pendingRemovals and restores the item
 * by its id through CollectionDao.
 */
package com.syvalio.discovery.activity.collections;

import android.view.View;

import com.syvalio.discovery.db.CollectionDao;
import com.syvalio.discovery.model.CollectionItem;

/**
 * Undo for a pending removal. Dropping the entry stops both the snackbar callback and onPause from
 * sending it, and the item is restored in the local database.
 */
final class UndoRemovalClickListener implements View.OnClickListener {
    private final CollectionOfArticlesFragment fragment;
    private final CollectionOfArticlesFragment.PendingRemoval removal;
    private final CollectionItem item;

    UndoRemovalClickListener(CollectionOfArticlesFragment collectionOfArticlesFragment, CollectionOfArticlesFragment.PendingRemoval pendingRemoval, CollectionItem collectionItem) {
        this.fragment = collectionOfArticlesFragment;
        this.removal = pendingRemoval;
        this.item = collectionItem;
    }

    public void onClick(View view) {
        // The entry is dropped before the restore, so it is gone even if restoreItem throws.
        fragment.pendingRemovals.remove(this.removal);
        CollectionDao.getInstance().restoreItem(this.item.itemId);
    }
}
