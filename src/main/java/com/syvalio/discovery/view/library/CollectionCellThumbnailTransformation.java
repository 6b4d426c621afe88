/*
 * Glide transformation for collection cell thumbnails. Images that are vertical but no taller than
 * 1.5 times their width are center-cropped. All other images are scaled to cover the output size
 * and cropped, centered horizontally but pinned to the top. The result is drawn into a bitmap
 * taken from Glide's pool.
 */
package com.syvalio.discovery.view.library;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

import java.security.MessageDigest;

public class CollectionCellThumbnailTransformation extends BitmapTransformation {
    private static final String transformationId = CollectionCellThumbnailTransformation.class.getCanonicalName();
    /**
     * These bytes are written to the digest in updateDiskCacheKey(MessageDigest). Changing the drawing below
     * without changing them keeps serving bitmaps cached under the old key.
     */
    private static final byte[] transformationIdBytes = transformationId.getBytes(CHARSET);
    /**
     * Filtering smooths the scaled drawing; the one paint is shared by all transforms.
     */
    private static final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

    @Override
    protected final Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        // Vertical images that are not very tall use the standard transformation. Other images
        // are scaled and cropped, keeping the top edge of the image.
        final double ratio = (double) toTransform.getHeight() / toTransform.getWidth();
        // Example: 500x500 has ratio 1 and is center-cropped, while 400x1000 has ratio 2.5 and
        // 1000x500 is not vertical, so both take the scaled path.
        final boolean isVeryTall = ratio > 1.5;
        final boolean isVertical = toTransform.getHeight() >= toTransform.getWidth();
        final boolean shouldFit = !isVeryTall && isVertical;

        if (shouldFit) {
            return TransformationUtils.centerCrop(pool, toTransform, outWidth, outHeight);
        }
        if (toTransform.getWidth() == outWidth && toTransform.getHeight() == outHeight) {
            return toTransform;
        }

        int width = outWidth;
        int height = outHeight;

        float scale;
        float dx = 0, dy = 0;
        Matrix m = new Matrix();
        // Compares aspect ratios without division. A 1000x500 source drawn into 300x300 is wider,
        // so it scales by height to 0.6, becomes 600 wide and shifts by (300 - 600) / 2 = -150.
        // Otherwise it scales by width and the top stays at 0.
        if (toTransform.getWidth() * height > toTransform.getHeight() * width) {
            scale = (float) height / (float) toTransform.getHeight();
            dx = (width - toTransform.getWidth() * scale) * 0.5f;
        } else {
            scale = (float) width / (float) toTransform.getWidth();
            dy = (height - toTransform.getHeight() * scale) * 0;
        }

        m.setScale(scale, scale);
        // Adding 0.5 and truncating rounds dx, so -150 becomes (int) -149.5 = -149.
        m.postTranslate((int) (dx + 0.5f), (int) (dy + 0));
        Bitmap.Config config = toTransform.getConfig() != null ? toTransform.getConfig() : Bitmap.Config.ARGB_8888;
        Bitmap result = pool.get(width, height, config);

        // Copies the source's hasAlpha setting to the pooled result before drawing.
        TransformationUtils.setAlpha(toTransform, result);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(toTransform, m, paint);
        return result;
    }

    @Override
    public final void updateDiskCacheKey(MessageDigest messageDigest) {
        messageDigest.update(transformationIdBytes);
    }
}
