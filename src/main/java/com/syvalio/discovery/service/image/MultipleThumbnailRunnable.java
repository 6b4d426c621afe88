/*
 * Decodes a list of image paths into scaled drawables in one pass and hands the whole array to a
 * receiver. Delivery goes through the receiver's handler when it has one, or to the receiver
 * directly otherwise. It reuses the loader's shared decode step and checks the receiver's
 * cancellation flag before it starts.
 */
package com.syvalio.discovery.service.image;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup.LayoutParams;

import com.syvalio.discovery.service.image.ThumbnailLoader.ThumbnailReceiver;

import java.util.ArrayList;
import java.util.List;

public class MultipleThumbnailRunnable implements Runnable {
    final ArrayList list;
    final ThumbnailLoader loader;
    final ThumbnailReceiver receiver;
    final LayoutParams params;

    public MultipleThumbnailRunnable(ThumbnailLoader loader,
            ThumbnailReceiver receiver, ArrayList list, LayoutParams params) {
        this.loader = loader;
        this.receiver = receiver;
        this.list = list;
        this.params = params;
    }

    @Override
    public void run() {
        try {
            // Cancellation is checked once, before any decoding, so setting the flag partway
            // through a batch does not stop it.
            if (!receiver.cancelled.get()) {
                Drawable[] drawables = null;
                List<String> images = this.list;
                LayoutParams bounds = this.params;
                // Run our decode(s) in sync
                if (images != null) {
                    // Each slot lines up with its list position, so an empty or null path leaves a
                    // null entry instead of shifting later results. A null list delivers a null
                    // array.
                    drawables = new Drawable[images.size()];
                    for (int index = 0; index < images.size(); index++) {
                        String image = images.get(index);
                        if (TextUtils.isEmpty(image)) {
                            drawables[index] = null;
                        }
                        else {
                            drawables[index] = ThumbnailLoader.decodeScaled(image, bounds);
                        }
                    }
                }

                ThumbnailReceiver recept = receiver;
                if (recept.handler != null) {
                    final Runnable r = recept.new MultipleResultRunnable(drawables);
                    recept.handler.post(r);
                }
                else {
                    recept.onResults(drawables);
                }
            }
        } catch (IllegalArgumentException iae) {
            // One failing decode drops the whole batch, and the receiver gets no result at all.
            Log.w(ThumbnailLoader.tag,
                    "Cannot decode thumbnail, dropping request on the floor: " +
                            iae.getMessage(), iae);
        }
    }
}
