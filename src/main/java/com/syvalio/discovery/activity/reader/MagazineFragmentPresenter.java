/*
 * Saves the reader pager as a JPEG in the host activity's cache directory and returns the path for
 * sharing. The fragment must have set presenter.view, since the cache directory is read through
 * it.
 */
package com.syvalio.discovery.activity.reader;

import android.graphics.Bitmap;
import android.view.View;

import com.syvalio.discovery.presenter.BasePresenter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import timber.log.Timber;

public class MagazineFragmentPresenter extends BasePresenter<MagazineFragmentMvpView> {


  ///////////////////////////////////////////
  // Screen capture functionality
  ///////////////////////////////////////////
  public final String takeScreenshot(final View vista) {
    // The drawing cache is enabled only while it is copied; the bitmap copy stays valid after the
    // cache is disabled.
    vista.setDrawingCacheEnabled(true);
    Bitmap tempBM = Bitmap.createBitmap(vista.getDrawingCache());
    vista.setDrawingCacheEnabled(false);
    try {
      // Each call makes a new temporary file at JPEG quality 75. On IOException, null is returned
      // and the bitmap is not recycled.
      File file = File.createTempFile("screenshot", ".jpg", view.getHostActivity().getCacheDir());
      FileOutputStream fop = new FileOutputStream(file);
      tempBM.compress(Bitmap.CompressFormat.JPEG, 75, fop);
      fop.close();
      tempBM.recycle();
      return file.getAbsolutePath();
    } catch (final IOException ex) {
      Timber.d(ex);
      return null;
    }
  }
}
