/*
 * Indicator view that registers itself with a ViewPager as the pager's page-change listener.
 * onPageScrolled stores the page and the fractional offset and invalidates the view, and onDraw
 * turns them into the bar's position. All three callbacks are forwarded to one optional outer
 * listener, because the pager holds only this view as its listener. setViewPager must run before
 * the bar can draw, and the pager needs an adapter by then.
 */
package com.syvalio.discovery.activity.reader.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.syvalio.discovery.R;

/**
 * A bar under the bound ViewPager, one page wide, that slides along with the pages. It is drawn
 * in the theme's accent colour.
 */
public class UnderlinePageIndicator
  extends View
  implements PageIndicator
{
  private final Paint paint = new Paint(1);
  private ViewPager viewPager;
  private ViewPager.OnPageChangeListener pageChangeListener;
  /**
   * The leftmost visible page during a scroll, as reported by onPageScrolled.
   */
  private int currentPage;
  /**
   * How far the scroll has moved toward the next page, from 0 to 1.
   */
  private float positionOffset;

  public UnderlinePageIndicator(Context context)
  {
    this(context, null);
  }

  public UnderlinePageIndicator(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    TypedArray a = context.obtainStyledAttributes(new int[] { R.attr.colorAccent });
    // Falls back to white when the theme does not define colorAccent.
    paint.setColor(a.getColor(0, 0xFFFFFFFF));
    a.recycle();
  }

  @Override
  protected void onDraw(Canvas canvas)
  {
    super.onDraw(canvas);
    if (viewPager == null) {
      return;
    }
    // The adapter is read on every draw, so a change in page count shows on the next redraw.
    int count = viewPager.getAdapter().getCount();
    if (count == 0) {
      return;
    }
    // Example: width 600, no padding, 3 pages: each page is 200 wide, so page 1 at offset 0.5
    // draws from 300 to 500.
    float pageWidth = (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) count;
    float left = getPaddingLeft() + pageWidth * (currentPage + positionOffset);
    canvas.drawRect(left, getPaddingTop(), left + pageWidth, getHeight() - getPaddingBottom(), paint);
  }

  public void setViewPager(ViewPager view)
  {
    // Binding the same pager again does nothing, so its listener is not reset.
    if (viewPager == view) {
      return;
    }
    if (viewPager != null) {
      // Detaches this view from the old pager's callbacks.
      viewPager.setOnPageChangeListener(null);
    }
    if (view.getAdapter() == null) {
      throw new IllegalStateException("ViewPager does not have adapter instance.");
    }
    viewPager = view;
    // Other listeners register through setOnPageChangeListener and receive forwarded calls.
    viewPager.setOnPageChangeListener(this);
    // Places the bar at the pager's current page before any scroll callback arrives;
    // positionOffset keeps its last value.
    currentPage = viewPager.getCurrentItem();
    invalidate();
  }

  public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener)
  {
    pageChangeListener = listener;
  }

  @Override
  public void onPageScrollStateChanged(int state)
  {
    if (pageChangeListener != null) {
      pageChangeListener.onPageScrollStateChanged(state);
    }
  }

  @Override
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
  {
    currentPage = position;
    this.positionOffset = positionOffset;
    invalidate();
    if (pageChangeListener != null) {
      pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }
  }

  @Override
  public void onPageSelected(int position)
  {
    // The bar follows onPageScrolled, which the pager also calls for a jump without scrolling.
    if (pageChangeListener != null) {
      pageChangeListener.onPageSelected(position);
    }
  }
}
