/*
 * Single shared, stateless key listener that consumes D-pad right; the private constructor makes
 * instance its only object, so every view can share it.
 */
package com.syvalio.discovery.activity.collections;

import android.view.KeyEvent;
import android.view.View;

final class DpadRightKeyListener implements View.OnKeyListener {
    static final android.view.View.OnKeyListener instance = new DpadRightKeyListener();
    
    private DpadRightKeyListener() {
    }
    
    @Override
    public final boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        // True only for D-pad right, so that key is consumed and other keys pass on.
        return CollectionChannelSubAdapter.isDpadRight(keyCode);
    }
}
