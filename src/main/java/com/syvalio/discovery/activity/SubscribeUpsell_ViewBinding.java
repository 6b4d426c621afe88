/*
 * ButterKnife binding for SubscribeUpsell. The constructor finds the two image views and two
 * buttons in the source view, failing if any is missing or of the wrong type. It routes clicks
 * through debouncing listeners to onClickStartTrial and onClickNotNow, and unbind reverses all of
 * this.
 */
package com.syvalio.discovery.activity;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.syvalio.discovery.R;

public class SubscribeUpsell_ViewBinding implements Unbinder {
  private SubscribeUpsell target;

  private View viewStartTrial;

  private View viewNotNow;

  public SubscribeUpsell_ViewBinding(final SubscribeUpsell target, View source) {
    this.target = target;

    View view;
    // The description string names the field in the exception thrown when the view is absent or
    // not an ImageView.
    target.thumbnailBackground = Utils.findRequiredViewAsType(source, R.id.subscribe_upsell_thumbnail_background, "field 'thumbnailBackground'", ImageView.class);
    target.thumbnail = Utils.findRequiredViewAsType(source, R.id.subscribe_upsell_thumbnail, "field 'thumbnail'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.subscribe_upsell_continue, "method 'onClickStartTrial'");
    viewStartTrial = view;
    // DebouncingOnClickListener drops rapid repeat clicks, so a double tap cannot start the trial
    // flow twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickStartTrial(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.subscribe_upsell_not_now, "method 'onClickNotNow'");
    viewNotNow = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickNotNow(v);
      }
    });
  }

  @Override
  public void unbind() {
    SubscribeUpsell target = this.target;
    // Binding can be cleared only once; a second unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.thumbnailBackground = null;
    target.thumbnail = null;

    // Removing the listeners drops their references to the target activity.
    viewStartTrial.setOnClickListener(null);
    viewStartTrial = null;
    viewNotNow.setOnClickListener(null);
    viewNotNow = null;
  }
}
