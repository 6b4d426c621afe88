/*
 * Decodes image files and renders PDF pages into drawables on a single background thread, then
 * delivers each result through a receiver. loadFile and loadPdf wrap the work in a runnable posted
 * to the shared handler, so requests run one at a time in posting order. decodeScaled picks a
 * sample size from the view bounds, and renderPdf draws a page through the PDF library into a
 * bitmap. Results over 1024 pixels on a side are split by tileBitmap into a layered drawable, and
 * a receiver with a handler gets its result on that handler's thread.
 */
package com.syvalio.discovery.service.image;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;

import com.syvalio.discovery.SafeBitmap;
import com.syvalio.discovery.utils.StringUtil;
import com.radaee.pdf.BMP;
import com.radaee.pdf.Document;
import com.radaee.pdf.Matrix;
import com.radaee.pdf.PDFFileStream;
import com.radaee.pdf.Page;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

public class ThumbnailLoader {
    static final String tag = StringUtil.buildLogTag(ThumbnailLoader.class);
    /**
     * Bound to the single worker thread, so every posted request runs there.
     */
    public final ServiceHandler handler;

    private ThumbnailLoader() {

        final HandlerThread thread = new HandlerThread("ThumbnailLoader", -1);

        // The thread is started first because getLooper returns null for a thread that is not
        // alive, and otherwise waits until the looper exists.
        thread.start();
        this.handler = new ServiceHandler(thread.getLooper());
    }

    /**
     * The instance, and with it the worker thread, is created on the first call, through the
     * holder class.
     */
    public static ThumbnailLoader getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Loads a single thumbnail
     *
     * @param path     the path which you like the thumbnail from
     * @param receiver ThumbnailReceiver for results
     * @param params   view bounds
     */
    public final void loadFile(final String path, final ThumbnailReceiver receiver, final LayoutParams params) {
        // A null path or receiver drops the request silently, and no callback fires.
        if (path == null || receiver == null) {
            return;
        }
        final Runnable run = new Runnable() {
            @Override
            public void run() {
                Drawable ret;
                try {
                    // Cancellation only skips work that has not started yet; a decode already
                    // running still dispatches its result.
                    if (!receiver.cancelled.get()) {
                        ret = decodeFile(path, params);
                        receiver.dispatch(ret);
                    }
                } catch (final IllegalArgumentException iae) {
                    // An IllegalArgumentException from decoding is logged, and the receiver never
                    // hears back.
                    Log.w(tag,
                            "Cannot decode thumbnail, dropping request on the floor: " +
                                    iae.getMessage(), iae);
                }
            }
        };
        this.handler.post(run);
    }

