/*
 * Builds the Android view tree for one reader page from a PageStack model. assemblePage takes one
 * of two paths. A stack whose single frame holds only an HTML background, or an ETV presentation
 * with such a frame, becomes a WebView page. Any other stack becomes a zoomable, scrollable layout
 * whose children are built by calling visitAssembler on each model object. The per-object assemble
 * methods share a PageAssemblerBundle; callers repoint its container field before each visit so
 * new views land in the intended parent. Each view is sized from model bounds times the bundle
 * zoom, model actions become touch listeners posting events, and reactions become actors
 * registered on the page controller. Image loads go through one ImageManager whose handler
 * notifies the weakly held adapters of every page built here.
 */
package com.syvalio.discovery.activity.reader;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.opengl.GLES10;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.common.collect.Lists;
import com.syvalio.discovery.NimEnv;
import com.syvalio.discovery.R;
import com.syvalio.discovery.activity.reader.action.Actor;
import com.syvalio.discovery.activity.reader.action.DoubleTapZoomActor;
import com.syvalio.discovery.activity.reader.action.DoubleTapZoomEvent;
import com.syvalio.discovery.activity.reader.action.Event;
import com.syvalio.discovery.activity.reader.action.StopEvent;
import com.syvalio.discovery.activity.reader.action.TransitionToNavViewEvent;
import com.syvalio.discovery.activity.reader.action.VerticalZoomableStackScrollActor;
import com.syvalio.discovery.activity.reader.view.AudioImageSequenceView;
import com.syvalio.discovery.activity.reader.view.LazyLoadedImageView;
import com.syvalio.discovery.activity.reader.view.MultistateObjectView;
import com.syvalio.discovery.activity.reader.view.NIMMediaController;
import com.syvalio.discovery.activity.reader.view.NIMVideoPlayer;
import com.syvalio.discovery.activity.reader.view.NIMVideoTextureView;
import com.syvalio.discovery.activity.reader.view.NIMVideoTextureViewOnClickListener;
import com.syvalio.discovery.activity.reader.view.SmoothTouchListener;
import com.syvalio.discovery.activity.reader.view.ZoomTouchListener;
import com.syvalio.discovery.activity.reader.view.ZoomableListLayout;
import com.syvalio.discovery.activity.reader.view.ZoomablePageStackAdapter;
import com.syvalio.discovery.content.loader.v1.PageType;
import com.syvalio.discovery.content.loader.v4.Size;
import com.syvalio.discovery.content.manager.ContentHandle;
import com.syvalio.discovery.content.model.Action;
import com.syvalio.discovery.content.model.Audio;
import com.syvalio.discovery.content.model.AudioFrame;
import com.syvalio.discovery.content.model.HTMLBackground;
import com.syvalio.discovery.content.model.ImageBackground;
import com.syvalio.discovery.content.model.ImageSequenceFrame;
import com.syvalio.discovery.content.model.InteractiveFrame;
import com.syvalio.discovery.content.model.InteractiveObject;
import com.syvalio.discovery.content.model.MultistateObjectFrame;
import com.syvalio.discovery.content.model.PageIndex;
import com.syvalio.discovery.content.model.PageStack;
import com.syvalio.discovery.content.model.PresentationClass;
import com.syvalio.discovery.content.model.Video;
import com.syvalio.discovery.content.model.VideoFrame;
import com.syvalio.discovery.model.Container;
import com.syvalio.discovery.utils.BetterMediaPlayer;
import com.syvalio.discovery.utils.BitmapDrawableCache;
import com.syvalio.discovery.utils.DisplayUtil;
import com.syvalio.discovery.utils.ImageManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.WeakHashMap;

import timber.log.Timber;

/**
 * One instance builds many pages and shares its image manager, event assembler and debug flag
 * across all of them.
 */
public class StandardPageAssembler implements PageAssembler {

    /**
     * Keys are Pair<String, Integer>; AssemblerImageHandler casts every loaded or failed key back
     * to that type.
     */
    public final ImageManager<Pair<String, Integer>> imageManager;
    /**
     * Receives bitmap callbacks from imageManager and forwards each one to every registered
     * OnImageReady listener.
     */
    private final AssemblerImageHandler imageHandler;
    protected final NIMPageController pageController;
    public NIMReader reader;
    /**
     * Taken from the reader's opening definition; used for the issue/ETV layout choice and the
     * download-root check, and handed to actors.
     */
    Container container;
    /**
     * Turns each model Action into an Event through Action.visitEventAssembler, for touch handlers
     * and multistate enter/exit lists.
     */
    private final StandardEventAssembler eventAssembler;
    /**
     * Re-read from preferences at the start of every assemblePage; when true, views that get touch
     * listeners are tinted with a debug colour.
     */
    private boolean debugOverlayEnabled;

