/*
 * Draws a row or column of page dots for a bound ViewPager, filling one dot to mark the current
 * page, and lets touches on the strip drive the pager. setViewPager registers this view as the
 * pager's page-change listener. The scroll, select and state callbacks update currentPage,
 * selectedPage, pageOffset and scrollState and then invalidate, and onDraw reads those fields to
 * place the filled dot. Each callback is also passed on to an optional listener set with
 * setOnPageChangeListener. A touch fake-drags the pager once it moves past the touch slop, or
 * steps one page when it is a tap, and the current page survives state save and restore through
 * SavedState.
 */
package com.syvalio.discovery.activity.reader.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewConfigurationCompat;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.syvalio.discovery.R;

public class CirclePageIndicator
  extends View
  implements PageIndicator
{
  /**
   * The three paints are anti-aliased: pagePaint fills the unselected dots, strokePaint outlines
   * every dot, and fillPaint draws the current-page dot.
   */
  private final Paint pagePaint = new Paint(1);
  private final Paint strokePaint = new Paint(1);
  private final Paint fillPaint = new Paint(1);
  private boolean centered;
  private ViewPager viewPager;
  private ViewPager.OnPageChangeListener pageChangeListener;
  /**
   * currentPage follows scrolling and holds the page the pager is moving from, while selectedPage
   * changes only in onPageSelected and on restore; snap chooses which of the two the filled dot
   * uses.
   */
  private int currentPage;
  private int selectedPage;
  private float radius;
  private int touchSlop;
  /**
   * lastMotionX and activePointerId are -1 while no gesture is tracked; activePointerId holds a
   * pointer id rather than an index, so it stays valid as other fingers go down or up.
   */
  private float lastMotionX = -1.0F;
  private int activePointerId = -1;
  private boolean isDragging;
  private float pageOffset;
  /**
   * The last pager scroll state, read by onPageSelected.
   */
  private int scrollState;
  /**
   * 0 for a horizontal strip and 1 for a vertical one, as setOrientation enforces.
   */
  private int orientation;
  private boolean snap;
  
  public CirclePageIndicator(Context context)
  {
    this(context, null);
  }
  
  public CirclePageIndicator(Context context, AttributeSet attrs)
  {
    this(context, attrs, 0);
  }
  
  public CirclePageIndicator(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
    // In the layout editor the constructor stops here, so the paints keep their defaults and
    // radius and touchSlop stay 0.
    if (isInEditMode()) {
      return;
    }
    Resources res = getResources();
    int defaultPageColor = res.getColor(R.color.default_circle_indicator_page_color);
    int defaultFillColor = res.getColor(R.color.default_circle_indicator_fill_color);
    int defaultOrientation = res.getInteger(R.integer.default_circle_indicator_orientation);
    int defaultStrokeColor = res.getColor(R.color.default_circle_indicator_stroke_color);
    float defaultStrokeWidth = res.getDimension(R.dimen.default_circle_indicator_stroke_width);
    float defaultRadius = res.getDimension(R.dimen.default_circle_indicator_radius);
    boolean defaultCentered = res.getBoolean(R.bool.default_circle_indicator_centered);
    boolean defaultSnap = res.getBoolean(R.bool.default_circle_indicator_snap);
    // Each styled attribute is read by index from this array and falls back to the resource
    // default loaded above when the layout does not set it; the array is recycled once all values
    // are read.
    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CirclePageIndicator, defStyle, 0);
    centered = a.getBoolean(2, defaultCentered);
    orientation = a.getInt(0, defaultOrientation);
    pagePaint.setStyle(Paint.Style.FILL);
    pagePaint.setColor(a.getColor(4, defaultPageColor));
    strokePaint.setStyle(Paint.Style.STROKE);
    strokePaint.setColor(a.getColor(7, defaultStrokeColor));
    strokePaint.setStrokeWidth(a.getDimension(8, defaultStrokeWidth));
    fillPaint.setStyle(Paint.Style.FILL);
    fillPaint.setColor(a.getColor(3, defaultFillColor));
    radius = a.getDimension(5, defaultRadius);
    snap = a.getBoolean(6, defaultSnap);
    Drawable background = a.getDrawable(1);
    if (background != null) {
      setBackgroundDrawable(background);
    }
    a.recycle();
    ViewConfiguration configuration = ViewConfiguration.get(context);
    // Paging touch slop is the distance a finger must travel before a touch counts as a drag
    // rather than a tap.
    touchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(configuration);
  }
  
  public void setCentered(boolean centered)
  {
    this.centered = centered;
    invalidate();
  }
  
  public void setPageColor(int pageColor)
  {
    pagePaint.setColor(pageColor);
    invalidate();
  }
  
  public int getPageColor()
  {
    return pagePaint.getColor();
  }
  
  public void setFillColor(int fillColor)
  {
    fillPaint.setColor(fillColor);
    invalidate();
  }
  
  public int getFillColor()
  {
    return fillPaint.getColor();
  }
  
  /**
   * Only 0 and 1 are accepted, and any other value throws and leaves the orientation unchanged; a
   * change requests layout because onMeasure swaps the axes.
   */
  public void setOrientation(int orientation)
  {
    switch (orientation)
    {
    case 0: 
    case 1: 
      this.orientation = orientation;
      requestLayout();
      break;
    default: 
      throw new IllegalArgumentException("Orientation must be either HORIZONTAL or VERTICAL.");
    }
  }
  
  public int getOrientation()
  {
    return orientation;
  }
  
  public void setStrokeColor(int strokeColor)
  {
    strokePaint.setColor(strokeColor);
    invalidate();
  }
  
  public int getStrokeColor()
  {
    return strokePaint.getColor();
  }
  
  public void setStrokeWidth(float strokeWidth)
  {
    strokePaint.setStrokeWidth(strokeWidth);
    invalidate();
  }
  
  public float getStrokeWidth()
  {
    return strokePaint.getStrokeWidth();
  }
  
  public void setRadius(float radius)
  {
    this.radius = radius;
    invalidate();
  }
  
  public float getRadius()
  {
    return radius;
  }
  
  public void setSnap(boolean snap)
  {
    this.snap = snap;
    invalidate();
  }
  
  /**
   * Nothing is drawn without a bound pager or with an empty adapter. Dots are spaced three radii
   * apart along the long axis, starting one radius in from the leading padding, and centering
   * shifts the start so the row sits midway. Example: width 200, no padding, radius 5 and four
   * pages give threeRadius 15 and longOffset 5 + 100 - 30 = 75, so the dots sit at 75, 90, 105 and
   * 120.
   */
  @Override
  protected void onDraw(Canvas canvas)
  {
    super.onDraw(canvas);
    if (viewPager == null) {
      return;
    }
    int count = viewPager.getAdapter().getCount();
    if (count == 0) {
      return;
    }
    // A current page past the end is clamped to the last page through the pager; this pass draws
    // nothing, and the invalidate in setCurrentItem draws again.
    if (currentPage >= count)
    {
      setCurrentItem(count - 1);
      return;
    }
    int longSize;
    int longPaddingBefore;
    int longPaddingAfter;
    int shortPaddingBefore;
    if (orientation == 0)
    {
      longSize = getWidth();
      longPaddingBefore = getPaddingLeft();
      longPaddingAfter = getPaddingRight();
      shortPaddingBefore = getPaddingTop();
    }
    else
    {
      longSize = getHeight();
      longPaddingBefore = getPaddingTop();
      longPaddingAfter = getPaddingBottom();
      shortPaddingBefore = getPaddingLeft();
    }
    float threeRadius = radius * 3.0F;
    float shortOffset = shortPaddingBefore + radius;
    float longOffset = longPaddingBefore + radius;
    if (centered) {
      longOffset += (longSize - longPaddingBefore - longPaddingAfter) / 2.0F - count * threeRadius / 2.0F;
    }
    float dX;
    float dY;
    
    // Page dots shrink by half the stroke width so the stroke fits inside the radius
    float radius = this.radius;
    if (strokePaint.getStrokeWidth() > 0.0F) {
      radius -= strokePaint.getStrokeWidth() / 2.0F;
    }
    for (int iLoop = 0; iLoop < count; iLoop++)
    {
      float drawLong = longOffset + iLoop * threeRadius;
      if (orientation == 0)
      {
        dX = drawLong;
        dY = shortOffset;
      }
      else
      {
        dX = shortOffset;
        dY = drawLong;
      }
      if (pagePaint.getAlpha() > 0) {
        canvas.drawCircle(dX, dY, radius, pagePaint);
      }
      // The outline is drawn only when the page dot was shrunk, so a stroke width of 0 leaves only
      // the filled dots. Example: stroke 2 and radius 5 give page dots of radius 4 with an outline
      // circle at 5.
      if (radius != this.radius) {
        canvas.drawCircle(dX, dY, this.radius, strokePaint);
      }
    }
    // With snap the filled dot jumps to selectedPage; otherwise it sits at currentPage and slides
    // by pageOffset of one spacing. Example: currentPage 1, pageOffset 0.4 and radius 5 give cx =
    // 15 + 6 = 21 past longOffset.
    float cx = snap ? selectedPage : currentPage;
    cx *= threeRadius;
    if (!snap) {
      cx += pageOffset * threeRadius;
    }
    if (orientation == 0)
    {
      dX = cx + longOffset;
      dY = shortOffset;
    }
    else
    {
      dX = shortOffset;
      dY = cx + longOffset;
    }
    canvas.drawCircle(dX, dY, this.radius, fillPaint);
  }
  
  /**
   * Returns false only when there is no bound pager or its adapter is empty; every other event is
   * consumed.
   */
  @Override
  public boolean onTouchEvent(MotionEvent ev)
  {
    if (super.onTouchEvent(ev)) {
      return true;
    }
    if ((viewPager == null) || (viewPager.getAdapter().getCount() == 0)) {
      return false;
    }
    // Masking with 0xFF strips the pointer index, so the switch sees the bare action: 0 down, 1
    // up, 2 move, 3 cancel, and 5 and 6 for an extra pointer going down or up.
    int action = ev.getAction() & 0xFF;
    switch (action)
    {
    case 0: 
      activePointerId = MotionEventCompat.getPointerId(ev, 0);
      lastMotionX = ev.getX();
      break;
    case 2: 
      int activePointerIndex = MotionEventCompat.findPointerIndex(ev, activePointerId);
      float x = MotionEventCompat.getX(ev, activePointerIndex);
      float deltaX = x - lastMotionX;
      // lastMotionX moves only while dragging, so before the slop is crossed deltaX is still
      // measured from the down position.
      if ((!isDragging) && (Math.abs(deltaX) > touchSlop)) {
        isDragging = true;
      }
      if (isDragging)
      {
        lastMotionX = x;
        // The first move past the slop starts a fake drag and later moves reuse it; if the pager
        // will not start one, the delta is dropped.
        if ((viewPager.isFakeDragging()) || (viewPager.beginFakeDrag())) {
          viewPager.fakeDragBy(deltaX);
        }
      }
      break;
    case 3: 
    case 1: 
      // A tap in the outer thirds moves one page back or forward
      if (!isDragging)
      {
        // Example: width 300 gives halfWidth 150 and sixthWidth 50, so x below 100 goes back and x
        // above 200 goes forward, except at the first or last page. A cancel in those regions is
        // consumed without changing page.
        int count = viewPager.getAdapter().getCount();
        int width = getWidth();
        float halfWidth = width / 2.0F;
        float sixthWidth = width / 6.0F;
        if ((currentPage > 0) && (ev.getX() < halfWidth - sixthWidth))
        {
          if (action != 3) {
            viewPager.setCurrentItem(currentPage - 1);
          }
          return true;
        }
        if ((currentPage < count - 1) && (ev.getX() > halfWidth + sixthWidth))
        {
          if (action != 3) {
            viewPager.setCurrentItem(currentPage + 1);
          }
          return true;
        }
      }
      // Any up or cancel not taken as a tap clears the drag state and ends a fake drag, so the
      // pager settles on a page.
      isDragging = false;
      activePointerId = -1;
      if (viewPager.isFakeDragging()) {
        viewPager.endFakeDrag();
      }
      break;
    // The new pointer becomes the active one and tracking restarts from its position, so the next
    // move does not jump.
    case 5: 
      int index = MotionEventCompat.getActionIndex(ev);
      lastMotionX = MotionEventCompat.getX(ev, index);
      activePointerId = MotionEventCompat.getPointerId(ev, index);
      break;
    case 6: 
      int pointerIndex = MotionEventCompat.getActionIndex(ev);
      int pointerId = MotionEventCompat.getPointerId(ev, pointerIndex);
      // When the active pointer lifts, the other of the first two pointers takes over, and
      // lastMotionX is then read from whichever pointer is active.
      if (pointerId == activePointerId)
      {
        int newPointerIndex = pointerIndex == 0 ? 1 : 0;
        activePointerId = MotionEventCompat.getPointerId(ev, newPointerIndex);
      }
      lastMotionX = MotionEventCompat.getX(ev, MotionEventCompat.findPointerIndex(ev, activePointerId));
    }
    return true;
  }
  
  /**
   * Rebinding the same pager does nothing. The old pager's listener is cleared, and the new pager
   * must already have an adapter because onDraw, onTouchEvent and measureWidth read its count.
   * This view takes the pager's listener slot, so other listeners go through
   * setOnPageChangeListener.
   */
  public void setViewPager(ViewPager view)
  {
    if (viewPager == view) {
      return;
    }
    if (viewPager != null) {
      viewPager.setOnPageChangeListener(null);
    }
    if (view.getAdapter() == null) {
      throw new IllegalStateException("ViewPager does not have adapter instance.");
    }
    viewPager = view;
    viewPager.setOnPageChangeListener(this);
    invalidate();
  }
  
  /**
   * Needs a bound pager; currentPage is set at once so the dot moves without waiting for a pager
   * callback.
   */
  public void setCurrentItem(int item)
  {
    if (viewPager == null) {
      throw new IllegalStateException("ViewPager has not been bound.");
    }
    viewPager.setCurrentItem(item);
    currentPage = item;
    invalidate();
  }
  
  @Override
  public void onPageScrollStateChanged(int state)
  {
    scrollState = state;
    if (pageChangeListener != null) {
      pageChangeListener.onPageScrollStateChanged(state);
    }
  }
  
  @Override
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
  {
    currentPage = position;
    pageOffset = positionOffset;
    invalidate();
    if (pageChangeListener != null) {
      pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }
  }
  
  /**
   * Without snap, a selection made mid-scroll is ignored here because onPageScrolled already
   * tracks the position; scroll state 0 is idle, when no scroll callbacks follow.
   */
  @Override
  public void onPageSelected(int position)
  {
    if ((snap) || (scrollState == 0))
    {
      currentPage = position;
      selectedPage = position;
      invalidate();
    }
    if (pageChangeListener != null) {
      pageChangeListener.onPageSelected(position);
    }
  }
  
  public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener)
  {
    pageChangeListener = listener;
  }
  
  /**
   * In vertical orientation the long-axis size goes to the height and the dot thickness to the
   * width.
   */
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    if (orientation == 0) {
      setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
    } else {
      setMeasuredDimension(measureHeight(widthMeasureSpec), measureWidth(heightMeasureSpec));
    }
  }
  
  /**
   * An exact spec (1073741824) or an unbound pager takes the spec size as it is. Otherwise the
   * size fits count dots of diameter 2r with one radius between neighbours, plus padding and one
   * pixel, capped under AT_MOST (Integer.MIN_VALUE). Example: four pages, radius 5 and no padding
   * give 40 + 15 + 1 = 56.
   */
  private int measureWidth(int widthMeasureSpec)
  {
    int result;
    int specMode = View.MeasureSpec.getMode(widthMeasureSpec);
    int specSize = View.MeasureSpec.getSize(widthMeasureSpec);
    if ((specMode == 1073741824) || (viewPager == null))
    {
      result = specSize;
    }
    else
    {
      int count = viewPager.getAdapter().getCount();
      result = (int)(getPaddingLeft() + getPaddingRight() + count * 2 * radius + (count - 1) * radius + 1.0F);
      if (specMode == Integer.MIN_VALUE) {
        result = Math.min(result, specSize);
      }
    }
    return result;
  }
  
  /**
   * The short axis is one dot diameter plus padding and one pixel, for example 11 for radius 5
   * with no padding, and is capped under AT_MOST as above.
   */
  private int measureHeight(int heightMeasureSpec)
  {
    int result;
    int specMode = View.MeasureSpec.getMode(heightMeasureSpec);
    int specSize = View.MeasureSpec.getSize(heightMeasureSpec);
    if (specMode == 1073741824)
    {
      result = specSize;
    }
    else
    {
      result = (int)(2.0F * radius + getPaddingTop() + getPaddingBottom() + 1.0F);
      if (specMode == Integer.MIN_VALUE) {
        result = Math.min(result, specSize);
      }
    }
    return result;
  }
  
  /**
   * Restore sets both currentPage and selectedPage to the saved item but does not move the pager.
   */
  @Override
  public void onRestoreInstanceState(Parcelable state)
  {
    SavedState savedState = (SavedState)state;
    super.onRestoreInstanceState(savedState.getSuperState());
    currentPage = savedState.currentItem;
    selectedPage = savedState.currentItem;
    requestLayout();
  }
  
  @Override
  public Parcelable onSaveInstanceState()
  {
    Parcelable superState = super.onSaveInstanceState();
    SavedState savedState = new SavedState(superState);
    savedState.currentItem = currentPage;
    return savedState;
  }
  
  /**
   * Parcels the superclass state followed by the current page as one int; the Parcel constructor
   * reads them back in the same order that writeToParcel writes them.
   */
  static class SavedState
    extends View.BaseSavedState
  {
    int currentItem;
    public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>()
    {
      @Override
      public CirclePageIndicator.SavedState createFromParcel(Parcel in)
      {
        return new CirclePageIndicator.SavedState(in);
      }
      
      @Override
      public CirclePageIndicator.SavedState[] newArray(int size)
      {
        return new CirclePageIndicator.SavedState[size];
      }
    };
    
    public SavedState(Parcelable superState)
    {
      super(superState);
    }
    
    private SavedState(Parcel in)
    {
      super(in);
      currentItem = in.readInt();
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
      super.writeToParcel(dest, flags);
      dest.writeInt(currentItem);
    }
  }
}
