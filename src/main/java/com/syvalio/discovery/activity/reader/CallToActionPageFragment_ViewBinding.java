/*
 * Binds the views of a call-to-action page into the fields of a CallToActionPageFragment, and
 * routes three buttons to its click methods. The constructor finds each view by id under the given
 * source view. The string passed with each lookup is the description used if that view is missing
 * or has the wrong type. Three clickable views are kept in private fields, and two of them have no
 * field on the fragment. unbind later nulls every fragment field, detaches those three listeners,
 * and can run once per binding.
 */
package com.syvalio.discovery.activity.reader;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.syvalio.discovery.R;
import com.syvalio.discovery.view.TopCropImageView;

public class CallToActionPageFragment_ViewBinding implements Unbinder {
  /**
   * Fragment whose fields are filled. unbind sets this to null, and the null then marks the
   * binding as already cleared.
   */
  private CallToActionPageFragment target;

  /**
   * Kept only so unbind can remove the click listeners. associatedIssueButton and nextStoryButton
   * are not stored anywhere on the fragment.
   */
  private View viewIssuesBrandHubButton;
  private View associatedIssueButton;
  private View nextStoryButton;

  public CallToActionPageFragment_ViewBinding(final CallToActionPageFragment target,
      View source) {
    this.target = target;

    // findRequiredView returns a plain View. findRequiredViewAsType also checks and casts to the
    // given class, as with TextView here.
    target.associatedIssue = Utils.findRequiredView(source, R.id.associatedIssue, "field 'associatedIssue'");
    target.continueReading = Utils.findRequiredViewAsType(source, R.id.continueReading, "field 'continueReading'", TextView.class);
    target.thumbnail = Utils.findRequiredViewAsType(source, R.id.thumbnail, "field 'thumbnail'", ImageView.class);
    target.issueLabel = Utils.findRequiredViewAsType(source, R.id.issueLabel, "field 'issueLabel'", TextView.class);
    target.titleLabel = Utils.findRequiredViewAsType(source, R.id.titleLabel, "field 'titleLabel'", TextView.class);
    target.addToFavoritesBtn = Utils.findRequiredView(source, R.id.addToFavoritesBtn, "field 'addToFavoritesBtn'");
    target.removeFromFavoritesBtn = Utils.findRequiredView(source, R.id.removeFromFavoritesBtn, "field 'removeFromFavoritesBtn'");
    target.issueOpeningProgress = Utils.findRequiredView(source, R.id.issueOpeningProgress, "field 'issueOpeningProgress'");
    target.issueOpeningProgressBar = Utils.findRequiredViewAsType(source, R.id.issueOpeningProgressBar, "field 'issueOpeningProgressBar'", ProgressBar.class);
    target.brandHub = Utils.findRequiredView(source, R.id.brandHub, "field 'brandHub'");
    target.continueReadingBrandHub = Utils.findRequiredViewAsType(source, R.id.continueReadingBrandHub, "field 'continueReadingBrandHub'", TextView.class);
    // This one view is both a fragment field and a click target, so the same instance goes into
    // target.viewIssuesBrandHub and viewIssuesBrandHubButton.
    View view = Utils.findRequiredView(source, R.id.viewIssuesBrandHub, "field 'viewIssuesBrandHub' and method 'viewIssues'");
    target.viewIssuesBrandHub = view;
    viewIssuesBrandHubButton = view;
    // The debouncing listener drops repeat clicks that arrive in quick succession, then calls
    // doClick, which forwards to the fragment's viewIssues.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.viewIssues();
      }
    });
    target.addToFavoritesBrandHub = Utils.findRequiredView(source, R.id.addToFavoritesBrandHub, "field 'addToFavoritesBrandHub'");
    target.removeFromFavoritesBrandHub = Utils.findRequiredView(source, R.id.removeFromFavoritesBrandHub, "field 'removeFromFavoritesBrandHub'");
    target.relatedContent = Utils.findRequiredViewAsType(source, R.id.relatedContent, "field 'relatedContent'", RelativeLayout.class);
    target.nextStory = Utils.findRequiredView(source, R.id.nextStory, "field 'nextStory'");
    target.collectionNextStory = Utils.findRequiredViewAsType(source, R.id.collectionNextStory, "field 'collectionNextStory'", TextView.class);
    target.thumbnailNextStory = Utils.findRequiredViewAsType(source, R.id.thumbnailNextStory, "field 'thumbnailNextStory'", TopCropImageView.class);
    target.thumbnailNextStoryOverlay = Utils.findRequiredView(source, R.id.thumbnailNextStoryOverlay, "field 'thumbnailNextStoryOverlay'");
    target.titleLabelNextStory = Utils.findRequiredViewAsType(source, R.id.titleLabelNextStory, "field 'titleLabelNextStory'", TextView.class);
    target.storyTitleLabelNextStory = Utils.findRequiredViewAsType(source, R.id.storyTitleLabelNextStory, "field 'storyTitleLabelNextStory'", TextView.class);
    target.openingProgressNextStory = Utils.findRequiredView(source, R.id.openingProgressNextStory, "field 'openingProgressNextStory'");
    target.openingProgressBarNextStory = Utils.findRequiredViewAsType(source, R.id.openingProgressBarNextStory, "field 'openingProgressBarNextStory'", ProgressBar.class);
    target.lastStory = Utils.findRequiredView(source, R.id.lastStory, "field 'lastStory'");
    target.collectionLastStory = Utils.findRequiredViewAsType(source, R.id.collectionLastStory, "field 'collectionLastStory'", TextView.class);
    // Looked up for its click only. The description names just the method because no fragment
    // field receives this view.
    view = Utils.findRequiredView(source, R.id.associatedIssueButton, "method 'associatedIssueClick'");
    associatedIssueButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.associatedIssueClick();
      }
    });
    // Same pattern as the associated-issue button: a click-only view whose taps reach
    // nextStoryClick on the fragment.
    view = Utils.findRequiredView(source, R.id.nextStoryButton, "method 'nextStoryClick'");
    nextStoryButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.nextStoryClick();
      }
    });
  }

  @Override
  public void unbind() {
    // The fragment is read into a local before the field is cleared, so the code below can still
    // null its views.
    CallToActionPageFragment target = this.target;
    // A second unbind on the same binding fails here instead of touching views that were already
    // released.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clearing every bound field drops the fragment's references to the view hierarchy.
    target.associatedIssue = null;
    target.continueReading = null;
    target.thumbnail = null;
    target.issueLabel = null;
    target.titleLabel = null;
    target.addToFavoritesBtn = null;
    target.removeFromFavoritesBtn = null;
    target.issueOpeningProgress = null;
    target.issueOpeningProgressBar = null;
    target.brandHub = null;
    target.continueReadingBrandHub = null;
    target.viewIssuesBrandHub = null;
    target.addToFavoritesBrandHub = null;
    target.removeFromFavoritesBrandHub = null;
    target.relatedContent = null;
    target.nextStory = null;
    target.collectionNextStory = null;
    target.thumbnailNextStory = null;
    target.thumbnailNextStoryOverlay = null;
    target.titleLabelNextStory = null;
    target.storyTitleLabelNextStory = null;
    target.openingProgressNextStory = null;
    target.openingProgressBarNextStory = null;
    target.lastStory = null;
    target.collectionLastStory = null;

    // The anonymous listeners capture the fragment, so they are detached from the three views
    // before the views are released.
    viewIssuesBrandHubButton.setOnClickListener(null);
    viewIssuesBrandHubButton = null;
    associatedIssueButton.setOnClickListener(null);
    associatedIssueButton = null;
    nextStoryButton.setOnClickListener(null);
    nextStoryButton = null;
  }
}
