/*
 * Animated progress bar for content being downloaded, driven by the ContentStatus stream for one
 * id. The arguments carry that id, a standalone-article flag and a presentation class, and
 * onCreate restores them. Each new view subscribes once, and every status update animates the bar
 * toward the normalized progress. When a status is complete, or progress reaches its maximum, the
 * parent NIMReaderContentFragment is asked to remove the bar. initialSetProgress marks the first
 * update for a view: content that is already complete at that point is removed at once, without
 * animation.
 */
package com.syvalio.discovery.activity.reader;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ProgressBar;

import com.syvalio.discovery.R;
import com.syvalio.discovery.content.model.PresentationClass;
import com.syvalio.discovery.model.ContentStatus;
import com.syvalio.discovery.utils.StringUtil;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class DownloadBarFragment extends Fragment {
  /**
   * Log tag built from this class.
   */
  static final String TAG = StringUtil.buildLogTag(DownloadBarFragment.class);

  private static final String ARG_ISSUE_ID = "IssueId";
  private static final String ARG_STANDALONE_ARTICLE = "StandaloneArticle";
  private static final String ARG_PRESENTATION_CLASS = "PresentationClass";

  private ProgressBar progressBar;
  private String issueId;
  boolean standaloneArticle;
  PresentationClass presentationClass;
  Disposable disposable;
  /**
   * Stays true until the first status update for the current view has been handled.
   */
  boolean initialSetProgress = true;

  public static DownloadBarFragment newInstance(String issueId, boolean standaloneArticle, PresentationClass presentationClass) {
    DownloadBarFragment fragment = new DownloadBarFragment();
    Bundle args = new Bundle();
    args.putString(ARG_ISSUE_ID, issueId);
    args.putBoolean(ARG_STANDALONE_ARTICLE, standaloneArticle);
    // The enum is stored by name and rebuilt with valueOf in onCreate, so presentationClass must
    // not be null here.
    args.putString(ARG_PRESENTATION_CLASS, presentationClass.name());
    fragment.setArguments(args);
    return fragment;
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    issueId = getArguments().getString(ARG_ISSUE_ID);
    standaloneArticle = getArguments().getBoolean(ARG_STANDALONE_ARTICLE);
    presentationClass = PresentationClass.valueOf(getArguments().getString(ARG_PRESENTATION_CLASS));
    // Without saved state this is true; otherwise the saved flag is used. onViewCreated resets it
    // to true in either case.
    initialSetProgress = savedInstanceState == null ||
      savedInstanceState.getBoolean("InitialSetProgress");
  }

  @Override public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putBoolean("InitialSetProgress", initialSetProgress);
  }

  @Override public void onAttach(Context context) {
    super.onAttach(context);
    // Only a NIMReader host is accepted; any other context fails here.
    if (!(context instanceof NIMReader)) {
      throw new ClassCastException();
    }
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    // The layout's root is the ProgressBar itself, so the inflated view is cast and returned
    // directly.
    progressBar = (ProgressBar) inflater.inflate(R.layout.fragment_download_bar, container, false);
    return progressBar;
  }

  @Override public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Resetting the flag makes the first update for this new view count as the initial one.
    initialSetProgress = true;
    // onDestroyView disposes and nulls the subscription, so a recreated view subscribes again.
    if (disposable == null) {
      disposable = ContentStatus.getById(issueId).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread())
        .subscribe(contentStatus -> {

          // Read before the branch because both the complete and in-progress paths use the
          // maximum.
          int progressMax = contentStatus.getNormalizedProgressMax();
          if (contentStatus.getState(presentationClass) == ContentStatus.State.COMPLETE) {
            if (initialSetProgress) {
              // We're re-creating this view, but it's already complete.  Just remove it.
              if (isAdded()) {
                ((NIMReaderContentFragment)getParentFragment()).removeDownloadBar();
              }
            }
            else {
              // Animate the progress bar to the max (which should be completed).
              setProgress(progressMax, progressMax);
            }
          }
          else {
            // Example: a normalized progress of 40 with a maximum of 100 animates the bar to 40 of
            // 100, and the bar stays.
            int progress = contentStatus.getNormalizedProgress(standaloneArticle, presentationClass);
            setProgress(progress, progressMax);
          }

          // After the first update, a later complete status animates to full before the bar is
          // removed, rather than vanishing at once.
          initialSetProgress = false;
        });
    }
  }

  @Override public void onDestroyView() {
    super.onDestroyView();
    // Stops updates for the destroyed view, since setProgress touches progressBar.
    if (disposable != null && !disposable.isDisposed()) {
      disposable.dispose();
      disposable = null;
    }
  }

  final void setProgress(int progress, int progressMax) {
    // The maximum is set first so the target progress is measured on the new scale.
    progressBar.setMax(progressMax);
    // Animates the bar's progress property from its current value to the target over 250 ms,
    // slowing as it ends.
    ObjectAnimator animation = ObjectAnimator.ofInt(progressBar, "progress", progress);
    animation.setDuration(250);
    animation.setInterpolator(new DecelerateInterpolator());
    // Only a full bar, for example 100 of 100, gets a listener that removes it when the animation
    // ends or is cancelled.
    if (progress == progressMax) {
      animation.addListener(new Animator.AnimatorListener() {
        @Override public void onAnimationStart(Animator animation) {}
        @Override public void onAnimationRepeat(Animator animation) {}

        @Override public void onAnimationEnd(Animator animation) {
          // The animation can finish after the fragment is detached, so removal is asked for only
          // while it is still added.
          if (isAdded()) {
            ((NIMReaderContentFragment)getParentFragment()).removeDownloadBar();
          }
        }

        @Override public void onAnimationCancel(Animator animation) {
          if (isAdded()) {
            ((NIMReaderContentFragment)getParentFragment()).removeDownloadBar();
          }
        }
      });
    }
    animation.start();
  }
}
