package com.syvalio.discovery.activity.reader.action;

import android.view.View;

import com.syvalio.discovery.activity.reader.StandardEventAssembler;
import com.syvalio.discovery.content.model.Action;

import timber.log.Timber;

/**
 * Base {@link View} based {@link PostableActor} that knows show/hide mechanics.
 * It emits events depending on its visiblity state.
 */
public abstract class VisibilityStateActor<T extends View> extends PostableActor<T> {
    protected final StandardEventAssembler eventAssembler;

    /**
     * Default constructor.
     */
    public VisibilityStateActor() {
        this.eventAssembler = new StandardEventAssembler();
    }

    /**
     * Return true if the underlying view control should be brought to the front
     * of the object stack.
     */
    protected abstract boolean shouldBringToFront();

    /**
     * Toggles the visiblity state of the view.
     *
     * If the view is visible it is made invisible. If the view is invisible it
     * is made visible.
     *
     * @return will always return true for visible, false for invisible
     */
    protected final boolean toggle() {
        // A missing or non-VISIBLE view, including INVISIBLE, goes to show(). With no view, show()
        // does nothing but still returns true.
        final T view = getView();
        if ((view == null) || (view.getVisibility() != View.VISIBLE)) {
            return show();
        } else {
            return hide();
        }
    }

    protected final boolean show() {
        final T view = getView();
        if (view != null) {
            // Raising to the front happens even when the view is already visible.
            if (shouldBringToFront()) {
                view.bringToFront();
            }
            // Actions are posted only on an actual change of visibility. Repeated show() calls
            // therefore don't post them again.
            if (view.getVisibility() != View.VISIBLE) {
                view.setVisibility(View.VISIBLE);

                if (interactiveFrame != null) {
                    // Post an assembled event for each visible Action
                    for (Action action : interactiveFrame.getVisibleActions()) {
                        pageController.postToPage(this.pageIndex, action.visitEventAssembler(eventAssembler));
                    }
                }

                Timber.d("Setting visibility VISIBLE for id [%s] (%4dx%4d) : %s",
                        view.getId(), view.getWidth(), view.getHeight(),
                        view.toString());
            }
        }
        return true;
    }

    /**
     * Hides to GONE. The return value is always false.
     */
    protected final boolean hide() {
        final T view = getView();
        // INVISIBLE views also count as shown here. They become GONE and post their invisible
        // actions.
        if ((view != null) && (view.getVisibility() != View.GONE)) {
            view.setVisibility(View.GONE);

            if (interactiveFrame != null) {
                // Post an assembled event for each invisible Action
                for (Action action : interactiveFrame.getInvisibleActions()) {
                    pageController.postToPage(this.pageIndex, action.visitEventAssembler(eventAssembler));
                }
            }

            Timber.d("Setting visibility    GONE for id [%s] (%4dx%4d) : %s",
                    view.getId(), view.getWidth(), view.getHeight(),
                    view.toString());
        }

        return false;
    }
}
