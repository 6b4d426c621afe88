/*
 * Maps a tap's x-coordinate to reader events. A tap in the left or right edge strip turns the page
 * when a page exists in that direction; any other tap toggles the reader chrome. A page turn emits
 * LeavePageEvent before the navigation event and records an analytics page action. Double taps are
 * wrapped as a DoubleTapZoomEvent with no checks.
 */
package com.syvalio.discovery.activity.reader.view;

import android.content.Context;
import android.content.res.Resources;
import android.view.MotionEvent;

import com.syvalio.discovery.R;
import com.syvalio.discovery.activity.reader.NIMReader;
import com.syvalio.discovery.activity.reader.action.DoubleTapZoomEvent;
import com.syvalio.discovery.activity.reader.action.Event;
import com.syvalio.discovery.activity.reader.action.LeavePageEvent;
import com.syvalio.discovery.activity.reader.action.NextPageNavEvent;
import com.syvalio.discovery.activity.reader.action.PrevPageNavEvent;
import com.syvalio.discovery.activity.reader.action.ToggleChromeEvent;
import com.syvalio.discovery.content.model.PageIndex;
import com.syvalio.discovery.metrics.UserAction;
import com.syvalio.discovery.metrics.UserAnalytics;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns reader taps into reader events.
 */
public class TouchGestureListenerHelper {
    /**
     * Width is the screen width from display metrics. Example: width 1080 and edge 100 make x <
     * 100 a left tap and x > 980 a right tap; x = 980 counts as the middle. A right tap casts
     * context to NIMReader, so it must be one.
     */
    public static List<Event> createTapEvents(Context context, int x, String magazineId, PageIndex pageIndex) {
        Resources res = context.getResources();
        int width = res.getDisplayMetrics().widthPixels;
        int edgeTapWidth = res.getDimensionPixelSize(R.dimen.edge_tap_width);
        List<Event> result = new ArrayList<>();
        boolean leftTap = x < edgeTapWidth;
        boolean rightTap = x > (width - edgeTapWidth);
        if (leftTap) {
            // Page 0 has no previous page, so a left tap there only toggles the chrome. The right
            // side instead asks the page controller whether the next index is in range.
            if (pageIndex.getIndex() > 0) {
                result.add(new LeavePageEvent(pageIndex));
                result.add(new PrevPageNavEvent());
                UserAnalytics.getInstance().trackPageEvent(UserAction.READER_TAP_PAGE_LEFT, 0L, magazineId, pageIndex);
            } else {
                result.add(new ToggleChromeEvent());
            }
        } else if (rightTap) {
            if (((NIMReader) context).pageController.isPageInRange(pageIndex.getIndex() + 1)) {
                result.add(new LeavePageEvent(pageIndex));
                result.add(new NextPageNavEvent());
                UserAnalytics.getInstance().trackPageEvent(UserAction.READER_TAP_PAGE_RIGHT, 0L, magazineId, pageIndex);
            } else {
                result.add(new ToggleChromeEvent());
            }
        } else {
            result.add(new ToggleChromeEvent());
        }
        return result;
    }

    public static Event createDoubleTapEvent(MotionEvent e, PageIndex index) {
        return new DoubleTapZoomEvent(index, e);
    }
}
