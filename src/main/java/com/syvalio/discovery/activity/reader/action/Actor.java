/*
 * Visitor-style contract for reader actors. It has one overloaded accept for each collaborator an
 * actor can be handed: its own view of type T, an image view, a page controller, a web-view
 * builder, an interactive frame, a content handle, a page index, a container and a media player. A
 * release method hands an image view back.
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

public interface Actor<T extends View> {

    public void accept(T view);

    public void accept(ImageView imageView);

    public void accept(PageController pageController);

    public void accept(WebViewBuilder webViewBuilder);

    public void accept(InteractiveFrame interactiveFrame);

    public void accept(ContentHandle contentHandle);

    public void accept(PageIndex pageIndex);

    public void accept(Container container);

    public void accept(BetterMediaPlayer mediaPlayer);

    public void release(ImageView imageView);

}
