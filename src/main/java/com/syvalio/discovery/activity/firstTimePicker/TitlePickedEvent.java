/*
 * Carries the id of a title whose picked state was just toggled. PickerListFragment posts it, and
 * PickerItemView rows match it against their own title id.
 */
package com.syvalio.discovery.activity.firstTimePicker;

import com.syvalio.discovery.event.BaseOttoEvent;

public class TitlePickedEvent extends BaseOttoEvent {
    long titleId;

    public TitlePickedEvent(long titleId) {
        this.titleId = titleId;
    }
}
