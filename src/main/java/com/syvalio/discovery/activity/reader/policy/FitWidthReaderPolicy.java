/*
 * Fit-width policy that passes true as the last fit-scale argument for every page type, where the
 * base class does so only for long image pages.
 */
package com.syvalio.discovery.activity.reader.policy;

import android.graphics.Rect;

import com.syvalio.discovery.activity.reader.StandardPageAssembler;
import com.syvalio.discovery.content.model.InteractiveObject;
import com.syvalio.discovery.content.model.PageStack;

@SuppressWarnings("unused")
public class FitWidthReaderPolicy extends BaselineReaderPolicy {

    @Override
    public final boolean isFitWidth() {
        return true;
    }

    @Override
    public final float computeFitScale(Rect hostRect, PageStack magazineStack) {
        // Chooses bounds the same way as the base class: the first child's bounds if there is one,
        // otherwise the stack's bounds.
        return StandardPageAssembler.computeFitScale(
                hostRect,
                magazineStack.getChildren().isEmpty()
                        ? magazineStack.bounds
                        : ((InteractiveObject) magazineStack.getChildren().get(0)).bounds,
                true
        );
    }

    @Override
    protected final String getName() {
        return "FitWidth";
    }
}
