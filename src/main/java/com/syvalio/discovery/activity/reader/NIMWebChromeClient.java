/*
 * Handles WebView chrome callbacks for the reader activity. Fullscreen custom views are shown in a
 * NavigationFullscreenViewFragment added over android.R.id.content and dismissed by popping the
 * back stack. Pages that open new windows get a zero-size child WebView whose URL loads are
 * intercepted by the inner client and turned into mail intents or TransitionToNavViewEvents on the
 * reader's page controller.
 */
package com.syvalio.discovery.activity.reader;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.syvalio.discovery.activity.reader.action.TransitionToNavViewEvent;

import timber.log.Timber;

/**
 * 浏览器
 */
public class NIMWebChromeClient extends WebChromeClient {
    /** The activity in which this chrome client resides. */
    private final Activity activity;

    public NIMWebChromeClient(Activity activity) {
        this.activity = activity;
    }

    /**
     * Only one fullscreen fragment is shown; if one with the tag already exists, the new view is
     * neither added nor reported back to its callback.
     */
    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        NavigationFullscreenViewFragment fragment = NavigationFullscreenViewFragment.newInstance(view, callback);
        FragmentManager fragmentManager = activity.getFragmentManager();
        Fragment findFragmentByTag = fragmentManager.findFragmentByTag(NavigationFullscreenViewFragment.fragmentTag);
        if (findFragmentByTag == null) {
            fragmentManager.beginTransaction().add(
                    android.R.id.content, fragment, NavigationFullscreenViewFragment.fragmentTag).addToBackStack(null).
                    setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out)
                    .show(fragment).commit();
            activity.findViewById(android.R.id.content).setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }
    }

    @Override
    public View getVideoLoadingProgressView() {
        View baseView = super.getVideoLoadingProgressView();
        if (baseView == null) {
            return new View(activity);
        }
        return baseView;
    }

    /**
     * popBackStack removes the fullscreen fragment added in onShowCustomView, and only when that
     * fragment is found.
     */
    @Override
    public void onHideCustomView() {
        FragmentManager fragmentManager = activity.getFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(NavigationFullscreenViewFragment.fragmentTag);
        if (fragment != null) {
            // popBackStack can throw an IllegalStateException if the activity has been backgrounded
            try {
                fragmentManager.popBackStack();
            } catch (IllegalStateException e) {
                Timber.e(e, "Backgrounded while playing fullscreen video?");
            }
        }
    }

    /**
     * The caller's children are removed, a 0x0 WebView is added in their place and passed back
     * through the WebViewTransport, and sending the message lets the WebView load the new window
     * into it; returning true reports that a window was created.
     */
    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        view.removeAllViews();
        WebView newWebView = new WebView(activity);
        newWebView.setWebViewClient(new NimWebViewClient());
        newWebView.setLayoutParams(new RelativeLayout.LayoutParams(0,0));
        view.addView(newWebView);
        final WebView.WebViewTransport transportTemp = (WebView.WebViewTransport) resultMsg.obj;
        transportTemp.setWebView(newWebView);
        resultMsg.sendToTarget();
        return true;
    }


    // Handles URLs loaded in windows created by the page
    private class NimWebViewClient extends WebViewClient {
        /**
         * mailto links start a mail intent, PDF links are dropped, and everything else is posted
         * as TransitionToNavViewEvent; the result is true for every non-null URL, so the child
         * WebView never loads one itself. The cast requires the WebView's context to be a
         * NIMReader.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url == null) {
                return false;
            }

            if (url.startsWith("mailto:")) {
                Intent mailIntent = WebViewBuilder.createMailToIntent(activity, url);
                activity.startActivity(mailIntent);
            } else if (!url.endsWith(".pdf")) {
                NIMReader readerActivity = (NIMReader) view.getContext();
                readerActivity.pageController.post(new TransitionToNavViewEvent(url));
            }
            return true;
        }
    }
}
