/*
 * Extends the base actor with a page controller and interactive frame, so subclasses can post
 * events to pages and check their frame. Both accepts are final; the image, content handle and
 * media player hooks stay empty for subclasses to override.
 */
package com.syvalio.discovery.activity.reader.action;

import android.view.View;
import android.widget.ImageView;

import com.syvalio.discovery.activity.reader.PageController;
import com.syvalio.discovery.content.manager.ContentHandle;
import com.syvalio.discovery.content.model.InteractiveFrame;
import com.syvalio.discovery.utils.BetterMediaPlayer;

public abstract class PostableActor<T extends View> extends NonPostableActor<T> {
    protected PageController pageController;
    protected InteractiveFrame interactiveFrame;

    @Override
    public final void accept(PageController v) {
        pageController = v;
    }

    @Override
    public final void accept(InteractiveFrame frame) {
        interactiveFrame = frame;
    }

    @Override
    public void accept(ImageView imageView) {}

    @Override
    public void accept(ContentHandle contentHandle) {}

    @Override
    public void accept(BetterMediaPlayer mediaPlayer) {}

    @Override
    public void release(ImageView imageView) {}
}
