/*
 * WebView that carries two public flags and exposes the protected computeVerticalScrollRange; it
 * has no other behaviour of its own.
 */
package com.syvalio.discovery.activity.reader.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * WebView of the reader's HTML content. loaded tells whether its content is in (WebViewActor
 * loads and blanks it as its page comes and goes), and embedYT marks content that embeds YouTube
 * video.
 */
public class NIMWebView extends WebView {

    /**
     * Public, and also written by setLoaded; both paths set the same field.
     */
    public boolean loaded;
    public boolean embedYT;

    public NIMWebView(Context context) {
        super(context);
    }

    public NIMWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    /**
     * The full scrollable height of the content, which the reader uses to save and restore the
     * scroll position as a fraction.
     */
    public int getVerticalScrollRange() {
        // computeVerticalScrollRange is protected in View, so this wrapper is how other classes
        // can read it.
        return computeVerticalScrollRange();
    }
}
