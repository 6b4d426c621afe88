/*
 * Opens search mode when the toolbar SearchView's search icon is clicked, by calling
 * Library.handleClick(true).
 */
package com.syvalio.discovery;

import android.view.View;

final class SearchClickListener implements View.OnClickListener {
    private final Library library;

    SearchClickListener(Library library) {
        this.library = library;
    }

    /**
     * Every click is forwarded to handleClick with true.
     */
    @Override
    public final void onClick(View view) {
        library.handleClick(true);
    }
}
