package com.syvalio.discovery.activity.reader;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.syvalio.discovery.NimEnv;
import com.syvalio.discovery.activity.reader.action.PageVisibleEvent;
import com.syvalio.discovery.activity.reader.view.PDFImageView;
import com.syvalio.discovery.content.loader.v1.PageType;
import com.syvalio.discovery.content.manager.ContentHandle;
import com.syvalio.discovery.content.model.InteractiveObject;
import com.syvalio.discovery.content.model.PDFBackground;
import com.syvalio.discovery.content.model.ScrollableInteractiveFrame;
import com.syvalio.discovery.utils.ImageManager;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Responsible for populating a PageView with image resources from a PageStack.
 * Signals that the page is visible via a PageVisibleEvent once everything is loaded.
 */
public class PageViewPopulator {

    /**
     * Weak keys: an entry disappears once its ImageView is garbage collected, so registering a
     * view here never keeps it alive. The value pairs the normal image name with an optional
     * alternate name.
     */
    public final Map<ImageView, Pair<String, String>> imageKeys = new WeakHashMap<>();        // Imageviews by external name and alt.
    public final Map<ImageView, PDFBackground> backgroundViews = new WeakHashMap<>();
    public final Map<View, Runnable> pendingActions = new WeakHashMap<>();

    public final ImageManager<Pair<String, Integer>> imageManager;
    private final ContentHandle content;                          // The content containing the display object underlying the PageView.
    private final PageController controller;

    // We need to remember the most recently supplied values of these things...
    private float zoom = 1.0f;
    /**
     * Only populateVisible sets this and zoom. populatePage reuses whatever values it last
     * received.
     */
    private Rect visibleRect = null;

    public boolean cacheEnabled = true;

    public PageViewPopulator(ImageManager<Pair<String, Integer>> manager, ContentHandle contentHandle, PageController controller) {
        this.imageManager = manager;
        this.content = contentHandle;
        this.controller = controller;
    }

    /**
     * Stores the rect and zoom first, so this call and every later populatePage call use them for
     * visibility tests and scaling.
     */
    public final boolean populateVisible(int pageNumber, Rect visibleRect, float zoom) {
        this.visibleRect = visibleRect;
        this.zoom = zoom;
        return populatePage(pageNumber);
    }

