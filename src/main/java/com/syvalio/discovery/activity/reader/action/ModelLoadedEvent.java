/*
 * Wraps a loaded MagazineModel as an event; the model is read only by toString.
 */
package com.syvalio.discovery.activity.reader.action;

import com.syvalio.discovery.content.model.MagazineModel;

public class ModelLoadedEvent implements Event {
    private final MagazineModel model;

    public ModelLoadedEvent(MagazineModel model) {
        this.model = model;
    }

    @Override public String toString() {
        return "ModelLoadedEvent " + model;
    }
}
