package com.syvalio.discovery.activity.reader.view;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.view.View;

import com.syvalio.discovery.activity.reader.PageViewPopulator;

public class LazyLoadedImageView
  extends AppCompatImageView
{
  private PageViewPopulator populator = null;
  
  public LazyLoadedImageView(Context context)
  {
    super(context);
  }
  
  public void setPopulator(PageViewPopulator populator)
  {
    this.populator = populator;
  }
  
  @Override
  protected void onVisibilityChanged(View changedView, int visibility)
  {
    // Loads through the populator only when this view is shown, has no drawable yet and has a
    // populator. When the view is not shown the drawable is cleared.
    if ((visibility == 0) && 
      (getVisibility() == 0) && 
      (populator != null) && (getDrawable() == null) && (isShown())) {
      populator.populatePage(0);
    } else if ((visibility != 0) || (getVisibility() != 0) || (!isShown())) {
      setImageDrawable(null);
    }
  }
}
