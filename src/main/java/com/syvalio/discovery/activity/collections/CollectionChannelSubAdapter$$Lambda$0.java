package com.syvalio.discovery.activity.collections;

import android.view.KeyEvent;
import android.view.View;

final /* synthetic */ class CollectionChannelSubAdapter$$Lambda$0 implements View.OnKeyListener {
    static final android.view.View.OnKeyListener instance = new CollectionChannelSubAdapter$$Lambda$0();
    
    private CollectionChannelSubAdapter$$Lambda$0() {
    }
    
    @Override
    public final boolean onKey(View view, int i, KeyEvent keyEvent) {
        // True only for D-pad right, so that key is consumed and other keys pass on.
        return CollectionChannelSubAdapter.isDpadRight(i);
    }
}
