/*
 * Loads drawables for keyed items from a cache, either synchronously on the calling thread or in
 * the background through ThumbnailLoader. Each background request registers an
 * ImageManagerThumbnailReceiver in pendingReceivers under its key, so a second request for that
 * key while one is in flight starts nothing new. When the loader delivers, the receiver removes
 * its key, stores the drawables through storeDrawables, and sends MESSAGE_BITMAP_LOADED or
 * MESSAGE_BITMAP_FAILED through the Messenger to the BitmapLoadedHandler, which dispatches to
 * onBitmapLoaded or onBitmapFailed. A later load call for a stored key then returns the drawable
 * straight from the cache.
 */
package com.syvalio.discovery.utils;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;

import com.syvalio.discovery.service.image.ThumbnailLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class handles all loading of drawables, utilizing a cache and sending loading work off to background threads to be loaded.
 * Upon completion, the loaded image is stored in the cache and a message is sent to the caller's Handler via the callback.
 * <p>
 * Usage conventions for this class are to declare a Callback Handler that can handle messages and instantiate an instance
 * {@link com.syvalio.discovery.utils.ImageManager.BitmapLoadedHandler}<code>bitmapLoadedHandler = new BitmapLoadedHandler<T>(){};</code>
 * ImageManager<T> mgr = new ImageManager<T>(bitmapLoadedHandler, cacheType);
 * <p>
 * The ImageManager can be used to load Drawables for the caller.
 *
 * @param <T> The key for each item to load. This is used to key the pendingReceivers HashMap, and it's sent back in the BitmapLoadedHandler. Could be an Integer or a String. Whatever is convenient.
 */
public class ImageManager<T> {

    /**
     * Values of Message.what that the receiver sends and BitmapLoadedHandler switches on.
     */
    public static final int MESSAGE_BITMAP_LOADED = 1;
    public static final int MESSAGE_BITMAP_FAILED = 2;

    protected final BitmapDrawableCache<T> cache;
    protected BitmapLoadedHandler<T> handler;
    protected Messenger messenger;

    /**
     * Keys with a background load in flight. It is a synchronized map so that puts from load calls
     * and removals from receivers can come from different threads.
     */
    public final Map<T, ImageManagerThumbnailReceiver> pendingReceivers;

    public ImageManager(final BitmapLoadedHandler<T> handler, final BitmapDrawableCache.CacheType cacheType) {
        this.handler = handler;
        // The Messenger wraps the same handler, so result messages sent through it are handled on
        // that handler's thread.
        this.messenger = new Messenger(this.handler);
        // The cache is obtained by type alone; clearCache later drops the instance held for this
        // type.
        this.cache = BitmapDrawableCache.create(cacheType);
        this.pendingReceivers = Collections.synchronizedMap(new HashMap<T, ImageManagerThumbnailReceiver>());
    }

    /**
     * Returns the cached drawable, or null while a background load is pending or after a failed
     * load. With backgroundLoad true and the key already pending, nothing is started and null is
     * returned. With backgroundLoad false the file is decoded on the calling thread and the cache
     * is read again, so the result is non-null only if storeDrawables accepted the decoded
     * drawable.
     */
    @Nullable
    public final Drawable loadDrawable(final T key, final String thumbUrl, ViewGroup.LayoutParams layoutParams, final boolean backgroundLoad) {
        Drawable result = null;
        BitmapDrawableCache.BitmapDrawableEntry entry = cache.get(key);
        if (entry != null) {
            result = entry.drawable;
        }
        if (result == null) {
            List<String> thumbUrls = new ArrayList<>();
            thumbUrls.add(thumbUrl);
            // we don't have the thumb, lets try to background load it
            if (backgroundLoad && !pendingReceivers.containsKey(key)) {
                ImageManagerThumbnailReceiver thumbnailReceiver = new ImageManagerThumbnailReceiver(null, key);
                // The receiver is registered before loadFile runs, so a repeat call for this key
                // made in the meantime sees it as pending.
                pendingReceivers.put(key, thumbnailReceiver);
                ThumbnailLoader.getInstance().loadFile(thumbUrl, thumbnailReceiver, layoutParams);
            } else if (!backgroundLoad) {
                // also we may be being asked to load the image synchronously, if so let's do that.
                ThumbnailLoader.getInstance();
                storeDrawables(key, ThumbnailLoader.decodeFile(thumbUrl, layoutParams));

                entry = cache.get(key);
                if (entry != null) {
                    result = entry.drawable;
                }
            }
        }
        return result;
    }

