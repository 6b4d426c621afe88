/*
 * Callbacks the collections presenter uses to push items, a title, the refresh state and
 * library-change notices to its screen.
 */
package com.syvalio.discovery.activity.collections;

import com.syvalio.discovery.model.CollectionItem;

import java.util.List;

interface CollectionOfCollectionsMvpView {

    void showCollections(List<CollectionItem> collections);

    void showTitle(String title);

    void showRefreshing(boolean refreshing);

    void notifyLibraryChanged();
}
