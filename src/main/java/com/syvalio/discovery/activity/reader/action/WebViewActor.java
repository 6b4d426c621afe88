/*
 * Keeps the loaded flag of a web view in step with page events. It loads on a matching load event
 * or when its page becomes visible, and unloads on an unload event or when its page is left or
 * destroyed. The builder comes from accept(WebViewBuilder) and must be set before any queued load
 * or unload runs. Every load and unload is posted to the view's queue.
 */
package com.syvalio.discovery.activity.reader.action;

import android.os.Build;
import android.view.View;

import com.syvalio.discovery.R;
import com.syvalio.discovery.activity.reader.NIMReader;
import com.syvalio.discovery.activity.reader.WebViewBuilder;
import com.syvalio.discovery.activity.reader.view.NIMWebView;
import com.syvalio.discovery.content.manager.ContentHandle;
import com.syvalio.discovery.content.model.PresentationClass;
import com.squareup.otto.Subscribe;

import java.util.UUID;

/**
 * Actor for a web view.
 *
 * Loads the web view when it or its page becomes visible and unloads it when
 * the page is left or destroyed.
 */
public class WebViewActor extends NonPostableActor<NIMWebView> {

    private final UUID actorId;
    /**
     * Set only through accept; load and unload dereference it inside their posted runnables.
     */
    private WebViewBuilder builder;
    /**
     * Starts as the given source. It becomes a file URL when the content handle maps it to a path.
     */
    private String sourceKey;

    public WebViewActor(final UUID _actorId, String src) {
        actorId = _actorId;
        sourceKey = src;
    }

    @Override
    public final void accept(WebViewBuilder visitor) {
        this.builder = visitor;
    }

    @Override
    public final void accept(ContentHandle visitor) {
        // If the handle has no entry for the key, the source stays unchanged.
        if (visitor.get(sourceKey) != null) {
            this.sourceKey = "file:///" + (String) visitor.get(sourceKey);
        }
    }

    @Subscribe
    public void onLoadWebView(LoadWebViewEvent event) {
        final NIMWebView view = getView();
        boolean viewableAndLoadable = actorId.equals(event.uuid) && (view != null);
        // On releases before KitKat, views that do not embed YouTube switch to a software layer.
        // This happens on each matching load event, even when the view is already loaded.
        if (viewableAndLoadable && !view.embedYT && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        // An already loaded view is not loaded again.
        boolean viewableAndNotRendered = viewableAndLoadable && !view.loaded;
        if (viewableAndNotRendered) {
            load();
        }
    }

    @Subscribe
    public void onViewInvisible(UnloadWebViewEvent event) {
        if (actorId.equals(event.uuid)) {
            unload();
        }
    }

    @Subscribe
    public void onPageVisible(PageVisibleEvent event) {
        if (pageIndex.equals(event.pageIndex)) {
            load();
        }
    }

    @Subscribe
    public void onLeavingPage(LeavePageEvent event) {
        if (pageIndex.equals(event.pageIndex)) {
            unload();
        }
    }

    @Subscribe
    public void onLeavingVerticalPage(LeaveVerticalPageEvent event) {
        if (pageIndex.equals(event.pageIndex)) {
            unload();
        }
    }

    @Subscribe
    public void onDestroyingPage(DestroyPageEvent event) {
        if (pageIndex.equals(event.pageIndex)) {
            unload();
        }
    }

    private void load() {
        final NIMWebView view = getView();
        if (view != null) {
            // The loaded flag is checked again inside the runnable, because several loads can be
            // queued before the first one runs; only the first loads content.
            view.post(new Runnable() {
                @Override
                public void run() {
                    if (!view.loaded) {
                        builder.loadInto(view);
                        view.setLoaded(true);
                    }
                }
            });
        }
    }

    private void unload() {
        final NIMWebView view = getView();
        if (view != null) {
            // A view that is not loaded needs no unload work, so nothing is posted.
            if (!view.loaded) return;
            view.post(new Runnable() {
                @Override
                public void run() {
                    // Remember how far the main body was scrolled
                    if (view.getId() == R.id.mainBody && view.loaded
                            && view.getContext() instanceof NIMReader) {
                        // Stores the scroll as a fraction of the scroll range: 500 out of 2000
                        // gives 0.25. Float division means a zero range yields NaN or Infinity
                        // rather than an exception.
                        float viewScrollPct = (float) view.getScrollY() / (float) view.getVerticalScrollRange();
                        ((NIMReader) view.getContext()).setScrollPosition(pageIndex, viewScrollPct);
                    }

                    // Persistent builders and responsive presentations keep their content; all
                    // others load a blank page and are marked unloaded.
                    if (!builder.isPersistent()
                            && builder.presentationClass != PresentationClass.RESPONSIVE) {
                        view.loadUrl("about:blank");
                        view.setLoaded(false);
                    }
                }
            });
        }
    }
}