    /**
     * Ensure all the assigned resources in the showing page are actually loaded.
     * If anything isn't loaded, the remaining items are still attempted.
     * PDF backgrounds that already have a drawable are not reloaded, so this is pretty safe to call when you're not sure.
     * @return true if everything was loaded, false otherwise.
     */
    public final boolean populatePage(int pageNumber) {
        // Starts true. Any failed load sets it to false, but the loops still try every remaining
        // view.
        boolean result = true;
        // DRAW everything that might be in our view, that has an image resource, etc.
        for (Map.Entry<ImageView, Pair<String, String>> idAndView : this.imageKeys.entrySet()) {

            Pair<String, String> names = idAndView.getValue();
            // A null or empty alternate name means the image has no pressed or focused variant.
            boolean hasAlt = !TextUtils.isEmpty(names.second);

            ImageView imageView = idAndView.getKey();

            Drawable drawable = imageManager.loadDrawable(new Pair<>(names.first, 0),
                    content.get(names.first), imageView.getLayoutParams(), cacheEnabled);
            Drawable altDrawable = hasAlt ? imageManager.loadDrawable(new Pair<>(names.second, 0),
                    content.get(names.second), imageView.getLayoutParams(), cacheEnabled) : null;

            // Create a highlight drawable for it.
            if (drawable != null && (!hasAlt || altDrawable != null)) {
                StateListDrawable sld = new StateListDrawable();
                if (hasAlt ) {
                    sld.addState(new int[]{android.R.attr.state_pressed}, altDrawable);
                    sld.addState(new int[]{android.R.attr.state_focused}, altDrawable);
                }
                // The empty state set matches any state, so it must be added after the pressed and
                // focused states. Added first, it would always win and the alternate image would
                // never show.
                sld.addState(new int[]{}, drawable);
                imageView.setImageDrawable(sld);
            } else {
                // If either image of a pair is missing, the view is cleared so it never shows half
                // of the pair.
                imageView.setImageDrawable(null);
                result = false;
            }
        }

        // DRAW the PDF using the last given zoom and visibility rect.
        for (Map.Entry<ImageView, PDFBackground> resource : this.backgroundViews.entrySet()) {

            PDFBackground background = resource.getValue();
            // Is this bounds box visible?

            // Apply scaling to the bounds thing.
            Rect bounds = scaleRect(background.getBoundsInPage(), zoom);

            ImageView imageView = resource.getKey();
            String resourceName = background.getResourceName();
            int pdfPageNumber = background.pageNumber;

            // Skipped only when the scaled bounds miss the visible rect and no enclosing slideshow
            // or scroll frame is visible. Clearing the drawable makes the load below run again
            // once the view comes back into view.
            if ( ! Rect.intersects(visibleRect, bounds) && ! isBoundsVisible(background)) {
                imageView.setImageDrawable(null);
                continue;
            }
            float alpha = background.pdfAlpha;

            Pair<String, Integer> resourcePageChoice = new Pair<>(resourceName, pdfPageNumber);
            ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();


            // On ANDROID_10 devices only, the background whose page number equals the entry count
            // minus two has its height grown by one pixel when h/w is just under 4/3. For example,
            // w=1536 and h=2047 give d≈0.00065, so the height becomes 2048. At w=768 and h=1023,
            // d≈0.0013 and nothing changes.
            int count = backgroundViews.entrySet().size();

            if (NimEnv.getDeviceClass() == NimEnv.DeviceClass.ANDROID_10) {
                count = count - 2;
                if (pdfPageNumber == count) {
                    int w = layoutParams.width;
                    int h = layoutParams.height;
                    float ratio = (float) h / w;
                    double d =  4./3. - ratio;
                    if (d < 0.001 && d > 0) {
                        layoutParams.height = h + 1;

                        if (imageView.getParent() instanceof PDFImageView) {
                            PDFImageView pdfImageView = (PDFImageView) imageView.getParent();
                            pdfImageView.getLayoutParams().height = h + 1;
                        }
                    }
                }
            }
            // A view that already has a drawable is not reloaded. This makes repeated calls cheap
            // and leaves visible pages untouched.
            if (imageView.getDrawable() == null) {
                Drawable drawable = this.imageManager.loadPageDrawable(resourcePageChoice, cacheEnabled,
                        content.get(resourceName), layoutParams.width, layoutParams.height,
                        pdfPageNumber, alpha, background.layoutBase);
                if (drawable != null) {
                    imageView.setImageDrawable(drawable);
                }
                else {
                    imageView.setImageDrawable(null);
                    result = false;
                }
            }

        }

        // Only runs when every image and background loaded. showPage comes before the pending
        // actions because those need this page to be current. The visible event is sent last.
        if (result) {
            if (controller != null) {
                controller.showPage(content.pageIndex);
            }

            runPendingActions();
            if (controller != null) {
                controller.postToPage(content.pageIndex, new PageVisibleEvent(content.pageIndex, pageNumber));
            }
        }
        return result;
    }


    /**
     * Walks up to the outermost parentFrame, remembering the highest SCROLL_WINDOW_ITEM on the
     * way. A slideshow root is tested with its own bounds; otherwise the scroll frame's in-page
     * bounds are used. With neither, the result is false.
     */
    private boolean isBoundsVisible(InteractiveObject ob) {

        InteractiveObject parent = ob;
        ScrollableInteractiveFrame scrollableInteractiveFrame = null;
        while (parent.parentFrame != null) {
            parent = parent.parentFrame;
            if (parent.getPageType() == PageType.SCROLL_WINDOW_ITEM) {
                scrollableInteractiveFrame = (ScrollableInteractiveFrame)parent;
            }
        }
        if (parent.getPageType() == PageType.MULTISTATE_SLIDESHOW) {
            Rect bounds = scaleRect(parent.bounds, zoom);
            return Rect.intersects(visibleRect, bounds);
        }

        if (scrollableInteractiveFrame != null) {
            Rect bounds = scaleRect(scrollableInteractiveFrame.getBoundsInPage(), zoom);
            return Rect.intersects(visibleRect, bounds);

        }
        return false;

    }



    /**
     * Casting truncates toward zero. For example, at zoom 1.5 a left of 10 gives 15 and a right of
     * 101 gives 151, not 152.
     */
    private static Rect scaleRect(Rect bounds, Float zoom) {
        return new Rect((int) (bounds.left * zoom), (int) (bounds.top * zoom), (int) (bounds.right * zoom), (int)(bounds.bottom * zoom));
    }

    // Make sure any actions that can't be done until the PageView is up and ready to go, get called.
    private void runPendingActions() {
        // Run any pending actions that require this frame to be current.
        for (Map.Entry<View, Runnable> runnable : pendingActions.entrySet()) {
            // Actions are never removed, so each fully loaded pass runs them all again until their
            // view is collected.
            runnable.getValue().run();
        }
    }

    /**
     * Changes the rect in place, growing it by its own height above and below. top=100 and
     * bottom=200 become 0 and 300.
     */
    public static void expandVertically(Rect test) {
        int h = test.height();
        test.top -= h;
        test.bottom += h;
    }
}
