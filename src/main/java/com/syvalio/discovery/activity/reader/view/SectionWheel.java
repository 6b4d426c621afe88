package com.syvalio.discovery.activity.reader.view;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

import com.syvalio.discovery.activity.reader.PageController;
import com.syvalio.discovery.activity.reader.action.BrowsePageEvent;
import com.syvalio.discovery.activity.reader.action.SetPageEvent;
import com.syvalio.discovery.content.model.Article;
import com.syvalio.discovery.content.model.MagazineModel;
import com.syvalio.discovery.content.model.PageIndex;
import com.syvalio.discovery.metrics.UserAction;
import com.syvalio.discovery.metrics.UserAnalytics;
import com.syvalio.discovery.utils.StringUtil;
import com.squareup.otto.Subscribe;

import timber.log.Timber;

/**
 * A Gallery of index entries kept in step with page events from the bus. The adapter must be a
 * SectionWheelAdapter.
 */
public class SectionWheel extends Gallery {
  protected static final String tag = StringUtil.buildLogTag(SectionWheel.class);
  protected boolean touching;
  protected PageController pageController;
  private boolean suppressBrowse = false;
  private String issueId;
  public void setIssueId(String issueId) {
    this.issueId = issueId;
  }
  public SectionWheel(final Context context) {
    super(context);
    initialize();
  }
  public SectionWheel(final Context context, final AttributeSet attrs) {
    super(context, attrs);
    initialize();
  }
  public SectionWheel(final Context context, final AttributeSet attrs, final int defStyle) {
    super(context, attrs, defStyle);
    initialize();
  }

  private void initialize() {
    touching = false;
    // Selection callbacks come only after a fling settles, not for each item passed during it.
    setCallbackDuringFling(false);
  }

  public boolean onSingleTapUp(final MotionEvent e) {
    boolean val = super.onSingleTapUp(e);
    onDown(e);
    return val;
  }

  public boolean onTouchEvent(final MotionEvent e) {
    int action = e.getAction();
    switch(action) {
      case MotionEvent.ACTION_CANCEL:
      // Adapter notifications turned off in onScroll are turned on again here on up or cancel.
      case MotionEvent.ACTION_UP: {
        // Casting to our SectionWheelAdapter so we can call setNotifyEnabled()
        if(getAdapter() != null)
          ((SectionWheelAdapter) getAdapter()).setNotifyEnabled(true);
        touching = false;
        break;
      }
      case MotionEvent.ACTION_DOWN:
        touching = true;
        break;
    }
    return super.onTouchEvent(e);
  }

  /**
   * Switches the page controller from READ to BROWSE mode instead of scrolling. In any other case
   * the wheel scrolls with adapter notifications disabled.
   */
  @Override
  public boolean onScroll(final MotionEvent e1, final MotionEvent e2, float distanceX, final float distanceY) {
    boolean val;
    if(pageController == null || pageController.getMode() != PageController.Mode.READ) {
      // Casting to our SectionWheelAdapter so we can call setNotifyEnabled()
      if(getAdapter() != null)
        ((SectionWheelAdapter) getAdapter()).setNotifyEnabled(false);
      val = super.onScroll(e1, e2, distanceX, distanceY);
    } else {
      val = true;
      pageController.setMode(PageController.Mode.BROWSE);
    }
    return val;
  }

  @Override
  public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
    // super is not called, so the wheel does not fling. Only the release is tracked.
    UserAnalytics.getInstance().trackIssueEvent(UserAction.ON_RELEASE_WHEEL, issueId, 0L);
    return false;
  }

  public void setPageController(final PageController pageController) {
    this.pageController = pageController;
  }

  @Subscribe
  public void onSetPage(final SetPageEvent event) {
    selectPage(event.pageIndex);
  }

  @Subscribe
  public void onBrowsePage(final BrowsePageEvent event) {
    selectPage(event.pageIndex);
  }

  /**
   * Matches are tried in order: description, subtitle, non-empty tagline, then equality. The first
   * entry found wins. The description check applies only to Article entries.
   */
  private void selectPage(final PageIndex pageIndex) {
    final SectionWheelAdapter adapter = (SectionWheelAdapter) getAdapter();
    int position;
    int originalIndex = pageIndex.getIndex();
    final Article pagerArticle = adapter.magazine.getArticle(PageIndex.of(originalIndex, adapter.magazine.orientation));
    MagazineModel.IndexEntry match = null;
    if (pagerArticle != null) {
      // first priority: if they both have a description and the description field of each are equal
      for (final MagazineModel.IndexEntry description : adapter.entries) {
        if (description instanceof Article && pagerArticle.description != null && pagerArticle.description.equals(((Article)description).description)) {
          match = description;
          break;
        }
      }
      if (match == null) {
        // second priority: if they both have the same subtitle
        for (final MagazineModel.IndexEntry subtitle : adapter.entries) {
          if (pagerArticle.subtitle != null && pagerArticle.subtitle.equals(subtitle.getSubtitle())) {
            match = subtitle;
            break;
          }
        }
      }
      if (match == null) {
        // third priority: if they both have the same tagline
        for (final MagazineModel.IndexEntry tagLine : adapter.entries) {
          if (!"".equals(pagerArticle.getTitle()) && pagerArticle.getTitle().equals(tagLine.getTitle())) {
            match = tagLine;
            break;
          }
        }
      }
      if (match == null) {
        for (final MagazineModel.IndexEntry article : adapter.entries) {
          if (pagerArticle.equals(article)) {
            match = article;
            break;
          }
        }
      }
    }

    if (match != null) {
      adapter.selectedPosition = adapter.entries.indexOf(match);
      position = adapter.selectedPosition;
    } else {
      // No position selected yet: use the last entry starting at or before the page.
      if (adapter.selectedPosition == -1) {
        int index = -1;
        // Counts the entries starting at or before the page and skips those with no start for this
        // orientation. The loop stops at the first later entry, so entries must be in start order.
        // For starts 0, 4 and 10 and page 6, the index is 1.
        for (final MagazineModel.IndexEntry entry : adapter.entries) {
          final PageIndex startIndex = entry.getIndex(adapter.magazine.orientation);

          if (startIndex == null) {
            Timber.e("No navigation information for this orientation: %s", entry);
            continue;
          }
          if (startIndex.getIndex() > originalIndex) {
            break;
          }

          index += 1;
        }
        adapter.selectedPosition = index;
      }
      // -1 (the page is before the first entry) falls back to position 0.
      position = Math.max(0, adapter.selectedPosition);
    }

    if (-1 == getSelectedItemPosition() || position != getSelectedItemPosition()) {
      // Set before setSelection so the next onPositionSelected does not send a BrowsePageEvent
      // back for a page change that came from the bus.
      suppressBrowse = true;
      setSelection(position);
    }
  }

  /**
   * A suppressed selection is dropped only once. The flag is cleared after every call.
   * pageController must be set when a selection is not suppressed.
   */
  public final void onPositionSelected(final int position) {
    if (!suppressBrowse) {
      pageController.post(new BrowsePageEvent(PageIndex.of(position, pageController.getOrientation()),
          pageController.getGroupStartPage(position)));
    }
    suppressBrowse = false;
  }

  @Override
  public void onRestoreInstanceState(final Parcelable state) {
    super.onRestoreInstanceState(state);

    // Restoring the selection must not post a browse event.
    suppressBrowse = true;

    if (pageController == null) {
      // Without a page controller, fall back to the first entry.
      setSelection(0);
      return;
    }
    setSelection(pageController.getPageNumber());
  }
}