    public StandardPageAssembler(NIMReader reader, NIMPageController controller) {
        debugOverlayEnabled = false;
        imageHandler = new AssemblerImageHandler();
        imageManager = new ImageManager<>(imageHandler, BitmapDrawableCache.CacheType.Page);
        eventAssembler = new StandardEventAssembler();
        this.reader = reader;
        pageController = controller;
        container = reader.openingDefinition.getContainer();

        // GL_MAX_TEXTURE_SIZE fills only index 0; the value is logged and not stored anywhere.
        int maxSize[] = new int[3];
        GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxSize, 0);
        Timber.d("GL Texture size: " + maxSize[0]);
    }

    /**
     * A null rect gives MATCH_PARENT (-1) in both dimensions and leaves position untouched.
     * Otherwise size and position are scaled and rounded, e.g. rect (10,20,110,70) at zoom 1.5
     * gives 150x75 placed at x 15, y 30. The params are FrameLayout.LayoutParams.
     */
    public static void applyBounds(View view, Rect rect, float zoom) {
        if (rect == null) {
            Timber.d("Null bounds, matching parent: %s", new Object[] { view });
            FrameLayout.LayoutParams blackBars = new FrameLayout.LayoutParams(-1, -1);
            view.setLayoutParams(blackBars);
        } else {
            FrameLayout.LayoutParams blackBars = new FrameLayout.LayoutParams(Math.round((float)rect.width() * zoom), Math.round((float)rect.height() * zoom));
            view.setLayoutParams(blackBars);
            view.setX((float) Math.round((float)rect.left * zoom));
            view.setY((float)Math.round((float)rect.top * zoom));
        }

    }

    /**
     * Rounds rather than truncates: 7 at zoom 1.5 is 10.5, which gives 11.
     */
    public static int scaleInt(int i, float zoom)
    {
        return Math.round((float)i * zoom);
    }


    @Override
    public final View assemblePage(final PageStack stack, final ContentHandle contentHandle, ViewGroup parent, final PageRenderingHints renderingHints, final Float scrollPercent) {
        // The preference key comes from a string resource; a missing preference counts as off.
        debugOverlayEnabled = PreferenceManager.getDefaultSharedPreferences(reader).getBoolean(reader.getString(R.string.prefDebugMode), false);
        // The magazine's presentation class decides both the WebView path and which layout wraps
        // the WebView.
        final PresentationClass pClass = pageController.magazine.presentationClass;
        HTMLBackground htmlBg = null;
        boolean htmlBgFills = false;
        // The full-page HTML path is taken only when the stack holds exactly one InteractiveFrame,
        // its only child is an HTMLBackground, and both frame and background fill their parent.
        // ETV pages with such an HTMLBackground take this path regardless of fill.
        if (stack.getChildren().size() == 1 && (stack.getChildren().get(0) instanceof InteractiveFrame)) {
            InteractiveFrame frame = (InteractiveFrame) stack.getChildren().get(0);
            if (frame.getChildren().size() == 1 && (frame.getChildren().get(0) instanceof HTMLBackground)) {
                htmlBg = (HTMLBackground) frame.getChildren().get(0);
                htmlBgFills = htmlBg.fillParent && frame.fillParent;
            }
        }
        // htmlBg is set only when the single-frame, single-HTML-child shape matched, so an ETV
        // page of any other shape still takes the zoomable path.
        if (htmlBg != null && (htmlBgFills || pClass == PresentationClass.ETV)) {
            final ViewGroup group;
            // ETV non-issues and ETV issues inflate different LinearLayouts; any other class gets
            // a bare FrameLayout filling its parent.
            if (pClass == PresentationClass.ETV && !container.isIssue()) {
                group = (LinearLayout) LayoutInflater.from(reader).inflate(R.layout.reader_content_etv_layout, null);
            } else if (pClass == PresentationClass.ETV && container.isIssue()) {
                group = (LinearLayout) LayoutInflater.from(reader).inflate(R.layout.reader_content_etv_chapters_layout, null);
            } else {
                group = new FrameLayout(reader);
                group.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            }
            final HTMLBackground background = htmlBg;
            final boolean isLocal;
            final String local;
            final String artifactId;
            String url = background.getResourceName();

            //Does the handle's content map contain this?
            if (contentHandle.get(url) == null) {
                local = null;
                artifactId = null;
                isLocal = false;
            } else {
                //It was in the content map, set url (and local if relevant)
                url = "file:///" + contentHandle.get(url);
                if (!TextUtils.isEmpty(background.html)) {
                    local = background.html;
                    // artifactId is set only when the background's html string lies under the
                    // container's download root; otherwise it stays null and the builder keeps its
                    // default.
                    artifactId = local.startsWith(container.getDownloadRoot()) ? NimEnv.getArtifactId() : null;
                } else {
                    local = null;
                    artifactId = null;
                }
                isLocal = true;
            }

            // Final copies so the anonymous Runnable can capture them.
            final String url3 = url;
            final boolean fillsParent = htmlBgFills;
            final ViewGroup etvContainer = group;
            // runOnUiThread runs the block at once when already on the UI thread and otherwise
            // queues it, so the returned group may still be empty when the caller gets it.
            reader.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The page is shown before its WebView is built and inserted.
                    pageController.showPage(contentHandle.pageIndex);
                    WebViewBuilder webViewBuilder = new WebViewBuilder(reader);
                    webViewBuilder.bounds = null;
                    webViewBuilder.url = url3;
                    webViewBuilder.html = local;
                    webViewBuilder.reloadOnShow = background.reloadOnShow;
                    webViewBuilder.enabled = background.enabled;
                    webViewBuilder.interactive = background.interactive;
                    webViewBuilder.isLocal = isLocal;
                    webViewBuilder.pageController = pageController;
                    webViewBuilder.pageIndex = contentHandle.pageIndex;
                    webViewBuilder.fillsParent = fillsParent;
                    webViewBuilder.presentationClass = pClass;
                    WebViewBuilder webViewBuilder3;
                    
                    // configure() returns the builder used from here on; artifactId is set on that
                    // returned builder after configuring and before create().
                    webViewBuilder3 = webViewBuilder.configure();

                    if (artifactId != null) {
                        webViewBuilder3.artifactId = artifactId;
                    }

                    WebView webView = webViewBuilder3.create();

                    // action_bar_container_right exists only in the two ETV layouts, so a null
                    // lookup means the plain FrameLayout was built.
                    LinearLayout linearLayout = (LinearLayout) etvContainer.findViewById(R.id.action_bar_container_right);
                    if (linearLayout == null) { //Will be null when !etv
                        webView.setId(R.id.reader_nim_webview);
                        etvContainer.addView(webView);
                    } else if (container.isIssue()) { //ETV magazines which are issues

                        webView.setId(R.id.reader_nim_webview);
                        // In ETV issue layouts the WebView goes at position 1 of the right-hand
                        // container.
                        linearLayout.addView(webView, 1);
                    } else { //ETV magazines which are not issues
                        

                        // Before a new WebView is inserted, an earlier one with the child_0 id is
                        // looked up and removed from etvContainer.
                        View findExistingWebView = etvContainer.findViewById(R.id.reader_nim_webview_child_0);
                        if (findExistingWebView != null) {
                            
                            etvContainer.removeView(findExistingWebView);
                        }
                        webView.setId(R.id.reader_nim_webview_child_0);
                        linearLayout.addView(webView, 0);

                        // ETV non-issue pages take reader gestures over the whole container
                        // through a SmoothTouchListener wrapping a GestureDetector.
                        GestureDetector gestureDetector = new GestureDetector(reader,
                                new NIMReaderContentFragment.ReaderGestureListener(reader, pageController, etvContainer, contentHandle.pageIndex)
                        );
                        etvContainer.setOnTouchListener(new SmoothTouchListener(gestureDetector));
                    }

                    // Each reaction's actor gets the WebView, controller, container, page index,
                    // handle and builder, and is then registered so events posted to this page
                    // reach it.
                    for (Action a : background.getReactions()) {
                        Actor actor = a.getActor();
                        actor.accept(webView);

                        actor.accept(pageController);
                        actor.accept(container);
                        actor.accept(contentHandle.pageIndex);
                        actor.accept(contentHandle);
                        actor.accept(webViewBuilder3);
                        pageController.registerToPage(contentHandle.pageIndex, actor);
                    }
                }
            });


            return group;
        }

        Size size;

        size = new Size();
        // The parent's current pixel size is the area the page is fitted into.
        size.height = parent.getHeight();
        size.width = parent.getWidth();

        // The zoom maps model coordinates to screen pixels and is used for every bound below.
        final float zoom = pageController.readerPolicy.computeFitScale(size.toRect(), stack);

        final int verticalOffset = computeVerticalOffset(size.toRect(), stack, zoom);


        Rect sizeDummyBounds = size.toRect();
        // A stack that fills its parent gets no horizontal centering; otherwise the first child's
        // bounds are centered. get(0) here reads the children in their order before the sort
        // below.
        int horizontalCenteringOffset = stack.fillParent ? 0 : computeHorizontalCentering(sizeDummyBounds, stack.getChildren().get(0).bounds, zoom);

        // The inflated list layout is the scrollable root returned to the caller; the inner
        // FrameLayout holds the scaled page content.
        final ZoomableListLayout listLayout = (ZoomableListLayout) LayoutInflater.from(reader).inflate(R.layout.reader_content_image_page, null);
        final FrameLayout pgLayout = (FrameLayout) listLayout.findViewById(R.id.image_page_inner_layout);

        // The adapter joins the image handler's listener set under the same lock the handler
        // iterates under. The set holds it weakly, so it drops out once nothing else references
        // it.
        final ZoomablePageStackAdapter adapter = new ZoomablePageStackAdapter();
        adapter.bind(listLayout, stack, contentHandle, pageController, imageManager, this, zoom);
        synchronized (imageHandler.readyListeners) {
            imageHandler.readyListeners.add(adapter);
        }

        // The children are sorted in place, so the model's child order changes for later callers
        // too.
        Collections.sort(stack.getChildren());
        Rect stackBounds = new Rect(stack.bounds);

        // The content layout is sized to the stack bounds times zoom. It is shifted sideways by
        // the rendering hints' gravity and down by the letterbox offset.
        applyBounds(pgLayout, stackBounds, zoom);

        renderingHints.gravity().applyTranslation(pgLayout, horizontalCenteringOffset);

        pgLayout.setTranslationY(pgLayout.getTranslationY() + verticalOffset);

        final FrameLayout layoutUnwarped = pgLayout;

        listLayout.pageController = pageController;
        listLayout.pageIndex = contentHandle.pageIndex;

        // The fading edge is as long as the letterbox offset and is enabled only when there is an
        // offset.
        listLayout.setFadingEdgeLength(verticalOffset);
        listLayout.setVerticalFadingEdgeEnabled(verticalOffset > 0);
        listLayout.setWillNotDraw(false);
        listLayout.setDrawingCacheBackgroundColor(Color.BLACK);

        listLayout.adapter = adapter;
        listLayout.contentView = pgLayout;
        // May be null, meaning no saved scroll position to restore.
        listLayout.scrollFraction = scrollPercent;

        // The scroll actor learns the letterbox offset and its layout, container and page index
        // before it is registered to the page.
        final VerticalZoomableStackScrollActor stackScrollActor = new VerticalZoomableStackScrollActor();
        stackScrollActor.offset = verticalOffset;
        stackScrollActor.accept(listLayout);
        stackScrollActor.accept(container);
        stackScrollActor.accept(contentHandle.pageIndex);

        // After the sort, the first child's bounds are the base page size for the stride and the
        // zoom listener.
        final Rect baseBounds = stack.getChildren().iterator().next().bounds;
        Activity currentActivity = reader;
        Rect rectangle = new Rect();
        Window window = currentActivity.getWindow();
        // The window's visible display frame caps the stride, so the decor view's current insets
        // affect it.
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);


        int screenHeight = rectangle.height();
        // Stride is one base page height in pixels, capped at the visible height. Example: height
        // 1024 at zoom 1.25 is 1280, cut to 1200 on a 1200-pixel frame.
        int stride = (int) (baseBounds.height() * zoom);
        if (stride > screenHeight) {
            stride = screenHeight;
        }
        stackScrollActor.pageStride = stride;
        pageController.registerToPage(stack.pageIndex, stackScrollActor);

        // Receives the DoubleTapZoomEvent that addTouchActions posts when a view has no double-tap
        // actions of its own.
        final DoubleTapZoomActor doubleTapZoomActor = new DoubleTapZoomActor();
        doubleTapZoomActor.accept(listLayout);
        doubleTapZoomActor.accept(contentHandle.pageIndex);
        pageController.registerToPage(stack.pageIndex, doubleTapZoomActor);

        final StandardPageAssembler assembler = this;
        
        reader.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // The zoom listener is built on the UI thread with both the scroll root and the
                // content layout it transforms.
                ZoomTouchListener touchListener = new ZoomTouchListener(assembler.reader, listLayout, layoutUnwarped, renderingHints);


                // Page and base dimensions are handed over already scaled to screen pixels, as
                // floats.
                touchListener.pageHeight = (stack.bounds.height() * zoom);
                touchListener.pageWidth = (stack.bounds.width() * zoom);
                touchListener.baseHeight = (baseBounds.height() * zoom);
                touchListener.baseWidth = (baseBounds.width() * zoom);


                listLayout.setZoomTouchListener(touchListener);

                // Screen size for the current orientation, read from the content layout's
                // resources configuration.
                Size screenSize = DisplayUtil.getSize(PageStack.Orientation.fromOsValue(layoutUnwarped.getContext().getResources().getConfiguration().orientation));



                Rect screenBounds = new Rect(0, 0, screenSize.width, screenSize.height);


                // Restoring a scroll position: resY = pageHeight * fraction - offset. Example:
                // pageHeight 3000, fraction 0.5, offset 40 gives 1460. The visible rect and the
                // list both move by that amount.
                if (scrollPercent != null) {


                    int spread = -verticalOffset;
                    int scrollPos = (int) ((float) touchListener.pageHeight * scrollPercent);
                    int resY = spread + scrollPos;
                    screenBounds.top += resY;
                    screenBounds.bottom += resY;
                    listLayout.scrollToOffset(resY, 0);
                }

                // The visible rect is reported even without a saved position, then starting at the
                // top of the screen.
                listLayout.onVisibleRectChanged(screenBounds);
                
            }
        });
        return listLayout;
    }


    /**
     * Adds a FrameLayout for the frame to the current bundle.container and attaches the frame's
     * reactions. Sorts and visits its children into that layout. bundle.container is reset before
     * each child because visiting a nested frame repoints it. On return it may point at newFrame
     * or a descendant, so callers that keep adding must set it again.
     */
    public final ViewGroup assembleFrame(PageAssembler.PageAssemblerBundle bundle, InteractiveFrame frame) {

        float zoom = bundle.zoom;
        Rect frameBounds = frame.bounds;

        FrameLayout newFrame = new FrameLayout(reader);
        applyBounds(newFrame, frameBounds, zoom);
        Timber.d("\t%s with content bounds %s", frame, frameBounds);

        // A frame not shown initially is GONE, taking no layout space until something changes its
        // visibility.
        if (!frame.shownInitially) {
            newFrame.setVisibility(View.GONE);
        }

        bundle.container.addView(newFrame);


        attachReactions(newFrame, frame.getReactions(), bundle.contentHandle.pageIndex, frame);
        Collections.sort(frame.getChildren());
        for (InteractiveObject object : frame.getChildren()) {
            bundle.container = newFrame; //Set the acceptor so the VisitedObject stays in the right hierarchy!
            object.visitAssembler(bundle);
        }
        return newFrame;
    }

    /**
     * Buckets actions by their condition string; other conditions are ignored. Each action's
     * condition must be non-null, since equals is called on it. If no action matches a known
     * gesture, the view is left unchanged and gets no listener.
     */
    public final void addTouchActions(final View view, Set<Action> actions, final PageIndex pageIndex, final boolean focusable)
    {
        if (!actions.isEmpty())
        {
            final List<Event> tapEvents = new ArrayList();
            final List<Event> swipeLeftEvents = new ArrayList();
            final List<Event> swipeRightEvents = new ArrayList();
            final List<Event> doubleTapEvents = new ArrayList();

            for (Action a : actions) {
                // The event is built for every action, even one whose condition matches no bucket.
                Event event = a.visitEventAssembler(eventAssembler);
                if (a.condition.equals("TAP")) {
                    tapEvents.add(event);
                }
                if (a.condition.equals("SWIPE_LEFT")) {
                    swipeLeftEvents.add(event);
                }
                if (a.condition.equals("SWIPE_RIGHT")) {
                    swipeRightEvents.add(event);
                }
                if (a.condition.equals("DOUBLE_TAP")) {
                    doubleTapEvents.add(event);
                }
            }


            if ((tapEvents.isEmpty()) && (swipeLeftEvents.isEmpty()) && (swipeRightEvents.isEmpty()) && (doubleTapEvents.isEmpty())) {
                return;
            }


            // Only views that actually get a listener are tinted, so the overlay marks live touch
            // targets.
            if (debugOverlayEnabled) {
                view.setBackgroundColor(reader.getResources().getColor(R.color.debug_overlay_color));
            }


            view.setOnTouchListener(new View.OnTouchListener() {
                // keepFocus is declared after this detector, but the callbacks read it only while
                // handling touches, after the listener is fully built.
                private final GestureDetector detector = new GestureDetector(view.getContext(), new GestureDetector.SimpleOnGestureListener() {
                    // Returning true from onDown keeps GestureDetector reporting the later tap,
                    // double-tap and fling of the same gesture.
                    public boolean onDown(MotionEvent e) {
                        return true;
                    }

                    // Fires only after the double-tap timeout passes with no second tap, so tap
                    // actions never fire on a double tap.
                    public boolean onSingleTapConfirmed(MotionEvent e) {
                        if (tapEvents.size() > 0) {
                            // A focusable view takes focus on tap and gets a listener that turns
                            // off touch-mode focusability once focus leaves.
                            if (keepFocus) {
                                view.setFocusableInTouchMode(true);
                                view.requestFocus();
                            }
                            if (focusable) {
                                view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                    public void onFocusChange(View v, boolean hasFocus) {
                                        if (!hasFocus)
                                            v.setFocusableInTouchMode(false);
                                    }
                                });
                            }
                            for (Event event : tapEvents) {
                                pageController.postToPage(pageIndex, event);
                            }
                            return true;
                        }
                        return false;
                    }

                    public boolean onDoubleTap(MotionEvent e) {
                        if (doubleTapEvents.size() > 0) {
                            for (Event event : doubleTapEvents) {
                                pageController.postToPage(pageIndex, event);
                            }
                        } else {
                            // With no double-tap actions, a zoom event goes to the controller's
                            // current page index. This local shadows the pageIndex parameter.
                            PageIndex pageIndex = PageIndex.of(pageController.getPageNumber(), pageController.orientation);
                            pageController.postToPage(pageIndex, new DoubleTapZoomEvent(pageIndex, e));
                        }
                        return true;
                    }

                    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                        if ((swipeLeftEvents.size() <= 0) && (swipeRightEvents.size() <= 0)) {
                            return false;
                        }
                        float diffX = e2.getX() - e1.getX();
                        boolean result = false;

                        // A fling counts only past 100 px of horizontal travel and 100 px/s. A
                        // rightward drag (diffX > 0) posts the swipe-left list: from x 300 to x
                        // 450 gives diffX 150, so swipeLeftEvents fire.
                        if ((Math.abs(diffX) > 100.0F) && (Math.abs(velocityX) > 100.0F)) {
                            result = true;
                            if (diffX > 0.0F) {
                                for (Event event : swipeLeftEvents) {
                                    pageController.postToPage(pageIndex, event);
                                }
                            } else {
                                for (Event event : swipeRightEvents) {
                                    pageController.postToPage(pageIndex, event);
                                }
                            }
                        }
                        return result;
                    }
                });
                private final boolean keepFocus = focusable;

                public boolean onTouch(View v, MotionEvent event) {
                    // Views with swipe actions stop their parent from intercepting one-finger
                    // gestures so horizontal flings reach the detector. Multi-finger gestures stay
                    // with the parent, e.g. for pinch zoom.
                    if ((swipeLeftEvents.size() > 0) || (swipeRightEvents.size() > 0)) {
                        if (event.getPointerCount() > 1) {
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                        } else {
                            v.getParent().requestDisallowInterceptTouchEvent(true);
                        }
                    }
                    return this.detector.onTouchEvent(event);
                }
            });
        }
    }

    /**
     * Actions without an actor are skipped. parentFrame may be null, as in createImageView, and is
     * passed to accept as is.
     */
    public final void attachReactions(final View webView, Set<Action> reactions, PageIndex pageIndex, InteractiveFrame parentFrame)
    {
        for (Action a : reactions) {
            Actor actor = a.getActor();
            if (actor != null)
            {
                actor.accept(webView);
                actor.accept(pageController);
                actor.accept(container);
                actor.accept(pageIndex);
                actor.accept(parentFrame);
                pageController.registerToPage(pageIndex, actor);
            }
        }

    }

    /**
     * Builds a flipping view of states inside an outer layout. Only the first displayed state is
     * assembled now; the others are recorded with empty FrameLayout placeholders. The frame's own
     * children go into the outer layout after the states.
     */
    public final void assembleMultistateFrame(PageAssembler.PageAssemblerBundle bundle, MultistateObjectFrame frame) {
        float zoom = bundle.zoom;
        FrameLayout motherLayout = new FrameLayout(reader);
        final MultistateObjectView multiView = new MultistateObjectView(reader);

      
        Rect bounds = frame.bounds;
        Rect clipBounds = frame.clipRect;

        // The outer layout takes the frame bounds and the flipping view takes the clip rect, both
        // scaled by zoom.
        applyBounds(motherLayout, bounds, zoom);
        applyBounds(multiView, clipBounds, zoom);

        // Model fields are mapped as they stand: flip interval from startState, swipe from paused,
        // tap-to-play from looping.
        multiView.setFlipInterval(frame.startState);
        multiView.setLoopCount(frame.loopCount);
        multiView.setAnimateFirstView(true);
        multiView.setSwipeEnabled(frame.paused);
        multiView.setTapToPlay(frame.looping);
        ImageManager<Pair<String, Integer>> imageManager = this.imageManager;
        multiView.assemblerBundle.pageAssembler = bundle.pageAssembler;
        multiView.assemblerBundle.contentHandle = bundle.contentHandle;
        multiView.assemblerBundle.listLayout = bundle.listLayout;
        multiView.assemblerBundle.zoom = bundle.zoom;
        // States get their own populator with caching off, separate from the bundle's.
        multiView.assemblerBundle.viewPopulator = new PageViewPopulator(imageManager, bundle.contentHandle, null);
        multiView.assemblerBundle.viewPopulator.cacheEnabled = false;

        if (debugOverlayEnabled) {
            multiView.setBackgroundColor(reader.getResources().getColor(R.color.debug_overlay_popup_color));
        }
        bundle.container.addView(motherLayout);
        motherLayout.addView(multiView);
        attachReactions(multiView, frame.getReactions(), bundle.contentHandle.pageIndex, frame);


        List<InteractiveObject> states = frame.getStates();
        Collections.sort(states);
        multiView.setStateNameMap(Collections.unmodifiableMap(frame.stateIdsByName));
        // Finds the position whose state sort equals nextState. If none matches, the first state
        // after sorting is shown. Example: sorts [2,5,9] with nextState 5 give position 1.
        int desiredFirstIndex = frame.nextState;

        int firstStateIndex = 0;
        for(int i=0; i< states.size();i++)
        {
            InteractiveObject state = states.get(i);

            if(state.sort == desiredFirstIndex){

                firstStateIndex = i;
                break;
            }

        }
   
        for(int i=0; i<states.size();i++)
        {
            if(i >= states.size())
                i = 0;

            InteractiveObject state = states.get(i);
            int id = state.sort;
            // stateIndexMap maps each state's sort value to its position, and states keeps the
            // same order as the child views.
            multiView.stateIndexMap.put(id,i);
            multiView.states.add(state);

            FrameLayout flipChild = new FrameLayout(reader);

            // Only the first displayed state is visited, into its placeholder, and marked
            // populated; every other placeholder stays empty here.
            if(i == firstStateIndex)
            {
                bundle.container = flipChild;
                state.visitAssembler(bundle);
                multiView.populatedIndexes.put(firstStateIndex, true);
            }
            multiView.addView(flipChild);

            // set up enter/exit events
            if (state instanceof InteractiveFrame) {
                InteractiveFrame extendedState = (InteractiveFrame) state;

                List<Event> enterEvents = Lists.newArrayListWithExpectedSize(extendedState.getVisibleActions().size());
                for (Action a : extendedState.getVisibleActions() ) {
                    enterEvents.add(a.visitEventAssembler(eventAssembler));
                }
                multiView.enterEvents.put(i, enterEvents);

                List<Event> exitEvents = Lists.newArrayListWithExpectedSize(extendedState.getInvisibleActions().size());
                for (Action a : extendedState.getInvisibleActions()) {
                    exitEvents.add(a.visitEventAssembler(eventAssembler));
                }
                multiView.exitEvents.put(i, exitEvents);
            }

        }

        multiView.setDisplayedChild(firstStateIndex);

        
        // A positive currentState becomes the fade duration in milliseconds: 300 gives 300 ms
        // fade-in and fade-out between states.
        if(frame.currentState > 0)
        {
            Animation fadeInAnimation = AnimationUtils.loadAnimation(reader, android.R.anim.fade_in);
            fadeInAnimation.setDuration(frame.currentState);
            multiView.setInAnimation(fadeInAnimation);
            Animation fadeOutAnimation = AnimationUtils.loadAnimation(reader, android.R.anim.fade_out);
            fadeOutAnimation.setDuration(frame.currentState);
            multiView.setOutAnimation(fadeOutAnimation);
        }
        
        // A finished frame stays hidden until a trigger shows it.
        if(frame.finished) {
            multiView.setHiddenUntilTriggered(true);
        }

        Collections.sort(frame.getChildren());
        for (InteractiveObject object : frame.getChildren()) {
            // These children are added after the flipping view, so FrameLayout draws them above
            // it.
            bundle.container = motherLayout; //Set the acceptor so the VisitedObject stays in the right hierarchy!
            object.visitAssembler(bundle);
        }

        multiView.setPageController(pageController);
        multiView.setPageIndex(bundle.contentHandle.pageIndex);
        
        // Touch actions go on the flipping view, never focusable.
        addTouchActions(multiView, frame.getActions(), bundle.contentHandle.pageIndex, false);

    }

    /**
     * Loads eagerly only if the background and every ancestor reached through parentFrame is shown
     * initially. One hidden ancestor anywhere up the chain makes the view lazy.
     */
    public final ImageView assembleImageBackground(PageAssembler.PageAssemblerBundle bundle, ImageBackground imageBackground) {
        boolean eagerLoad = true;
        InteractiveObject obj = imageBackground;

        //Traverse up the hierarchy and if all parents are "initially shown," then initial show
        while (obj != null) {
            if (!obj.shownInitially) {
                eagerLoad = false;
                break;
            }
            obj = obj.parentFrame;
        }

        // Whether an imageUrl is present decides if the view takes focus on tap.
        ImageView imageView = createImageView(bundle, imageBackground, !(TextUtils.isEmpty(imageBackground.imageUrl)), eagerLoad);
        // Eager views join the bundle's populator. Lazy views get their own populator, with
        // caching off, that the lazy view keeps.
        if (!TextUtils.isEmpty(imageBackground.getResourceName())) {
            if (eagerLoad) {
                bundle.viewPopulator.imageKeys.put(imageView, new Pair(imageBackground.getResourceName(), imageBackground.imageUrl));
            } else {
                LazyLoadedImageView lazyView = (LazyLoadedImageView) imageView;
                PageViewPopulator populator = new PageViewPopulator(this.imageManager, bundle.contentHandle, null);
                populator.imageKeys.put(imageView, new Pair(imageBackground.getResourceName(), imageBackground.imageUrl));
                populator.cacheEnabled = false;
                lazyView.setPopulator(populator);

            }

        }
        return imageView;
    }


    /**
     * Adds a plain ImageView for eager loading or a LazyLoadedImageView otherwise. Sizes it, hides
     * it if not shown initially, and wires actions and reactions before adding it to
     * bundle.container.
     */
    public final ImageView createImageView(PageAssembler.PageAssemblerBundle bundle, InteractiveObject obj, boolean hasImageUrl, boolean eagerLoad) {
        ImageView imageView;
        if (eagerLoad) {
            imageView = new ImageView(reader);
        } else {
            imageView = new LazyLoadedImageView(reader);
        }

        Rect bounds = obj.bounds;
        applyBounds(imageView, bounds, bundle.zoom);

        if (!obj.shownInitially) {
            imageView.setVisibility(View.GONE);
        }


        addTouchActions(imageView, obj.getActions(), bundle.contentHandle.pageIndex, hasImageUrl);
        // Reactions here get no parent frame.
        attachReactions(imageView, obj.getReactions(), bundle.contentHandle.pageIndex, null);


        Timber.d("\t%s with bounds %s", obj, bounds);
        bundle.container.addView(imageView);

        return imageView;
    }

    public final void assembleHtmlBackground(PageAssembler.PageAssemblerBundle bundle, HTMLBackground html) {
        float zoom = bundle.zoom;
        // Scale is truncated to int after zooming, e.g. scale 100 at zoom 0.75 gives 75.
        int scale = (int) ((float) html.scale * zoom);
        Rect bounds = html.bounds;
        // Each edge is rounded separately and the result goes to the builder, rather than through
        // applyBounds.
        Rect scaledBounds = new Rect();
        scaledBounds.left = Math.round((float) bounds.left * zoom);
        scaledBounds.right = Math.round((float) bounds.right * zoom);
        scaledBounds.top = Math.round((float) bounds.top * zoom);
        scaledBounds.bottom = Math.round((float) bounds.bottom * zoom);
        String url = bundle.contentHandle.get(html.getResourceName());
        boolean isLocal;
        // No local copy means the resource name is loaded as a URL; a local copy becomes a file
        // URL.
        if (url == null) {
            isLocal = false;
            url = html.getResourceName();
        } else {
            isLocal = true;
            url = "file:///" + url;
        }
        Timber.d("populating webview");
        WebViewBuilder builder = new WebViewBuilder(reader);
        builder.bounds = scaledBounds;
        builder.url = url;
        builder.isLocal = isLocal;
        builder.reloadOnShow = html.reloadOnShow;
        builder.enabled = html.enabled;
        builder.interactive = html.interactive;
        builder.pageController = pageController;
        builder.pageIndex = bundle.contentHandle.pageIndex;
        builder.scale = scale;
        WebViewBuilder builder2 = builder.configure();
        // artifactId is set only for local content whose html path lies under the container's
        // download root.
        if (isLocal && !TextUtils.isEmpty(html.html) && html.html.startsWith(container.getDownloadRoot())) {
            builder2.artifactId = NimEnv.getArtifactId();
        }

        final WebView webView = builder2.create();
        bundle.container.addView(webView);

        // Each reaction's actor gets the WebView, controller, container, page index, handle and
        // builder before registering.
        for (Action a : html.getReactions()) {
            final Actor actor = a.getActor();
            actor.accept(webView);

            actor.accept(pageController);
            actor.accept(container);
            actor.accept(bundle.contentHandle.pageIndex);
            actor.accept(bundle.contentHandle);
            actor.accept(builder2);
            pageController.registerToPage(bundle.contentHandle.pageIndex, actor);
        }

        Timber.d("\t%s with bounds %s", html, bounds);
    }

    /**
     * Builds a hidden video container inside either the current container (muted) or a new frame
     * for the video frame (not muted). Reactions on the video receive the container and the
     * optional background and poster images.
     */
    public final void assembleVideoFrame(PageAssembler.PageAssemblerBundle bundle, final VideoFrame videoFrame) {


        ViewGroup container = bundle.container;
        float zoom = bundle.zoom;
        final ContentHandle contentHandle = bundle.contentHandle;
        // Popup pages tint the container that was current on entry.
        if (videoFrame.parentFrame.getPageType() == PageType.WW_POPUP) {
            container.setBackgroundColor(reader.getResources().getColor(R.color.huge_popup_color));
        }
        // The video container starts GONE and swallows every touch. Reactions receive it as their
        // view.
        final NIMMediaController mediaController = new NIMMediaController(reader, (byte) 0);
        final Video video = videoFrame.video;
        final FrameLayout videoContainer = new FrameLayout(reader);
        final View videoView = new NIMVideoTextureView(reader);
        videoView.setOnTouchListener(new NIMVideoTextureViewOnClickListener((NIMVideoTextureView) videoView, mediaController, video.loop, video.repeat));
        videoView.setId(R.id.player_video_holder);

        videoView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        videoContainer.setVisibility(View.GONE);
        videoContainer.setBackgroundColor(reader.getResources().getColor(R.color.reader_instruction_panel_background));
        videoContainer.addView(videoView);
        // Window dimming is set to zero on the whole reader window, not just this view.
        WindowManager.LayoutParams wmlp = reader.getWindow().getAttributes();
        wmlp.dimAmount = 0;
        reader.getWindow().setAttributes(wmlp);
        Rect bounds = video.bounds;
        applyBounds(videoContainer, bounds, zoom);


        videoContainer.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        final String sourceUrl;
        // A local copy plays from a file URL; otherwise the source string is used as given.
        if (contentHandle.get(video.source) == null) {
            sourceUrl = video.source;
        } else {
            sourceUrl = "file:///" + contentHandle.get(video.source);
        }
        if (video.loop) {
            // Looping video keeps its media controller from appearing on its own.
            mediaController.suppressAutoShow = true;
        }
        // The full-screen button stops playback, hides the controller and views, then posts a
        // navigation event with the source URL.
        mediaController.setFullScreenButtonOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((NIMVideoPlayer) videoView).stopPlayback();
                mediaController.hide();
                videoContainer.setVisibility(View.GONE);
                videoView.setVisibility(View.GONE);
                pageController.post(new TransitionToNavViewEvent(sourceUrl));
            }
        });
        NIMVideoPlayer viewToSet = (NIMVideoPlayer) videoView;
        viewToSet.setMediaController(mediaController);
        // A completion listener that hides the video is set only when video.playing is true.
        if (video.playing) {
            viewToSet.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    videoContainer.setVisibility(View.GONE);
                    videoView.setVisibility(View.GONE);
                }
            });
        }
        ImageView background = null;
        ImageView poster = null;
        // Muted video has the container moved to the video frame's bounds, replacing the video
        // bounds applied above.
        if (video.muted) {
            applyBounds(videoContainer, videoFrame.bounds, zoom);
        } else {
            final ContentHandle contentHandle2 = contentHandle;
            final List<Event> tapEvents = new ArrayList();
            // Unmuted video gets a frame of its own; the video container is later added inside it.
            container = assembleFrame(bundle, videoFrame);
            if (videoFrame.background != null) {
                bundle.container = container;
                background = assembleImageBackground(bundle, videoFrame.background);
            }
            if (videoFrame.poster != null) {
                bundle.container = container;
                poster = assembleImageBackground(bundle, videoFrame.poster);
            }
            // With both images present, the poster starts hidden and the background shows.
            if ((background != null) && (poster != null)) {
                poster.setVisibility(View.GONE);
            }
            // Frame actions become a click listener only when neither image exists.
            if ((background == null) && (poster == null)) {
                Set<Action> actions = videoFrame.getActions();
                if (actions.size() > 0) {
                    for (Action a : actions) {
                        tapEvents.add(a.visitEventAssembler(eventAssembler));
                    }
                    container.setOnClickListener(new View.OnClickListener() {
                        private final List<Event> events = tapEvents;

                        public void onClick(View v) {
                            for (Event event : this.events) {
                                pageController.postToPage(contentHandle2.pageIndex, event);
                            }
                        }
                    });
                }
            }
        }

        container.addView(videoContainer);

        // background may be null here, and poster is handed to release rather than accept.
        Set<Action> reactions = video.getReactions();
        for (Action a : reactions) {
            Actor actor = a.getActor();
            actor.accept(videoContainer);
            actor.accept(pageController);
            actor.accept(this.container);
            actor.accept(contentHandle.pageIndex);
            actor.accept(contentHandle);
            actor.accept(background);
            actor.release(poster);
            pageController.registerToPage(contentHandle.pageIndex, actor);
        }

        Timber.d("\t%s with bounds %s", new Object[] { video, bounds });
    }


    /**
     * Prepares a media player for the audio source. Builds a frame holding optional play and pause
     * image sequences tied to that player, and posts a StopEvent when playback completes.
     */
    public final void assembleAudioFrame(PageAssembler.PageAssemblerBundle bundle, final AudioFrame frame) {
        final ContentHandle contentHandle = bundle.contentHandle;
        Audio audio = frame.audio;
        final BetterMediaPlayer player = new BetterMediaPlayer();
        String url;
        boolean localResource;
        // A local source is a plain filesystem path, with no file URL prefix, because it is opened
        // with FileInputStream.
        if (contentHandle.get(audio.source) == null) {
            localResource = false;
            url = audio.source;
        } else {
            localResource = true;
            url = contentHandle.get(audio.source);
        }
        FileInputStream f = null;
        // Local files prepare synchronously through their file descriptor; remote sources prepare
        // asynchronously. Any failure is only logged, so the player can be left unprepared.
        try {
            if (localResource) {
                f = new FileInputStream(url);
                player.setDataSource(f.getFD());
                player.prepare();
            } else {
                player.setDataSource(url);
                player.prepareAsync();
            }
        } catch (Exception e) {
            Timber.d(e, "Error setting/preparing datasource to media player.");
        } finally {
            // The stream is closed after setDataSource and prepare have run; a close failure is
            // only logged.
            if (f != null) {
                try {
                    f.close();
                } catch (IOException e) {
                    Timber.e(e, "Ignorable: %s", e.getMessage());
                }
            }
        }
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer unused) {
                pageController.postToPage(contentHandle.pageIndex, new StopEvent(frame.getId(), PageType.AUDIO_DISPLAYABLE_ITEM));
            }
        });
        // Sequences are added to whatever bundle.container holds after assembleFrame returns.
        ViewGroup container = assembleFrame(bundle, frame);
        AudioImageSequenceView playImages = null;
        if (frame.playFrames.frameImages.size() > 0) {
            // localResource doubles as the "prepared" flag, since only local sources were prepared
            // synchronously.
            playImages = assembleImageSequence(bundle, frame.playFrames, player, localResource);
        }
        AudioImageSequenceView pauseImages = null;
        if (frame.pauseFrames.frameImages.size() > 0) {
            pauseImages = assembleImageSequence(bundle, frame.pauseFrames, player, localResource);
        }
        if (!localResource) {
            // A remote track has its duration only once it is prepared, so the sequences take
            // their flip intervals then.
            final AudioImageSequenceView play = playImages;
            final AudioImageSequenceView pause = pauseImages;
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer mp) {
                    if (play != null) {
                        // Example: a 4000 ms track with 8 play frames flips every 500 ms.
                        play.setFlipInterval(mp.getDuration() / frame.playFrames.frameImages.size());
                    }
                    if (pause != null) {
                        pause.setFlipInterval(mp.getDuration() / frame.pauseFrames.frameImages.size());
                    }
                }
            });
        }
        addTouchActions(container, frame.getActions(), contentHandle.pageIndex, false);

        // Actors get the player and the play sequence through accept, and the pause sequence
        // through release; either sequence may be null.
        Set<Action> reactions = audio.getReactions();
        for (Action a : reactions) {
            Actor actor = a.getActor();
            actor.accept(pageController);
            actor.accept(this.container);
            actor.accept(contentHandle.pageIndex);
            actor.accept(player);
            actor.accept(playImages);
            actor.release(pauseImages);
            pageController.registerToPage(contentHandle.pageIndex, actor);
        }
    }


    /**
     * Adds a view that flips through the frame's images, resolved to local paths through the
     * content handle, and ties it to the player. The first image is registered with the bundle's
     * populator.
     */
    private AudioImageSequenceView assembleImageSequence(PageAssembler.PageAssemblerBundle bundle, ImageSequenceFrame frame, MediaPlayer player, boolean prepared) {
        AudioImageSequenceView audioView = new AudioImageSequenceView(reader);
        applyBounds(audioView, frame.bounds, bundle.zoom);
        bundle.container.addView(audioView);
        SortedMap<Integer, String> m = frame.frameImages;
        List<String> imagePaths = new ArrayList(m.size());
        for (String p : m.values()) {
            imagePaths.add(bundle.contentHandle.get(p));
        }
        audioView.setImageResources(imagePaths);
        if(m.size() > 0) {
            // The first image by key order goes to the populator, with null as the second pair
            // element.
            bundle.viewPopulator.imageKeys.put(audioView, new Pair(m.get(m.firstKey()), null));
        }
        if (!frame.shownInitially) {
            // 8 is View.GONE.
            audioView.setVisibility(8);
        }
        audioView.setMediaPlayer(player);
        // Each frame gets an equal share of the track. Example: 3000 ms over 6 frames gives 500 ms
        // per frame. A track still preparing has no duration yet; assembleAudioFrame sets it later.
        if (prepared) {
            audioView.setFlipInterval(player.getDuration() / frame.frameImages.size());
        }
        addTouchActions(audioView, frame.getActions(), bundle.contentHandle.pageIndex, false);
        return audioView;
    }

    /**
     * Returns width ratio when fitting to width, else the smaller ratio. Example: stack 1080x1920
     * and page 768x1024 give 1.40625 and 1.875, so 1.40625 either way.
     */
    public static float computeFitScale(Rect stack, Rect og, boolean fitToWidth) {
        int stackWidth = stack.width();
        int stackHeight = stack.height();
        int pageWidth = og.width();
        int pageHeight = og.height();
        float widthRatio = ratio(stackWidth, pageWidth);
        float heightRatio = ratio(stackHeight, pageHeight);
        if (!fitToWidth) {
            return Math.min(widthRatio, heightRatio);
        }
        return widthRatio;
    }

    /**
     * A zero-sized dimension yields 1.0 instead of dividing by zero.
     */
    private static float ratio(int container, int sized) {
        if (sized == 0) {
            return 1.0f;
        }
        return ((float) container) / ((float) sized);
    }

    /**
     * A stack that fills its parent needs no letterbox; otherwise the first child's bounds are
     * centered vertically.
     */
    static int computeVerticalOffset(Rect boundingRect, PageStack stack, float scale) {
        if (stack.fillParent) {
            return 0;
        }
        return computeVerticalCentering(boundingRect, stack.getChildren().get(0).bounds, scale);
    }

    /**
     * Half the leftover height after 2 px are taken off, never negative. Example: container 1920,
     * content 1024 at 1.40625 (1440) gives (1920 - 1440 - 2) / 2 = 239.
     */
    static int computeVerticalCentering(Rect container, Rect content, float scale) {
        return Math.max((container.height() - ((int) (((float) content.height()) * scale)) - 2) / 2, 0);
    }

    /**
     * Same as the vertical case across widths; content wider than the container gives 0.
     */
    static int computeHorizontalCentering(Rect container, Rect content, float scale) {
        return Math.max((container.width() - ((int) (((float) content.width()) * scale)) - 2) / 2, 0);
    }

    /**
     * Clears only the image cache; registered listeners stay until garbage collected.
     */
    @Override
    public final void release() {
        if (imageManager != null) {
            imageManager.clearCache();
        }
    }

    /**
     * Told the key path of each image once its bitmap loads (true) or fails (false).
     */
    public interface OnImageReady {
        void onImageReady(String loadedImageRef, boolean loaded);
    }

    /**
     * Fans bitmap results out to a weak set of listeners under its own lock, the same lock
     * assemblePage takes when adding.
     */
    private static class AssemblerImageHandler extends ImageManager.BitmapLoadedHandler {
        final Set<OnImageReady> readyListeners;


        private AssemblerImageHandler() {
            readyListeners = Collections.newSetFromMap(new WeakHashMap<OnImageReady, Boolean>());
        }

        @Override
        public final void onBitmapFailed(Object key) {
            // Every listener gets the key's path and false, whichever page requested the image.
            Pair<String, Integer> keyPair = (Pair<String, Integer>) key;
            synchronized (readyListeners) {
                for (OnImageReady r : readyListeners) {
                    String path = keyPair.first;
                    int resId = keyPair.second;
                    r.onImageReady(path, false);
                }
            }
        }

        @Override
        public final void onBitmapLoaded(Object key) {
            // Every listener gets the key's path and true; each one decides whether the image is
            // its own.
            Pair<String, Integer> keyPair = (Pair<String, Integer>) key;
            synchronized (readyListeners) {
                for (OnImageReady r : readyListeners) {
                    String path = keyPair.first;
                    int resId = keyPair.second;
                    r.onImageReady(path, true);
                }
            }
        }
    }
}
