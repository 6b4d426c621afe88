package com.syvalio.discovery;

import android.view.View;

final class Library$$Lambda$3 implements View.OnClickListener {
    private final Library library;

    Library$$Lambda$3(Library library) {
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
