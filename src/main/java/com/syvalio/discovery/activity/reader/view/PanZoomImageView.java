/*
 * An image view that pans and pinch-zooms its drawable by editing the image matrix, within limits
 * worked out from the view size and the content bounds. Zooming starts switched off. A confirmed
 * single tap turns it on, and a double tap turns it off and fits the view back to initialRect.
 * fitToRect, the scroll listener and the scale listener all write the shared scale and image
 * matrix. clampTranslation keeps the translation between the content's far edge and zero, and the
 * canScroll methods rely on it. Content bounds, when set and non-empty, replace the drawable's
 * intrinsic size in every calculation.
 */
package com.syvalio.discovery.activity.reader.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.AppCompatImageView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import com.google.common.base.Preconditions;
import com.syvalio.discovery.utils.NimFloatUtil;

import java.util.Locale;

public class PanZoomImageView extends AppCompatImageView implements Zoomable {
    /**
     * This is the content region the view fits to on resize, on a new drawable and on double tap.
     * It is an empty Rect until setInitialRect is called.
     */
    private Rect initialRect;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector scrollDetector;
    private GestureDetector tapDetector;
    private float scale;
    private float minScale;
    /**
     * Stays 1 until setMaxScaleFactor is called. If minScale is larger, the clamp in onScale lets
     * minScale win.
     */
    private float maxScale;
    private boolean scaling;
    private boolean scalingDisabled;
    /**
     * Controls panning, pinching and what the canScroll methods report.
     */
    private boolean enabled;
    /**
     * Set this rectangle if it should be different from the drawable's intrinsic bounds.
     */
    private Rect contentBounds;
    public PanZoomImageView(Context context) {
        super(context);
        this.scale = 1.0F;
        this.minScale = 1.0F;
        this.maxScale = 1.0F;
        this.scaling = false;
        this.scalingDisabled = false;
        this.enabled = false;
        this.initialRect = new Rect();
        this.contentBounds = null;
        // The detectors are separate, so taps are still seen while panning and pinching are
        // switched off.
        this.tapDetector = new GestureDetector(context, new EnableListener());
        this.scrollDetector = new GestureDetector(context, new GestureListener());
        this.scaleDetector = new ScaleGestureDetector(context, new ScaleGestureListener());
        // With quick scale on, a double tap followed by a drag would zoom. Turning it off leaves
        // double tap as the disable gesture.
        if (Build.VERSION.SDK_INT >= 19) {
            this.scaleDetector.setQuickScaleEnabled(false);
        }

        this.setScaleType(ImageView.ScaleType.MATRIX);
    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if(this.getDrawable() != null) {
            RectF minScale = this.getContentBounds();
            RectF widthScale = this.getViewBounds();
            // This is the smallest scale at which the content still covers the view. For a
            // 1000x1500 view and 2000x2000 content it is max(0.5, 0.75) = 0.75.
            this.minScale = Math.max(widthScale.width() / minScale.width(), widthScale.height() / minScale.height());
            this.fitToRect(this.initialRect);
        }

    }

    public final void fitToRect(Rect rect) {
        RectF view = this.getViewBounds();
        // Uses the larger ratio, so the rect fills the view. For a 1000x1500 view and a 500x500
        // rect, scale = max(2, 3) = 3.
        this.scale = Math.max(view.width() / (float)rect.width(), view.height() / (float)rect.height());
        float contentScale = this.getDrawableToContentScale();
        Matrix matrix = new Matrix();
        matrix.reset();
        // The order matters: drawable pixels become content units first, then the rect's corner
        // moves to the origin, then the view scale is applied around that origin.
        matrix.postScale(contentScale, contentScale);
        matrix.postTranslate((float)(-rect.left), (float)(-rect.top));
        matrix.postScale(this.scale, this.scale);
        this.setImageMatrix(matrix);
        this.invalidate();
    }

