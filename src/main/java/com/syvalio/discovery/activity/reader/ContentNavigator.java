/*
 * Acts only on key releases; the down, long-press and multiple callbacks all report keys as
 * unhandled. Space and up/down arrows post scroll events to the page at the controller's current
 * page number and orientation. Left and right ask the controller itself to move to the previous or
 * next page.
 */
package com.syvalio.discovery.activity.reader;

import android.view.KeyEvent;

import com.syvalio.discovery.activity.reader.action.NextPageNavEvent;
import com.syvalio.discovery.activity.reader.action.PrevPageNavEvent;
import com.syvalio.discovery.activity.reader.action.ScrollDownFullScreenEvent;
import com.syvalio.discovery.activity.reader.action.ScrollDownPartialScreenEvent;
import com.syvalio.discovery.activity.reader.action.ScrollUpPartialScreenEvent;
import com.syvalio.discovery.content.model.PageIndex;

import timber.log.Timber;

/**
 * Turns key releases into scroll and page navigation events for the page controller.
 */
public class ContentNavigator implements KeyEvent.Callback {

  /**
   * The single controller that both supplies the current page and receives every event.
   */
  private final NIMPageController pageController;

  public ContentNavigator(NIMPageController pageController) {
    this.pageController = pageController;
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Returning false leaves key presses to other handlers, so each action fires once, on release.
    return false;
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    switch (keyCode) {
      case KeyEvent.KEYCODE_SPACE:
        // Space scrolls a full screen down, while the up and down arrows scroll part of a screen.
        pageController.postToPage(currentPageIndex(), new ScrollDownFullScreenEvent());
        return true;

      case KeyEvent.KEYCODE_DPAD_DOWN:
        pageController.postToPage(currentPageIndex(), new ScrollDownPartialScreenEvent());
        return true;

      case KeyEvent.KEYCODE_DPAD_UP:
        pageController.postToPage(currentPageIndex(), new ScrollUpPartialScreenEvent());
        return true;

      case KeyEvent.KEYCODE_DPAD_LEFT:
        // Page changes are not aimed at a page index; the controller decides which page comes
        // next.
        pageController.navigateToPrevPage(new PrevPageNavEvent());
        return true;

      case KeyEvent.KEYCODE_DPAD_RIGHT:
        pageController.navigateToNextPage(new NextPageNavEvent());
        return true;

      // Keys not listed are logged and return false, so the rest of the key handling can still
      // process them.
      default: {
        Timber.d("ZOMG!  Dropping keyup %d on the floor: %s", keyCode, event);
        return false;
      }
    }
  }

  @Override
  public boolean onKeyLongPress(int keyCode, KeyEvent event) {
    return false;
  }

  @Override
  public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
    return false;
  }

  private PageIndex currentPageIndex() {
    // Built on each key release, so the event reaches the page showing at that moment.
    return PageIndex.of(pageController.getPageNumber(), pageController.orientation);
  }
}
