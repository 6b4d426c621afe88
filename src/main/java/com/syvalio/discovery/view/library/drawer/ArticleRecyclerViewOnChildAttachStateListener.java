/*
 * Registers a child view's tagged event-bus subscriber with Events when the RecyclerView attaches
 * that child to the window, and unregisters it on detach, so only attached children receive
 * events; children without the tag are ignored.
 */
package com.syvalio.discovery.view.library.drawer;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.syvalio.discovery.R;
import com.syvalio.discovery.event.Events;

public class ArticleRecyclerViewOnChildAttachStateListener implements RecyclerView.OnChildAttachStateChangeListener {
    @Override
    public final void onChildViewAttachedToWindow(View view) {
        if (view.getTag(R.id.eventBusSubscriber) != null) {
            Events.register(view.getTag(R.id.eventBusSubscriber));
        }
    }

    @Override
    public final void onChildViewDetachedFromWindow(View view) {
        if (view.getTag(R.id.eventBusSubscriber) != null) {
            Events.unregister(view.getTag(R.id.eventBusSubscriber));
        }
    }
}
