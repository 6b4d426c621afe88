/*
 * Single shared, stateless key listener that consumes D-pad left; the private constructor makes
 * instance its only object, so every view can share it.
 */
package com.syvalio.discovery.activity.collections;

import android.view.KeyEvent;
import android.view.View;

final class DpadLeftKeyListener implements View.OnKeyListener {
    static final android.view.View.OnKeyListener instance = new DpadLeftKeyListener();
    
    private DpadLeftKeyListener() {
    }
    
    @Override
    public final boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        // True only for D-pad left, so that key is consumed and other keys pass on.
        return CollectionChannelSubAdapter.isDpadLeft(keyCode);
    }
}
