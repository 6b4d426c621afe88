/*
 * Saves and restores FirstTimePickerActivity's selectedCategoryId and pickedTitleIds through a
 * Bundle, and chains to the BaseActivity handler for inherited state. The helper is built with
 * this class's qualified name as its base key.
 */
package com.syvalio.discovery.activity.firstTimePicker;

import android.os.Bundle;

import com.syvalio.discovery.BaseActivity$$Icepick;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class FirstTimePickerActivity$$Icepick<T extends FirstTimePickerActivity> extends BaseActivity$$Icepick<T> {

    private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();

    private static final Injector.Helper helper
            = new Injector.Helper("com.syvalio.discovery.activity.firstTimePicker.FirstTimePickerActivity$$Icepick.", BUNDLERS);

    @Override
    @SuppressWarnings("unchecked")
    public void restore(T target, Bundle state) {
        // A null bundle means there is no saved state. In that case the fields keep their
        // constructor defaults: -1 and an empty set.
        if (state == null) {
            return;
        }
        target.selectedCategoryId = helper.getLong(state, "selectedCategoryId");
        target.pickedTitleIds = (HashSet<Long>) helper.getSerializable(state, "pickedTitleIds");
        super.restore(target, state);

    }

    @Override
    @SuppressWarnings("unchecked")
    public void save(T target, Bundle state) {
        // The superclass writes its state first. Restore mirrors this in reverse by reading these
        // two fields before delegating.
        super.save(target, state);
        helper.putLong(state, "selectedCategoryId", target.selectedCategoryId);
        helper.putSerializable(state, "pickedTitleIds", target.pickedTitleIds);

    }

}
