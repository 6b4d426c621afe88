package com.syvalio.discovery.activity.reader;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.syvalio.discovery.activity.reader.action.TransitionToNavViewEvent;
import com.syvalio.discovery.activity.reader.action.WebViewLoadingEvent;
import com.syvalio.discovery.activity.reader.view.NIMWebView;
import com.syvalio.discovery.content.model.PageIndex;
import com.syvalio.discovery.content.model.PresentationClass;
import com.syvalio.discovery.utils.MailToObject;

/**
 * Builds the web views of a page's HTML frames and backgrounds. The assembler fills the public
 * fields, calls configure() and then create(); a WebViewActor holding the builder later reloads
 * the view through loadInto.
 */
public class WebViewBuilder {
    private final NIMReader reader;
    private NIMWebView webView;

    /**
     * Already scaled to the page; null fills the parent.
     */
    public Rect bounds;
    public String url;
    /**
     * Path of the local HTML file, or null.
     */
    public String html;
    public boolean reloadOnShow;
    public boolean enabled;
    public boolean interactive;
    public boolean isLocal;
    public PageController pageController;
    public PageIndex pageIndex;
    public boolean fillsParent;
    public PresentationClass presentationClass;
    /**
     * Initial scale in percent: the layout's scale times the page zoom. 0 keeps the default.
     */
    public int scale;
    /**
     * Sent as the user agent, for content that lies under the container's download root.
     */
    public String artifactId;

    public WebViewBuilder(NIMReader reader) {
        this.reader = reader;
    }

    /**
     * Creates the web view with the reader's settings and clients. Local content may read the
     * files beside it; links leave the page through the reader.
     */
    public final WebViewBuilder configure() {
        webView = new NIMWebView(reader);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setAllowFileAccess(isLocal);
        settings.setAllowFileAccessFromFileURLs(isLocal);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setWebViewClient(new ReaderWebViewClient());
        webView.setWebChromeClient(new NIMWebChromeClient(reader));
        return this;
    }

    /**
     * Lays the configured view out and loads its content.
     */
    public final WebView create() {
        if (artifactId != null) {
            webView.getSettings().setUserAgentString(artifactId);
        }
        if (fillsParent || bounds == null) {
            webView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        } else {
            StandardPageAssembler.applyBounds(webView, bounds, 1f);
        }
        webView.setInitialScale(scale);
        webView.setEnabled(enabled);
        webView.setFocusable(interactive);
        loadInto(webView);
        webView.setLoaded(true);
        return webView;
    }

    public final void loadInto(NIMWebView view) {
        view.loadUrl(url);
    }

    /**
     * Content that need not be reloaded each time it is shown stays loaded when its page is left.
     */
    public final boolean isPersistent() {
        return !reloadOnShow;
    }

    /**
     * The intent for a link the reader cannot show itself: mailto links become a mail, anything
     * else goes to the app that handles it.
     */
    public static Intent createIntent(Context context, String url) {
        if (url.startsWith(MailToObject.Companion.getMailtoScheme())) {
            return createMailToIntent(context, url);
        }
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    public static Intent createMailToIntent(Context context, String url) {
        MailToObject mail = MailToObject.parse(url);
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(MailToObject.Companion.getMailtoScheme()));
        intent.putExtra(Intent.EXTRA_EMAIL, mail.getToEmails().toArray(new String[0]));
        intent.putExtra(Intent.EXTRA_CC, mail.getCcEmails().toArray(new String[0]));
        intent.putExtra(Intent.EXTRA_BCC, mail.getBccEmails().toArray(new String[0]));
        intent.putExtra(Intent.EXTRA_SUBJECT, mail.getSubject());
        intent.putExtra(Intent.EXTRA_TEXT, mail.getBody());
        return intent;
    }

    /**
     * Tells the page when the content has come in, and hands links to the reader as nav-view
     * transitions.
     */
    private class ReaderWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String loadedUrl) {
            if (pageController != null && pageIndex != null) {
                pageController.postToPage(pageIndex, WebViewLoadingEvent.notLoading());
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String linkUrl) {
            if (linkUrl.startsWith(MailToObject.Companion.getMailtoScheme())) {
                reader.startActivity(createMailToIntent(reader, linkUrl));
                return true;
            }
            if (pageController != null) {
                pageController.post(new TransitionToNavViewEvent(linkUrl));
                return true;
            }
            return false;
        }
    }
}
