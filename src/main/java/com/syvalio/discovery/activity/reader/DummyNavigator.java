/*
 * Key callback that consumes nothing: each of the four handlers returns false, so every key event
 * is left for other handlers.
 */
package com.syvalio.discovery.activity.reader;

import android.view.KeyEvent;

public class DummyNavigator implements KeyEvent.Callback {
    @Override
    public boolean onKeyDown(int i, KeyEvent keyEvent) {
        return false;
    }

    @Override
    public boolean onKeyLongPress(int i, KeyEvent keyEvent) {
        return false;
    }

    @Override
    public boolean onKeyMultiple(int i, int i2, KeyEvent keyEvent) {
        return false;
    }

    @Override
    public boolean onKeyUp(int i, KeyEvent keyEvent) {
        return false;
    }
}
