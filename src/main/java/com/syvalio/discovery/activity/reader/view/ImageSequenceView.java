/*
 * Sequence image view that turns on gesture handling when built and ignores any drawable passed to
 * setImageDrawable, logging a debug message instead.
 */
package com.syvalio.discovery.activity.reader.view;

import android.content.Context;
import android.graphics.drawable.Drawable;

import timber.log.Timber;

public class ImageSequenceView
  extends AbstractImageSequenceView
{
  public ImageSequenceView(Context context)
  {
    super(context);
    initGestures(context);
  }
  
  @Override
  public void setImageDrawable(Drawable drawable)
  {
    Timber.d("Sequence image should only be set by index.  Dropping on floor.");
  }
}
