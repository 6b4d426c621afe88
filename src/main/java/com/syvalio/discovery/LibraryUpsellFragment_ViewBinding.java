package com.syvalio.discovery;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.flexbox.FlexboxLayout;

/**
 * Looks up the fragment's text, signInLayout and startTrial views on construction, where
 * findRequiredViewAsType throws if an id is absent or of another type. unbind nulls those fields
 * and clears the target first, so a second unbind throws IllegalStateException.
 */
public class LibraryUpsellFragment_ViewBinding implements Unbinder {
    private LibraryUpsellFragment target;

    public LibraryUpsellFragment_ViewBinding(LibraryUpsellFragment target, View source) {
        this.target = target;
        target.text = Utils.findRequiredViewAsType(source, R.id.text, "field 'text'", TextView.class);
        target.signInLayout = Utils.findRequiredViewAsType(source, R.id.signInButtons, "field 'signInLayout'", FlexboxLayout.class);
        target.startTrial = Utils.findRequiredViewAsType(source, R.id.startTrial, "field 'startTrial'", Button.class);
    }

    @Override
    public void unbind() {
        LibraryUpsellFragment target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;
        target.text = null;
        target.signInLayout = null;
        target.startTrial = null;
    }
}
