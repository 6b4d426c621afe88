/*
 * Connects AddToCollectionFragment's view fields and its click handler to views in an inflated
 * layout, and undoes that wiring in unbind. The constructor looks up each view by id and fails if
 * one is missing or has the wrong type. unbind clears the same fields and removes the listener,
 * and can run only once per binding, because a second call throws.
 */
package com.syvalio.discovery.activity.reader.addToCollection;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.syvalio.discovery.R;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

public class AddToCollectionFragment_ViewBinding implements Unbinder {
    private AddToCollectionFragment target;

    /**
     * The clicked view is kept so that unbind can detach the listener from that same view.
     */
    private View clickView;

    public AddToCollectionFragment_ViewBinding(final AddToCollectionFragment target, View source) {
        this.target = target;

        View view;
        // findRequiredViewAsType throws, naming the quoted field, when the id is absent from the
        // layout or the view there has a different type.
        target.noteEdit = Utils.findRequiredViewAsType(source, R.id.editText, "field 'noteEdit'", EditText.class);
        target.slidingLayout = Utils.findRequiredViewAsType(source, R.id.sliding_layout, "field 'slidingLayout'", SlidingUpPanelLayout.class);
        target.mainLayout = Utils.findRequiredViewAsType(source, R.id.main_layout, "field 'mainLayout'", LinearLayout.class);
        target.pagerContainer = Utils.findRequiredViewAsType(source, R.id.pager_container, "field 'pagerContainer'", PagerContainer.class);
        target.collectionsSpinner = Utils.findRequiredViewAsType(source, R.id.collections_spinner, "field 'collectionsSpinner'", RecyclerView.class);
        target.collectionsLayout = Utils.findRequiredViewAsType(source, R.id.collections_layout, "field 'collectionsLayout'", ViewGroup.class);
        target.collectionsLabel = Utils.findRequiredViewAsType(source, R.id.my_collections, "field 'collectionsLabel'", TextView.class);
        view = Utils.findRequiredView(source, R.id.btnClickHere, "method 'onClick'");
        clickView = view;
        // The debouncing listener filters rapid repeat clicks, so one burst of taps reaches
        // onClick only once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick();
            }
        });
    }

    @Override
    public void unbind() {
        AddToCollectionFragment target = this.target;
        // A null target means unbind already ran for this binding.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.noteEdit = null;
        target.slidingLayout = null;
        target.mainLayout = null;
        target.pagerContainer = null;
        target.collectionsSpinner = null;
        target.collectionsLayout = null;
        target.collectionsLabel = null;

        // Removing the listener drops the anonymous listener's reference to the fragment, so the
        // view no longer holds the fragment in memory.
        clickView.setOnClickListener(null);
        clickView = null;
    }
}
