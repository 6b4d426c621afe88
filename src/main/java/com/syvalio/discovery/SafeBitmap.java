/*
 * Wraps Android bitmap decode, create, crop and scale calls in a retry loop. Each attempt that
 * throws OutOfMemoryError calls BitmapDrawableCache.shrinkAll and tries again. The error is
 * rethrown only once shrinkAll reports that nothing was reduced. All methods are static and share
 * no state of their own beyond what BitmapDrawableCache holds. decodeStream first reads the whole
 * stream into a byte array, so every retry decodes the same bytes from the start.
 */
package com.syvalio.discovery;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.syvalio.discovery.utils.BitmapDrawableCache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * {@link Bitmap} allocation have a chance to fail on low memory device even when you try everything.
 *
 */
public class SafeBitmap {
    /**
     * {@link BitmapFactory#decodeFile(String)}
     */
    public static Bitmap decodeFile(String bitmapFile) {
        boolean success = false;
        Bitmap bitmap = null;
        // The loop ends as soon as the call returns, even with null (BitmapFactory returns null
        // for a file it cannot decode), so a null result is passed through rather than retried.
        while (!success) {
            try {
                bitmap = BitmapFactory.decodeFile(bitmapFile);
                success = true;
            } catch (OutOfMemoryError e) {
                // shrinkAll reports whether it freed anything; when it did not, another attempt
                // would meet the same memory state, so the original error propagates and the loop
                // cannot spin forever.
                boolean reduced = BitmapDrawableCache.shrinkAll();
                if (!reduced) {
                    throw e;
                }
            }
        }
        return bitmap;
    }

    /**
     * {@link BitmapFactory#decodeFile(String, BitmapFactory.Options)}
     */
    public static Bitmap decodeFileWithOptions(String bitmapFile, BitmapFactory.Options opts) {
        boolean success = false;
        Bitmap bitmap = null;
        while (!success) {
            try {
                // The same opts object is handed to every attempt, so any fields BitmapFactory
                // writes back into it on a failed attempt are still there on the next one.
                bitmap = BitmapFactory.decodeFile(bitmapFile, opts);
                success = true;
            } catch (OutOfMemoryError e) {
                boolean reduced = BitmapDrawableCache.shrinkAll();
                if (!reduced) {
                    throw e;
                }
            }
        }
        return bitmap;
    }

    /**
     * {@link Bitmap#createBitmap(int, int, Bitmap.Config)}
     */
    public static Bitmap createBitmapSafely(int width, int height, Bitmap.Config config) {
        boolean success = false;
        Bitmap bitmap = null;
        while (!success) {
            try {
                bitmap = Bitmap.createBitmap(width, height, config);
                success = true;
            } catch (OutOfMemoryError e) {
                boolean reduced = BitmapDrawableCache.shrinkAll();
                if (!reduced) {
                    throw e;
                }
            }
        }
        return bitmap;
    }

    /**
     * {@link Bitmap#createBitmap(Bitmap, int, int, int, int)}
     */
    public static Bitmap cropBitmap(Bitmap source, int x, int y, int outputWidth, int outputHeight) {
        boolean success = false;
        Bitmap bitmap = null;
        while (!success) {
            try {
                bitmap = Bitmap.createBitmap(source, x, y, outputWidth, outputHeight);
                success = true;
            } catch (OutOfMemoryError e) {
                boolean reduced = BitmapDrawableCache.shrinkAll();
                if (!reduced) {
                    throw e;
                }
            }
        }
        return bitmap;
    }

    /**
     * {@link BitmapFactory#decodeStream(InputStream)}
     */
    public static Bitmap decodeStream(InputStream inputStream) {
        byte[] data = readAll(inputStream);
        // A null or unreadable stream yields null here without decoding. An empty stream gives a
        // zero-length array, which reaches decodeByteArray.
        if (data == null) {
            return null;
        }
        boolean success = false;
        Bitmap bitmap = null;
        while (!success) {
            try {
                // Decoding from the buffered array rather than the stream is what makes the retry
                // possible, since the bytes stay available after a failed attempt.
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                success = true;
            } catch (OutOfMemoryError e) {
                boolean reduced = BitmapDrawableCache.shrinkAll();
                if (!reduced) {
                    throw e;
                }
            }
        }
        return bitmap;
    }

    /**
     * Returns null for a null stream or on IOException, discarding any bytes read so far; the
     * stream is never closed here, so the caller still owns it.
     */
    private static byte[] readAll(InputStream inputStream) {
        if (inputStream == null) {
            return null;
        }
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            // Reads in 8192-byte chunks; read may return fewer, so a 20,000-byte stream takes at
            // least three reads (8192 + 8192 + 3616) before -1 ends the loop.
            byte[] chunk = new byte[8192];
            int count;
            while ((count = inputStream.read(chunk)) != -1) {
                buffer.write(chunk, 0, count);
            }
            return buffer.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * {@link Bitmap#createScaledBitmap(Bitmap, int, int, boolean)}.
     */
    public static Bitmap scaleBitmap(Bitmap source, int destWidth, int destHeight) {
        boolean success = false;
        Bitmap bitmap = null;
        while (!success) {
            try {
                // Passing false turns off bilinear filtering, so scaling samples the nearest
                // pixels.
                bitmap = Bitmap.createScaledBitmap(source, destWidth, destHeight, false);

                success = true;
            } catch (OutOfMemoryError e) {
                boolean reduced = BitmapDrawableCache.shrinkAll();
                if (!reduced) {
                    throw e;
                }
            }
        }
        return bitmap;
    }
}
