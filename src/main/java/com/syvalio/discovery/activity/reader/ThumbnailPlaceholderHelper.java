/*
 * Shows a loading placeholder for a reader page and then loads a thumbnail image into it with
 * Glide. inflatePlaceholder builds a tinted progress layout; loadThumbnail then shows the progress
 * area, sizes and centers the page frame from the page stack's bounds, and starts an asynchronous
 * image load. ThumbLoadedListener receives the load result and, once the image is ready, makes the
 * page view visible again.
 */
package com.syvalio.discovery.activity.reader;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.syvalio.discovery.R;
import com.syvalio.discovery.activity.reader.policy.ReaderPolicy;
import com.syvalio.discovery.content.loader.v1.PageType;
import com.syvalio.discovery.content.model.InteractiveObject;
import com.syvalio.discovery.content.model.PageStack;

import java.lang.ref.WeakReference;

import timber.log.Timber;

class ThumbnailPlaceholderHelper {
    /**
     * Inflate the placeholder while waiting for the thumbnail to render.
     *
     * @param activity the activity to inflate this into
     * @return placeholderView
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    static View inflatePlaceholder(final Activity activity) {
        // Inflating with a null parent means the root's layout_ attributes are not applied; the
        // caller has to attach and size the view.
        ViewGroup page = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.reader_page_placeholder, null);
        ProgressBar progressBar = page.findViewById(R.id.pb_progress_bar);
        // SRC_ATOP tints only the spinner's own pixels with the reader's loading color.
        progressBar.getIndeterminateDrawable().setColorFilter(activity.getResources().getColor(R.color.color_reader_loading_spinner), PorterDuff.Mode.SRC_ATOP);
        return page;
    }

    static void loadThumbnail(final Activity activity,
                              final ViewGroup view,
                              String filePath,
                              PageStack pageStack,
                              ReaderPolicy readerPolicy,
                              PageRenderingHints pageRenderingHints) {
        ImageView thumbnail = view.findViewById(R.id.pm_thumbnail_image);
        View progress = view.findViewById(R.id.message_container);
        ViewGroup frame = (ViewGroup) view.findViewById(R.id.pv_base_frame);

        // The progress container is made visible before the load starts; the listener shown here
        // does not hide it again.
        progress.setVisibility(View.VISIBLE);

        // Built from the view's current size, so a view that is not yet laid out gives an empty
        // rectangle here.
        Rect pageBounds = new Rect(0, 0, view.getWidth(), view.getHeight());
        Rect bounds = pageStack.bounds;
        // When the stack has children, the first child's bounds are used instead of the stack's
        // own.
        if (!pageStack.getChildren().isEmpty()) {
            bounds = ((InteractiveObject) pageStack.getChildren().get(0)).bounds;
        }
        // Skips frame sizing when the bounds have no positive right and bottom edge, so nothing is
        // scaled from an empty rectangle.
        if (bounds.bottom > 0 && bounds.right > 0) {
            boolean lip = pageStack.getPageType() == PageType.LONG_IMAGE_PAGE;
            // Certain pages should not be centered.
            float scale = readerPolicy.computeFitScale(pageBounds, pageStack);
            // Long image pages keep their frame unsized and uncentered.
            if (!lip) {
                StandardPageAssembler.applyBounds(frame, bounds, scale);
                // Clamped at zero so content larger than the page is never shifted by a negative
                // amount.
                int verticalAdjustment =
                        Math.max(StandardPageAssembler.computeVerticalCentering(pageBounds, bounds, scale), 0);
                int horizontalAdjustment =
                        Math.max(StandardPageAssembler.computeHorizontalCentering(pageBounds, bounds, scale), 0);
                pageRenderingHints.gravity().applyTranslation(frame, horizontalAdjustment);
                // The offset is added to the frame's current translation, so each call moves the
                // frame further down.
                frame.setTranslationY(frame.getTranslationY() + verticalAdjustment);
            }
        }
        view.requestLayout();
        RequestBuilder<Drawable> request =
                Glide.with(activity).load(filePath)
                        .transition(DrawableTransitionOptions.withCrossFade());
        // The listener keeps only weak references, so a slow load does not hold the activity or
        // view in memory.
        request.listener(new ThumbLoadedListener(activity, view));
        request.into(thumbnail);
    }

    private static class ThumbLoadedListener implements RequestListener<Drawable> {
        private final WeakReference<Activity> activityRef;
        private final WeakReference<ViewGroup> viewRef;

        ThumbLoadedListener(Activity activity, ViewGroup view) {
            activityRef = new WeakReference<>(activity);
            viewRef = new WeakReference<>(view);
        }

        @Override
        public final boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
            if (e == null) {
                Timber.e(new Exception("Unknown error loading image thumbnail"));
            } else {
                Timber.e(e);
            }
            // Returning false lets Glide go on with its own failure handling on the target.
            return false;
        }

        @Override
        public final boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
            Activity activity = activityRef.get();
            // Returning true here tells Glide the result was handled, so the image is not set on
            // the target.
            if (activity == null) {
                Timber.d("Activity is gone, let's not bother.");
                return true;
            }
            ViewGroup group = viewRef.get();
            group.setVisibility(View.VISIBLE);
            // Returning false lets Glide put the image into the thumbnail with the cross-fade.
            return false;
        }
    }
}
