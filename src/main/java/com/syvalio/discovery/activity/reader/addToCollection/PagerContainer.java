/*
 * Hosts a ViewPager (id div_view_pager) inside a frame layout that lets neighbouring pages draw
 * and be tapped outside the pager's bounds. Each touch is shifted so its starting point lands on
 * the container's center before it is handed to the pager. Taps on the side zones step one page
 * back or forward instead. While a page scroll is running, the container is invalidated so
 * children drawn past the pager's edges are redrawn.
 */
package com.syvalio.discovery.activity.reader.addToCollection;

import android.content.Context;
import android.graphics.Point;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.syvalio.discovery.R;

/**
 * A ViewPager wrapper that handles its touch events when contained
 * children scale beyond the normal bounds of a ViewPager.
 */
public class PagerContainer extends FrameLayout implements ViewPager.OnPageChangeListener {

	/**
	 * Set in onFinishInflate; before inflation finishes it is null, and the methods that use it
	 * would throw.
	 */
	ViewPager viewPager;
	boolean          scrolling = false;

	private Point center    = new Point();
	private Point downPoint = new Point();

	public PagerContainer(Context context) {
		super(context);
		init();
	}

	public PagerContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PagerContainer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Turning off child clipping lets pages drawn beyond the pager's bounds stay visible.
	 */
	private void init() {
		//Disable clipping of children so img outside of its bounds get drawn
		this.setClipChildren(false);
		this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		try {
			this.viewPager = (ViewPager) this.findViewById(R.id.div_view_pager);
			// If the id is missing, viewPager is null and this call throws a NullPointerException,
			// which is rethrown as the IllegalStateException below.
			this.viewPager.addOnPageChangeListener(this);
		} catch (Exception e) {
			throw new IllegalStateException("Root child of PagerContainer must be a ViewPager", e);
		}
	}

	@Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // For example, a 720 by 400 container gives a center of (360, 200).
        this.center.x = w / 2;
        this.center.y = h / 2;
    }

	@Override
	public boolean onTouchEvent(MotionEvent ev) {

		// downX is read before the offset is applied, so on ACTION_UP it holds the raw release
		// position.
		int downX = (int) ev.getX();

		if(ev.getAction()== MotionEvent.ACTION_DOWN ){
			downPoint.x = (int) ev.getX();
			downPoint.y = (int) ev.getY();
		}

		// Shifting by center minus the press point moves the gesture's start to the center while
		// keeping its relative motion; a press at (100, 200) with center (360, 200) is shifted by
		// (260, 0), so it reaches the pager even when it began on a side card.
		ev.offsetLocation(center.x - downPoint.x, center.y - downPoint.y);//Simulate touch center ( cardsize = item size )

		if(ev.getAction()== MotionEvent.ACTION_UP ){
			// A release less than 5 pixels from the press point counts as a tap.
			int distanceTraveled = Math.abs(downX - downPoint.x);

			int cardSize = this.getResources().getDimensionPixelSize(R.dimen.add_to_collection_card_size);

			// The side zones start two thirds of a card width from the center; with center.x at
			// 360 and a card size of 300 they lie left of 160 and right of 560.
			int centerCardRight = center.x + (cardSize * 2 / 3);
			int centerCardLeft  = center.x - (cardSize * 2 / 3);

			if (distanceTraveled < 5) {
				// Both the press and the release must fall in the same side zone.
				if (downX < centerCardLeft && downPoint.x < centerCardLeft) {
					if (this.getCurrentItem() > 0) {
						this.viewPager.setCurrentItem(this.getCurrentItem() - 1);
					}
					// The tap is consumed even on the first page, so it is not forwarded to the
					// pager.
					return true;
				} else if (downX > centerCardRight && downPoint.x > centerCardRight) {
					if (this.getCurrentItem() < this.viewPager.getAdapter().getCount()) {

						this.viewPager.setCurrentItem(this.getCurrentItem() + 1);
					}
					return true;
				}
			}
		}

		// Moves, flings and taps in the middle zone go to the pager with the shifted coordinates.
		return viewPager.dispatchTouchEvent(ev);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (this.scrolling) {
			this.invalidate();
		}
	}

	@Override
	public void onPageSelected(int position) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		// Any state other than idle, whether dragging or settling, counts as scrolling.
		this.scrolling = state != ViewPager.SCROLL_STATE_IDLE;
	}

	public int getCurrentItem() {
		return this.viewPager.getCurrentItem();
	}

	public void setPageMargin(int pageMargin) {
		this.viewPager.setPageMargin(pageMargin);
	}
}
