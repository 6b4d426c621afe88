// Stand-in for the Radaee PDF SDK's BMP (com.radaee.pdf is a vendor SDK no registry serves): the
// SDK's wrapper that premultiplies a rendered bitmap's alpha. Android bitmaps are premultiplied
// already and the stand-in renders straight into the bitmap, so there is nothing to do.
package com.radaee.pdf;

import android.graphics.Bitmap;

public class BMP {
    public void Create(Bitmap bitmap) {
    }

    public void MulAlpha() {
    }

    public void Free(Bitmap bitmap) {
    }
}
