/*
 * Callbacks the highlights presenter uses to show collections, show an error, or stop the refresh
 * spinner.
 */
package com.syvalio.discovery.activity.highlights;

import com.syvalio.discovery.model.Collection;

import java.util.List;

interface HighlightsMvpView {

    void showCollections(List<Collection> collections, boolean resetCollections);

    void showError();

    void hideRefreshing();
}