    /**
     * Loads a single thumbnail from pdf file
     *
     * @param request  pdfrequest definition
     * @param receiver ThumbnailReceiver for results
     */
    public final void loadPdf(final PDFRequest request, final ThumbnailReceiver receiver) {
        // The request must be non-null, since renderPdf reads its fields directly on the worker
        // thread.
        if (receiver == null) {
            return;
        }
        final Runnable run = new Runnable() {
            @Override
            public void run() {
                Drawable ret;
                try {
                    if (!receiver.cancelled.get()) {
                        ret = renderPdf(request);
                        receiver.dispatch(ret);
                    }
                } catch (final IllegalArgumentException iae) {
                    Log.w(tag,
                            "Cannot decode thumbnail, dropping request on the floor: " +
                                    iae.getMessage(), iae);
                }
            }
        };
        this.handler.post(run);
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////
    // Page Load Commands //
    // ///////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Decode a drawable from a single path
     *
     * @param image image path
     * @param bounds layout bounds
     * @return the decoded drawable, or null for an empty path
     */
    public static Drawable decodeFile(String image, LayoutParams bounds) {
        if (TextUtils.isEmpty(image)) {
            return null;
        } else {
            return decodeScaled(image, bounds);
        }
    }

    /**
     * Renders one page into a bitmap of width by height pixels and returns it as a drawable. It
     * returns null when the path is empty, a size is not positive, the page is missing, or
     * rendering throws or runs out of memory.
     */
    public static Drawable renderPdf(PDFRequest request) {
        int width = request.width;
        int height = request.height;
        if (TextUtils.isEmpty(request.path)) {
            return null;
        }

        if (width <= 0 || height <= 0) {
            return null;
        }
        Document doc = null;
        PDFFileStream strm = null;
        Page page = null;
        Drawable d;
        try {
            doc = new Document();
            strm = new PDFFileStream();
            strm.open(request.path);
            // The open result is not checked here; it appears only in the log when the page comes
            // back null.
            int ret = doc.OpenStream(strm, "");
            page = doc.GetPage(request.pageIndex);
            if (page == null) {
                File f = new File(request.path);
                boolean fileExist = f.exists();
                long fileSize = f.length();
                Log.e(tag, String.format("Pdf page null! " +
                        "Page number in doc:%d," +
                        " request page number %d," +
                        "pdf file path: %s, " +
                        "docuement open return value %d, " +
                        "file exist %b, " +
                        "file size %d",
                        doc.GetPageCount(), request.pageIndex, request.path, ret, fileExist, fileSize));
                // Returning here still runs the finally block, which closes the page, document and
                // stream.
                return null;
            }
            float x = doc.GetPageWidth(request.pageIndex);
            float y = doc.GetPageHeight(request.pageIndex);
            int dispw = request.targetWidth;
            int disph = request.targetHeight;
            // A target size of zero or below falls back to the page's own size, giving a scale of
            // 1 on that axis.
            if (dispw <= 0 || disph <= 0) {
                dispw = (int) x;
                disph = (int) y;
            }
            Bitmap bitmap = SafeBitmap.createBitmapSafely(width, height, Bitmap.Config.ARGB_8888);
            // ratiox and ratioy scale page units to the target size. For a page 600 wide and a
            // targetWidth of 300, ratiox is 0.5, which the matrix then multiplies by scaleX.
            float ratiox = dispw / x;
            float ratioy = disph / y;
            float offset_x = -request.translateX;
            // The vertical scale passed to the matrix is negative, and offset_y shifts the flipped
            // page back into view. For a page height of 800, ratioy 0.5 and scaleY 1, offset_y is
            // 400 minus translateY.
            float offset_y = ratioy * y * request.scaleY - request.translateY;
            if (request.whiteBackground) {
                bitmap.eraseColor(Color.WHITE);
            } else {
                // Zero clears every pixel to fully transparent.
                bitmap.eraseColor(0);
            }
            page.RenderToBmp(bitmap, new Matrix(ratiox * request.scaleX, -ratioy * request.scaleY, offset_x, offset_y));
            BMP bmp = new BMP();
            bmp.Create(bitmap);
            bmp.MulAlpha();
            // The 1024 limit matches the tile size used by tileBitmap, so large renders are split
            // into tiles.
            if (width > 1024 || height > 1024) {
                d = tileBitmap(bitmap);
            } else {
                d = new BitmapDrawable(Resources.getSystem(), bitmap);
            }
            bmp.Free(bitmap);
            return d;
        } catch (Exception | OutOfMemoryError e) {
            Log.e(tag, e.getMessage(), e);
            return null;
        } finally {
            if (page != null) {
                page.Close();
            }
            if (doc != null) {
                doc.Close();
            }
            if (strm != null) {
                strm.close();
            }
        }
    }

    /**
     * Reads only the image header first to learn its size, then decodes for real with a sample
     * size chosen from the bounds. An image that fits, or non-positive bounds such as
     * MATCH_PARENT, decodes at full size.
     */
    static Drawable decodeScaled(String image, LayoutParams bounds) {
        final BitmapFactory.Options decodeBounds = new BitmapFactory.Options();
        decodeBounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(image, decodeBounds);

        decodeBounds.inJustDecodeBounds = false;

        if (bounds != null) {
            decodeBounds.inSampleSize = (decodeBounds.outHeight > bounds.height
                    || decodeBounds.outWidth > bounds.width) ? 1 : 0; // nonzero when the image exceeds the bounds
            if (decodeBounds.inSampleSize != 0 && bounds.width > 0
                    && bounds.height > 0) {
                // Uses the smaller of the two axis ratios, so the image is not shrunk below the
                // bounds on the tighter axis. A 2000 by 1000 image into 500 by 500 bounds gives
                // min(4, 2) = 2.
                decodeBounds.inSampleSize = Math.min(
                        Math.max(decodeBounds.outWidth / bounds.width, 1),
                        Math.max(decodeBounds.outHeight / bounds.height, 1));
            } else {
                decodeBounds.inSampleSize = 1;
            }
        } else {
            decodeBounds.inSampleSize = 1;
        }

        try {
            // The 1024 test looks at the header's full-size dimensions, not the sampled ones, so a
            // large image still goes through tiling even after sampling shrinks it.
            boolean useBitmapDecoding = (decodeBounds.outWidth<=1024 && decodeBounds.outHeight <= 1024);
            if (useBitmapDecoding) {
                Bitmap bmp = SafeBitmap.decodeFileWithOptions(image, decodeBounds);
                final BitmapDrawable drawable = new BitmapDrawable(Resources.getSystem(), bmp);
                return drawable;
            } else {
                Bitmap bmp = SafeBitmap.decodeFileWithOptions(image, decodeBounds);
                return tileBitmap(bmp);
            }
        } catch (OutOfMemoryError e) {
            // Running out of memory yields null rather than crashing, and the receiver then gets a
            // null drawable.
            Log.e(tag, e.getMessage(), e);
            return null;
        }
    }

    /**
     * Splits a bitmap into 1024px tiles layered in a single drawable.
     *
     * @param bmp the bitmap to tile
     */
    private static Drawable tileBitmap(Bitmap bmp) {
        try {
            final int width = bmp.getWidth();
            final int height = bmp.getHeight();

            final int tileSize = 1024;

            // Rounding up gives a partial last tile. A 2500 by 1500 bitmap makes 3 columns and 2
            // rows, with the last column 452 wide and the last row 476 tall.
            final int columns = (int) Math.ceil((double) width / tileSize);
            final int rows = (int) Math.ceil((double) height / tileSize);
            final int tiles = rows * columns;

            final BitmapDrawable[] drawables = new BitmapDrawable[tiles];
            final Rect[] insets = new Rect[tiles];

            for (int row = 0; row < rows; ++row) {
                int top = row * tileSize;
                int bottom = isLastTile(row, rows) ? height : top + tileSize;

                for (int col = 0; col < columns; ++col) {
                    // Tiles are stored row by row, so layer order follows reading order.
                    final int index = (row * columns) + col;

                    int left = col * tileSize;
                    int right = isLastTile(col, columns) ? width : left + tileSize;

                    final Rect inset = new Rect(left, top, right, bottom);
                    Bitmap tile = SafeBitmap.cropBitmap(bmp, inset.left, inset.top,
                            inset.right - inset.left,
                            inset.bottom - inset.top);
                    final BitmapDrawable drawable = new BitmapDrawable(Resources
                            .getSystem(), tile);
                    drawable.setGravity(Gravity.TOP | Gravity.LEFT);
                    drawables[index] = drawable;
                    insets[index] = inset;
                }
            }

            final LayerDrawable layered = new LayerDrawable(drawables);
            for (int i = 0; i < insets.length; i++) {
                final Rect inset = insets[i];
                // Each inset pins its layer to its own rectangle. The right and bottom insets are
                // the distance from the tile edge to the full bitmap edge.
                layered.setLayerInset(i, inset.left, inset.top, width - inset.right,
                        height - inset.bottom);
            }
            return layered;
        } catch (Exception e) {
            Log.w(tag, "Problem tiling asset: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * True when index is the last of array positions, whose tile then stretches to the bitmap
     * edge.
     */
    private static boolean isLastTile(int index, int array) {
        return index == array - 1;
    }

    // ///////////////////////////////////////////////////////////////////////////////////
    // Thumbnail Loader Types //
    // ///////////////////////////////////////////////////////////////////////////////////

    // Callback for anything listening for when a thumb is
    // decoded/resized/loaded.
    public static class ThumbnailReceiver {
        /**
         * Callers set this to skip queued work; it is read once before each request starts.
         */
        public final AtomicBoolean cancelled = new AtomicBoolean(false);
        /**
         * Null means results are delivered directly on the loader's worker thread.
         */
        final Handler handler;

        public ThumbnailReceiver(Handler handler) {
            this.handler = handler;
        }

        /**
         * Posts a single result to the handler so onResult runs on that handler's thread, or calls
         * onResult at once when there is no handler.
         */
        public final void dispatch(Drawable drawable) {
            final Handler handler = this.handler;
            if (handler != null) {
                final Runnable r = new SingleResultRunnable(drawable);
                handler.post(r);
            } else {
                onResult(drawable);
            }
        }

        /**
         * Empty hooks; subclasses override the one that matches single or batch loads.
         */
        protected void onResult(Drawable drawable) {
        }

        protected void onResults(Drawable... drawables) {
        }

        class SingleResultRunnable implements Runnable {

            Drawable drawable;

            SingleResultRunnable(Drawable drawable) {
                this.drawable = drawable;
            }

            @Override
            public void run() {
                onResult(this.drawable);
            }
        }

        class MultipleResultRunnable implements Runnable {

            Drawable[] drawables;

            MultipleResultRunnable(Drawable[] drawables) {
                this.drawables = drawables;
            }

            @Override
            public void run() {
                onResults(this.drawables);
            }
        }
    }

    /**
     * Document Request Definition
     *
     */
    public static class PDFRequest {
        /**
         * width and height size the output bitmap, while targetWidth and targetHeight size the
         * page inside it. The translate and scale fields shift and stretch the page within that
         * bitmap.
         */
        public String path = null;
        public int width = 0;
        public int height = 0;
        public int targetWidth = 0;
        public int targetHeight = 0;
        public int translateX = 0;
        public int translateY = 0;
        public float scaleX = 1f;
        public float scaleY = 1f;
        public int pageIndex = 0;
        public float zoom = 1f;
        /**
         * Chooses a white fill instead of a transparent one before the page is drawn.
         */
        public boolean whiteBackground;
    }

    /**
     * Messages are ignored, and all work arrives as posted runnables.
     */
    public static final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message msg) {
        }
    }

    /**
     * The instance is built when this holder is first touched, and class initialization makes that
     * happen only once, even under concurrent calls.
     */
    private static class SingletonHolder {
        public static final ThumbnailLoader instance = new ThumbnailLoader();
    }
}