    /**
     * Same cache-first flow as loadDrawable, but renders one PDF page. Width and height fill both
     * the target and the actual size fields, with no translation and unit scale, so the whole page
     * is drawn at the requested size; quality becomes the request's zoom and showImage its
     * whiteBackground flag.
     */
    @Nullable
    public final Drawable loadPageDrawable(final T key, final boolean backgroundLoad, final String filePath, int width, int height, int pageId, float quality, boolean showImage) {
        Drawable result = null;
        final BitmapDrawableCache.BitmapDrawableEntry entry = cache.get(key);
        if (entry != null) {
            result = entry.drawable;
        }

        if (result == null) {
            ThumbnailLoader.PDFRequest pdfRequest = new ThumbnailLoader.PDFRequest();
            pdfRequest.path = filePath;
            pdfRequest.targetWidth = width;
            pdfRequest.width = width;
            pdfRequest.targetHeight = height;
            pdfRequest.height = height;
            pdfRequest.translateX = 0;
            pdfRequest.translateY = 0;
            pdfRequest.scaleX = 1;
            pdfRequest.scaleY = 1;
            pdfRequest.pageIndex = pageId;
            pdfRequest.zoom = quality;
            pdfRequest.whiteBackground = showImage;

            if (backgroundLoad && !pendingReceivers.containsKey(key)) {
                ImageManagerThumbnailReceiver thumbnailReceiver = new ImageManagerThumbnailReceiver(handler, key);

                pendingReceivers.put(key, thumbnailReceiver);
                ThumbnailLoader.getInstance().loadPdf(pdfRequest, thumbnailReceiver);
            } else if (!backgroundLoad) {
                ThumbnailLoader.getInstance();
                storeDrawables(key, ThumbnailLoader.renderPdf(pdfRequest));

                final BitmapDrawableCache.BitmapDrawableEntry drawableEntry = cache.get(key);
                if (drawableEntry != null) {
                    result = drawableEntry.drawable;
                }
            }
        }
        return result;
    }

    /**
     * Besides emptying the cache, clears the slot indexed by this cache type's ordinal in
     * BitmapDrawableCache.instances.
     */
    public final void clearCache() {
        cache.evictAll();
        BitmapDrawableCache.instances[cache.type.ordinal()] = null;
    }

    /**
     * Empties the cache but leaves the instance registered for its type.
     */
    public final void trimCache() {
        cache.evictAll();
    }

    // can be called with null when an error occurred
    private boolean storeDrawables(final T key, @Nullable Drawable... drawables) {
        // A null array counts as failure, and so does any null element or any BitmapDrawable
        // without a bitmap. In that case nothing is cached, even if the other drawables in the
        // array are valid.
        if (drawables == null) {
            Log.w("NIM ImageManager", "Thumbnail retrieval got a null result!");
            return false;
        }

        boolean wasError = false;
        for (int i = 0; i < drawables.length; i++) {
            if (drawables[i] == null || (drawables[i] instanceof BitmapDrawable && ((BitmapDrawable) drawables[i]).getBitmap() == null)) {
                wasError = true;
                break;
            }
        }

        if (wasError) {
            Log.w("NIM ImageManager", "Thumbnail retrieval got a null result!");
            return false;
        }

        // entry.size sums bitmap byte counts; for example, a 100x100 ARGB_8888 bitmap adds 40000.
        // Each layer of a LayerDrawable is cast to BitmapDrawable and counted when it holds a
        // bitmap, and other drawable types add nothing.
        final BitmapDrawableCache.BitmapDrawableEntry entry = BitmapDrawableCache.newEntry();
        for (final Drawable drawable : drawables) {
            if (drawable instanceof BitmapDrawable) {
                entry.size += ((BitmapDrawable) drawable).getBitmap().getByteCount();
                ((BitmapDrawable) drawable).setGravity(Gravity.LEFT | Gravity.TOP);
            } else if (drawable instanceof LayerDrawable) {
                LayerDrawable layerDrawable = (LayerDrawable) drawable;
                for (int i = 0; i < layerDrawable.getNumberOfLayers(); ++i) {
                    if (((BitmapDrawable) layerDrawable.getDrawable(i)).getBitmap() != null) {
                        entry.size += ((BitmapDrawable) layerDrawable.getDrawable(i)).getBitmap().getByteCount();
                    }
                }
            }
        }

        // Several drawables are stacked into one LayerDrawable so the cache keeps a single
        // drawable per key.
        if (drawables.length == 1) {
            entry.drawable = drawables[0];
        } else {
            entry.drawable = new LayerDrawable(drawables);
        }

        cache.put(key, entry);
        return true;
    }

    /**
     * Carries the key of one request from the loader back into this manager, forwarding the
     * results to storeDrawables and then to the handler.
     */
    public class ImageManagerThumbnailReceiver extends ThumbnailLoader.ThumbnailReceiver {

        private final T key;

        public ImageManagerThumbnailReceiver(final Handler handler, final T key) {
            super(handler);
            this.key = key;
        }

        @Override
        protected final void onResult(final Drawable drawable) {
            onResults(drawable);
        }

        @Override
        protected final void onResults(final Drawable... drawables) {
            // The key is removed before storing, so a key whose load failed can be requested
            // again.
            pendingReceivers.remove(key);
            // The message carries the key in obj so the handler can tell which item finished.
            final int what = storeDrawables(key, drawables) ? MESSAGE_BITMAP_LOADED : MESSAGE_BITMAP_FAILED;
            // If send throws RemoteException it is only logged, and the handler then never hears
            // about this key.
            try {
                ImageManager.this.messenger.send(ImageManager.this.handler.obtainMessage(what, key));
            } catch (RemoteException e) {
                Log.w("NIM ImageManager", e.getMessage(), e);
            }
        }
    }

    public abstract static class BitmapLoadedHandler<T> extends Handler {
        public abstract void onBitmapLoaded(final T key);

        public abstract void onBitmapFailed(final T key);

        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            // obj is cast back to T unchecked; it holds the key the receiver placed there.
            final int msgId = msg.what;
            final T key = (T) msg.obj;
            switch (msgId) {
                case MESSAGE_BITMAP_LOADED:
                    onBitmapLoaded(key);
                    break;
                case MESSAGE_BITMAP_FAILED:
                    onBitmapFailed(key);
                    break;
                default:
                    Log.w("NIM ImageManager", "Unrecognized bitmap loading response.");
            }
        }
    }
}
