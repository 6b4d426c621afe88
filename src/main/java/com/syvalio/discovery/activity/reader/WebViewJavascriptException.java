/*
 * Checked exception with a message, used here to log rejected script class names.
 */
package com.syvalio.discovery.activity.reader;

public class WebViewJavascriptException extends Exception {

    public WebViewJavascriptException(String detailMessage) {
        super(detailMessage);
    }
}
