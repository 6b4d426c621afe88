/*
 * Base actor that keeps a weak reference to its bound view plus the page index and container it is
 * given, and ignores every other accept and release callback. Subclasses read the view through
 * getView, which yields null before accept(T) or once the view has been collected.
 */
package com.syvalio.discovery.activity.reader.action;

import android.view.View;
import android.widget.ImageView;

import com.syvalio.discovery.activity.reader.PageController;
import com.syvalio.discovery.activity.reader.WebViewBuilder;
import com.syvalio.discovery.content.manager.ContentHandle;
import com.syvalio.discovery.content.model.InteractiveFrame;
import com.syvalio.discovery.content.model.PageIndex;
import com.syvalio.discovery.model.Container;
import com.syvalio.discovery.utils.BetterMediaPlayer;

import java.lang.ref.WeakReference;

public abstract class NonPostableActor<T extends View> implements Actor<T> {
    protected PageIndex pageIndex;
    protected Container container;
    /**
     * Weak so the actor does not keep a released view alive; null until accept(T) runs.
     */
    protected WeakReference<T> viewRef;

    @Override
    public void accept(T v) {
        viewRef = new WeakReference<>(v);
    }

    protected final T getView() {
        return viewRef == null ? null : viewRef.get();
    }

    @Override
    public final void accept(Container magazineContainer) {
        container = magazineContainer;
    }

    @Override
    public final void accept(PageIndex pIndex) {
        pageIndex = pIndex;
    }

    /**
     * Empty hooks let subclasses override only the inputs they use; PostableActor overrides
     * several.
     */
    @Override
    public void accept(ImageView imageView) {}

    @Override
    public void accept(PageController controller) {}

    @Override
    public void accept(WebViewBuilder builder) {}

    @Override
    public void accept(ContentHandle contentHandle) {}

    @Override
    public void accept(InteractiveFrame frame) {}

    @Override
    public void accept(BetterMediaPlayer mediaPlayer) {}

    @Override
    public void release(ImageView imageView) {}
}
