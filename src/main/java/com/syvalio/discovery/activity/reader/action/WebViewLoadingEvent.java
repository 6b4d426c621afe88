/*
 * Flags whether a web view is loading. The private constructor means instances come only from
 * loading() and notLoading().
 */
package com.syvalio.discovery.activity.reader.action;

public class WebViewLoadingEvent implements Event {
    public final boolean isLoading;

    private WebViewLoadingEvent(boolean isLoading) {
        this.isLoading = isLoading;
    }

    public static WebViewLoadingEvent notLoading() {
        return new WebViewLoadingEvent(false);
    }

    public static WebViewLoadingEvent loading() {
        return new WebViewLoadingEvent(true);
    }
}