    public boolean onTouchEvent(MotionEvent event) {
        // Every event reaches the tap detector, and the method always returns true, so the view
        // keeps getting the whole gesture even while disabled.
        this.tapDetector.onTouchEvent(event);
        if(this.enabled) {
            this.scrollDetector.onTouchEvent(event);
            this.scaleDetector.onTouchEvent(event);
        }

        return true;
    }

    public boolean canScrollHorizontally(int direction) {
        if(!this.enabled) {
            return false;
        } else if(direction == 0) {
            return true;
        } else {
            Matrix matrix = this.getImageMatrix();
            float[] matrixValues = new float[9];
            matrix.getValues(matrixValues);
            // Tests whether a one-pixel step would survive clamping. At tx 0, direction -1 gives
            // 1, which clamps to 0, so the answer is false. Direction 1 gives -1, which is kept
            // when maxX is at least 1.
            float newTransX = matrixValues[2] - (float)direction;
            PointF pt = this.clampTranslation(newTransX, 0.0F);
            return NimFloatUtil.approximatelyEqual(newTransX, pt.x);
        }
    }

    public boolean canScrollVertically(int direction) {
        if(!this.enabled) {
            return false;
        } else if(direction == 0) {
            return true;
        } else {
            Matrix matrix = this.getImageMatrix();
            float[] matrixValues = new float[9];
            matrix.getValues(matrixValues);
            float newTransY = matrixValues[5] - (float)direction;
            PointF pt = this.clampTranslation(0.0F, newTransY);
            return NimFloatUtil.approximatelyEqual(newTransY, pt.y);
        }
    }

