/*
 * Pages through the slide images listed in imagePaths, with one inflated page per position.
 * instantiateItem records each page in buckets by position and shows the image. When the file
 * exists in storage it is decoded at once; otherwise the image is requested from ThumbnailLoader.
 * destroyItem detaches the view and empties its bucket. A thumbnail result is applied only if a
 * bucket with views is still registered for its position.
 */
package com.syvalio.discovery.activity.reader.view;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.syvalio.discovery.R;
import com.syvalio.discovery.SafeBitmap;
import com.syvalio.discovery.content.model.PresentationClass;
import com.syvalio.discovery.content.storage.Storage;
import com.syvalio.discovery.model.Container;
import com.syvalio.discovery.service.image.ThumbnailLoader;

import java.io.File;
import java.util.List;

public class SlideDisplayablePagerAdapter extends PagerAdapter {

    private static final String logTag = "SlideDisplayablePagerAdapter";
    /**
     * Holds the live pages by position so that asynchronous thumbnail results can find the current
     * views.
     */
    private final SparseArray<Bucket> buckets = new SparseArray<Bucket>();
    /**
     * Must be assigned before the pager first calls getCount or instantiateItem.
     */
    public List<String> imagePaths;
    /**
     * Handed to every ThumbnailReceiver; it is bound to the main looper.
     */
    private Handler mainHandler;
    private Container container;

    /**
     * Leaves container null, and that null is what instantiateItem passes to
     * Storage.getStorageFor.
     */
    public SlideDisplayablePagerAdapter() {
        mainHandler = new Handler(Looper.getMainLooper());
    }

    public SlideDisplayablePagerAdapter(Container container) {
        this.container = container;
        mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public final int getCount() {
        return imagePaths.size();
    }

    @Override
    public final Object instantiateItem(ViewGroup container, int position) {
        // The Bucket, not the view, is the page key returned to ViewPager; isViewFromObject
        // matches it back to its view.
        Bucket bucket = new Bucket(position);
        buckets.put(position, bucket);
        bucket.view = LayoutInflater.from(container.getContext()).inflate(R.layout.slide_image, container, false);
        bucket.progressBar = (ProgressBar) bucket.view.findViewById(R.id.loading_progress_bar);
        bucket.imageView = (ImageView) bucket.view.findViewById(R.id.image_view);
        // The parameter named container hides the field, so this.container is needed to reach the
        // storage owner.
        File imageFile = new File(Storage.getStorageFor(this.container, PresentationClass.DFT).resolvePath(imagePaths.get(position)));
        if (imageFile.exists()) {
            Bitmap bmp = SafeBitmap.decodeFile(imageFile.getAbsolutePath());
            bucket.imageView.setImageBitmap(bmp);
        } else {
            Log.e(logTag, "bitmap not loading correctly");
            // The image view's layout params are passed along with the path and a receiver that
            // remembers only the position.
            ThumbnailLoader.getInstance().loadFile(imagePaths.get(position), new ThumbnailReceiver(mainHandler, position), bucket.imageView.getLayoutParams());
        }
        container.addView(bucket.view);
        return bucket;
    }

    @Override
    public final void destroyItem(ViewGroup container, int position, Object object) {
        Bucket bucket = (Bucket) object;
        container.removeView(bucket.view);
        // Clearing the views makes any thumbnail result that arrives later for this page a no-op.
        bucket.view = null;
        bucket.progressBar = null;
        bucket.imageView = null;
        buckets.remove(bucket.index);
    }

    @Override
    public final boolean isViewFromObject(View view, Object object) {
        return view == ((Bucket) object).view;
    }

    private static class Bucket {
        final int index;
        public View view;
        public ProgressBar progressBar;
        public ImageView imageView;

        Bucket(int index) {
            this.index = index;
        }
    }

    private class ThumbnailReceiver extends ThumbnailLoader.ThumbnailReceiver {

        private final int position;

        public ThumbnailReceiver(Handler handler, int position) {
            super(handler);
            this.position = position;
        }

        @Override
        protected final void onResult(Drawable result) {
            if (result == null) {
                Log.w(logTag, "Thumbnail retrieval got a null result!");
            }
            // Looks up by position instead of holding the bucket. A result for a destroyed page is
            // dropped, and a recreated page at that position receives it. A null result still sets
            // an empty drawable and hides the progress bar.
            final Bucket bucket = buckets.get(position);
            if (bucket != null && bucket.imageView != null) {
                bucket.imageView.setImageDrawable(result);
                bucket.imageView.setVisibility(View.VISIBLE);
                bucket.progressBar.setVisibility(View.GONE);
            }
        }
    }
}
