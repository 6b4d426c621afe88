package com.syvalio.discovery.activity.collections;

import android.view.View;

import com.syvalio.discovery.db.CollectionDao;
import com.syvalio.discovery.model.CollectionItem;

/**
 * Undo for a pending removal. Dropping the entry stops both the snackbar callback and onPause from
 * sending it, and the item is restored in the local database.
 */
final /* synthetic */ class CollectionOfArticlesFragment$$Lambda$0 implements View.OnClickListener {
    private final CollectionOfArticlesFragment arg$1;
    private final CollectionOfArticlesFragment.PendingRemoval arg$2;
    private final CollectionItem arg$3;

    CollectionOfArticlesFragment$$Lambda$0(CollectionOfArticlesFragment collectionOfArticlesFragment, CollectionOfArticlesFragment.PendingRemoval pendingRemoval, CollectionItem collectionItem) {
        this.arg$1 = collectionOfArticlesFragment;
        this.arg$2 = pendingRemoval;
        this.arg$3 = collectionItem;
    }

    public void onClick(View view) {
        CollectionOfArticlesFragment collectionOfArticlesFragment = this.arg$1;
        collectionOfArticlesFragment.pendingRemovals.remove(this.arg$2);
        CollectionDao.getInstance().restoreItem(this.arg$3.itemId);
    }
}
