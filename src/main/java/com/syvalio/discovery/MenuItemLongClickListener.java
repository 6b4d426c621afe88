/*
 * Shows a menu item's title in a short toast near its action view when that view is long-pressed;
 * Library attaches this to the start-plan action view. The x position comes from the view's
 * on-screen centre, mirrored depending on the layout direction, and the gravity depends on where
 * the view sits relative to the visible frame.
 */
package com.syvalio.discovery;

import android.graphics.Rect;
import android.support.v4.view.ViewCompat;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

final class MenuItemLongClickListener implements View.OnLongClickListener {
    private final Library library;
    private final MenuItem menuItem;

    MenuItemLongClickListener(Library library, MenuItem menuItem) {
        this.library = library;
        this.menuItem = menuItem;
    }

    // Shows the menu item's title as a toast placed near the long-pressed view.
    @Override
    public final boolean onLongClick(View view) {
        CharSequence title = menuItem.getTitle();
        int[] location = new int[2];
        Rect frame = new Rect();
        view.getLocationOnScreen(location);
        view.getWindowVisibleDisplayFrame(frame);
        int width = view.getWidth();
        int height = view.getHeight();
        // For example, location (100, 40) with width 80 and height 48 gives centerX 140 and
        // centerY 64.
        int centerY = location[1] + height / 2;
        int centerX = location[0] + width / 2;
        // When this check returns 0, centerX is mirrored across the display width. For example,
        // width 1080 and centerX 80 give 1000.
        if (ViewCompat.getLayoutDirection(view) == 0) {
            centerX = library.getResources().getDisplayMetrics().widthPixels - centerX;
        }
        Toast toast = Toast.makeText(library, title, 0);
        // A view centred within the visible frame's height gets the toast offset to its own x
        // position. Otherwise the toast uses a different gravity with no x offset.
        if (centerY < frame.height()) {
            toast.setGravity(8388661, centerX, height);
        } else {
            toast.setGravity(81, 0, height);
        }
        toast.show();
        // Returning true consumes the long press.
        return true;
    }
}
