/*
 * A seek bar that shows the current page and treats a tap on its thumb as a separate action.
 * onTouchEvent sees each event before the bar does. On down it records whether the thumb was hit
 * and the start progress. It then feeds the gesture detector, whose single-tap callback fires the
 * thumb listener and marks a click, and lets the bar move. On up it logs either a drag release or
 * a click to analytics. Bus page events move the progress without any touch.
 */
package com.syvalio.discovery.activity.reader.view;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.syvalio.discovery.activity.reader.PageController;
import com.syvalio.discovery.activity.reader.action.BrowsePageEvent;
import com.syvalio.discovery.activity.reader.action.SetPageEvent;
import com.syvalio.discovery.content.model.PageIndex;
import com.syvalio.discovery.metrics.UserAction;
import com.syvalio.discovery.metrics.UserAnalytics;
import com.squareup.otto.Subscribe;

/**
 * Scrubber Seekbar (SeekBar)
 */
public class ScrubberBar extends AppCompatSeekBar
    implements GestureDetector.OnGestureListener {

  private OnThumbClickedListener thumbClickedListener;
  /**
   * True from a down on the thumb until the next up; onSingleTapUp needs it to report a thumb
   * click.
   */
  private boolean pressed;
  private Drawable thumb;
  private PageController pageController;
  /**
   * Set by onSingleTapUp and cleared at the end of every onTouchEvent, so it holds only while the
   * event that produced the tap is being handled.
   */
  private boolean clicked = false;
  /**
   * The progress is recorded at down and at up, so a release that left the page unchanged can be
   * told apart from a drag.
   */
  private int startProgress, endProgress;
  private String issueId;

  public void setIssueId(String id) { issueId = id; }

  public interface OnThumbClickedListener {
    public void onThumbClicked();
  }

  private final GestureDetector gestureDetector;

  public ScrubberBar(final Context context) {
    this(context, null);
  }

  public ScrubberBar(final Context context, final AttributeSet attrs) {
    super(context, attrs);

    gestureDetector = new GestureDetector(context, this);
  }

  @Override
  public boolean onDown(final MotionEvent e) {
    return false;
  }

  @Override
  public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX,
      final float velocityY) {
    return false;
  }

  @Override
  public void onLongPress(final MotionEvent e) {
  }

  @Override
  public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX,
      final float distanceY) {
    return false;
  }

  @Override
  public void onShowPress(final MotionEvent e) {
  }

  @Override
  public boolean onSingleTapUp(final MotionEvent e) {
    boolean thumbHandled = false;

    // The listener is called only for a tap that began on the thumb. A tap elsewhere still counts
    // as a click for analytics.
    if (isOverThumb(e.getX(), e.getY()) && pressed && thumbClickedListener != null) {
      thumbClickedListener.onThumbClicked();
      thumbHandled = true;
    }

    // Track a user-initiated click.
    clicked = true;

    return thumbHandled;
  }

  @Override
  public boolean onTouchEvent(final MotionEvent event) {
    boolean thumbHandled = false;

    if (event.getAction() == MotionEvent.ACTION_DOWN) {
      if (isOverThumb(event.getX(), event.getY())) {
        pressed = true;
        setPressed(true);
        thumbHandled = true;
      }

      // Recorded on every down, whether or not the thumb was hit.
      startProgress = getProgress();
    }

    // The detector runs before the up handling below. Its single-tap callback fires on the up
    // event, so clicked is already set when the release is checked.
    if (gestureDetector != null) {
      gestureDetector.onTouchEvent(event);
    }

    boolean superResult = super.onTouchEvent(event);

    // The event counts as handled if either the thumb or the bar handled it.
    thumbHandled |= superResult;

    if (event.getAction() == MotionEvent.ACTION_UP) {
      pressed = false;
      setPressed(false);
      endProgress = getProgress();

          // A drag release is logged only when the progress changed, the event was not a tap and
          // an issue id is set.
          if (endProgress != startProgress && !clicked && issueId != null)
              UserAnalytics.getInstance().trackIssueEvent(UserAction.ON_RELEASE_SCRUBBER, issueId, 0L);

      // Taps are logged with the progress after the bar has moved, read as a page index in the
      // controller's orientation.
      if (clicked && pageController != null) {
        UserAnalytics.getInstance().trackPageEvent(UserAction.ON_CLICK_SCRUBBER, 0L, issueId, PageIndex.of(getProgress(), pageController.getOrientation()));
      }
    }

    // A click only counts for the event that follows the tap.
    clicked = false;

    return thumbHandled;
  }

  @Override
  public void setThumb(final Drawable t) {
    thumb = t;
    super.setThumb(t);
  }

  private boolean isOverThumb(final float x, final float y) {
    if (thumb == null) {
      return false;
    }

    Rect r = thumb.copyBounds();

    // The thumb bounds are relative to the track. Padding and thumb offset move them into view
    // coordinates before the hit test.
    r.offset(getPaddingLeft() - getThumbOffset(), getPaddingTop());

    return r.contains((int) x, (int) y);
  }

  public void setOnThumbClickedListener(final OnThumbClickedListener listener) {
    thumbClickedListener = listener;
  }

  @Subscribe
  public void onSetPage(final SetPageEvent event) {
    showPage(event.pageIndex);
  }

  @Subscribe
  public void onBrowsePage(final BrowsePageEvent event) {
    showPage(event.pageIndex);
  }

  /**
   * The page index is used directly as the progress value.
   */
  private void showPage(final PageIndex pageIndex) {
    setProgress(pageIndex.getIndex());
    invalidate();
  }
  public void setPageController(PageController controller) {
    pageController = controller;
  }
}