    /**
     * Any new drawable is refitted to initialRect at once.
     */
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        this.fitToRect(this.initialRect);
    }

    public final boolean isZoomable() {
        return this.enabled;
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {
        private GestureListener() {
        }

        public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            Matrix matrix = new Matrix(PanZoomImageView.this.getImageMatrix());
            float[] values = new float[9];
            matrix.getValues(values);
            // distanceX and distanceY are the previous position minus the current one, so
            // subtracting them moves the content with the finger.
            float newTransX = values[2] - distanceX;
            float newTransY = values[5] - distanceY;
            PointF pt = PanZoomImageView.this.clampTranslation(newTransX, newTransY);
            values[2] = pt.x;
            values[5] = pt.y;
            matrix.setValues(values);
            PanZoomImageView.this.setImageMatrix(matrix);
            PanZoomImageView.this.invalidate();
            return true;
        }
    }

    private final class EnableListener extends GestureDetector.SimpleOnGestureListener {
        private EnableListener() {
        }

        /**
         * Only switches the mode on; the matrix stays as it is.
         */
        public final boolean onSingleTapConfirmed(MotionEvent e) {
            if(!PanZoomImageView.this.enabled) {
                PanZoomImageView.this.enabled = true;
            }

            return true;
        }

        /**
         * Switching off also undoes any pan or zoom by refitting to initialRect.
         */
        public final boolean onDoubleTap(MotionEvent e) {
            if(PanZoomImageView.this.enabled) {
                PanZoomImageView.this.enabled = false;
                PanZoomImageView.this.fitToRect(PanZoomImageView.this.initialRect);
            }

            return true;
        }
    }

    private final class ScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        private ScaleGestureListener() {

        }

        public final boolean onScale(ScaleGestureDetector detector) {
            if(PanZoomImageView.this.scalingDisabled) {
                return false;
            } else {
                // The requested scale is clamped, and only the ratio actually allowed is applied.
                // At scale 2 with a gesture factor of 1.5 and a maxScale of 2.5, the new scale is
                // 2.5 and the applied factor is 1.25.
                float oldScale = PanZoomImageView.this.scale * detector.getScaleFactor();
                float oldScalex = PanZoomImageView.this.scale;
                PanZoomImageView.this.scale = Math.max(PanZoomImageView.this.minScale, Math.min(oldScale, PanZoomImageView.this.maxScale));
                float factor = PanZoomImageView.this.scale / oldScalex;
                Matrix matrix = new Matrix(PanZoomImageView.this.getImageMatrix());
                // Scaling about the gesture focus keeps the point under the fingers in place
                // before clamping.
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                float[] values = new float[9];
                matrix.getValues(values);
                PointF pt = PanZoomImageView.this.clampTranslation(values[2], values[5]);
                values[2] = pt.x;
                values[5] = pt.y;
                matrix.setValues(values);
                PanZoomImageView.this.setImageMatrix(matrix);
                PanZoomImageView.this.invalidate();
                return true;
            }
        }

        public final boolean onScaleBegin(ScaleGestureDetector detector) {
            if(PanZoomImageView.this.scalingDisabled) {
                return false;
            } else {
                PanZoomImageView.this.scaling = true;
                return true;
            }
        }

        public final void onScaleEnd(ScaleGestureDetector detector) {
            PanZoomImageView.this.scaling = false;
        }

    }

    private RectF getViewBounds() {
        return new RectF(0.0F, 0.0F, (float)this.getWidth(), (float)this.getHeight());
    }

    public void setContentBounds(Rect rect) {
        this.contentBounds = rect;
    }

    private RectF getContentBounds() {
        // An empty content rect is treated the same as unset.
        return this.contentBounds != null && !this.contentBounds.isEmpty()?new RectF(this.contentBounds):this.getDrawableBounds();
    }

    private RectF getDrawableBounds() {
        Drawable drawable = this.getDrawable();
        return drawable != null?new RectF(0.0F, 0.0F, (float)drawable.getIntrinsicWidth(), (float)drawable.getIntrinsicHeight()):new RectF();
    }

    private float getDrawableToContentScale() {
        RectF contentBounds = this.getContentBounds();
        RectF drawableBounds = this.getDrawableBounds();
        // For 2000x3000 content over a 1000x1500 drawable, this gives 2. With no content bounds
        // set, it gives 1.
        float contentScaleX = contentBounds.width() / drawableBounds.width();
        float contentScaleY = contentBounds.height() / drawableBounds.height();
        return Math.max(contentScaleX, contentScaleY);
    }

    public void setInitialRect(Rect initialRect) {
        // Setting the rect refits at once, not only on the next resize.
        this.initialRect = initialRect;
        this.fitToRect(initialRect);
    }

    private PointF clampTranslation(float translationX, float translationY) {
        RectF contentBounds = this.getContentBounds();
        float contentWidth = contentBounds.width() * this.scale;
        float contentHeight = contentBounds.height() * this.scale;
        RectF viewBounds = this.getViewBounds();
        // The allowed translation is [-maxX, 0]. Content 800 wide at scale 2 in a 1000-wide view
        // gives maxX 600, so tx stays within [-600, 0]. Content narrower than the view is held at
        // 0.
        float maxX = contentWidth - viewBounds.width();
        float maxY = contentHeight - viewBounds.height();
        if(maxX < 0.0F) {
            maxX = 0.0F;
        }

        if(maxY < 0.0F) {
            maxY = 0.0F;
        }

        if(translationX > 0.0F) {
            translationX = 0.0F;
        }

        if(translationX < -maxX) {
            translationX = -maxX;
        }

        if(translationY > 0.0F) {
            translationY = 0.0F;
        }

        if(translationY < -maxY) {
            translationY = -maxY;
        }

        return new PointF(translationX, translationY);
    }

    public void setMaxScaleFactor(double maxScaleFactor) {
        // Rejects values at or above this bound with an IllegalArgumentException before narrowing
        // to float.
        Preconditions.checkArgument(maxScaleFactor < 3.4028234663852886E38D);
        this.maxScale = (float)maxScaleFactor;
    }

    public String toString() {
        return String.format(Locale.US, "PanZoomImageView [ Max: %f  Min: %f  Scale: %f / %s ]", this.maxScale, this.minScale, this.scale, this.enabled?"enabled":"disabled");
    }
}
