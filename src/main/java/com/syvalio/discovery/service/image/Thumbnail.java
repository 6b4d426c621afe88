/*
 * Works out once, when the class is first used, which thumbnail size string to request. The choice
 * is based on the larger of the library thumbnail width and the document view's maximum thumbnail
 * dimension, and getSize returns that cached value.
 */
package com.syvalio.discovery.service.image;

import android.content.Context;
import android.content.res.Resources;

import com.google.common.base.Verify;
import com.syvalio.discovery.NimApplication;
import com.syvalio.discovery.R;
import com.syvalio.discovery.activity.library.LibraryBaseFragment;

/**
 * Picks the thumbnail size string that matches the largest thumbnail dimension in use.
 */
public class Thumbnail {

  private static final String size;
  static {
    final Context context = NimApplication.getInstance();
    final int maxDesiredThumbnailSize = Math.max(
        LibraryBaseFragment.getThumbnailWidth(),
        context.getResources().getDimensionPixelSize(
            R.dimen.documentview_maxThumbnailDimension));
    final Resources resources = context.getResources();
    final int[] thumbnailSizeThresholds = resources.getIntArray(R.array.thumbnailSizeThresholds);
    final String[] thumbnailSizeValues = resources.getStringArray(R.array.thumbnailSizes);
    Verify.verify(thumbnailSizeThresholds.length == thumbnailSizeValues.length);
    String thumbnailSize = null;
    // Takes the first entry, in array order, whose threshold is at or below the wanted size. With
    // thresholds 512 and 256 and a wanted size of 300, the second value is picked.
    for (int i = 0; i < thumbnailSizeThresholds.length; i++) {
      if (maxDesiredThumbnailSize >= thumbnailSizeThresholds[i]) {
        thumbnailSize = thumbnailSizeValues[i];
        break;
      }
    }
    // fall back to the last size when no threshold matches
    size = (thumbnailSize != null) ? thumbnailSize :
        thumbnailSizeValues[thumbnailSizeValues.length - 1];
  }

  public static String getSize() {
    return size;
  }
}
