// Stand-in for the Appboy UI library's in-app message listener type (not served by any registry
// here): the app sets its own through AppboyInAppMessageManager.setCustomInAppMessageManagerListener.
// This stand-in receives no in-app messages, so it never calls the listener.
package com.appboy.ui.inappmessage.listeners;

import com.appboy.models.IInAppMessage;
import com.appboy.ui.inappmessage.InAppMessageOperation;

/**
 * Unlike the SDK interface, declares no click or dismiss callbacks.
 */
public interface IInAppMessageManagerListener {
    /** Called before a message is shown; the result says whether to show it now, later or never. */
    InAppMessageOperation beforeInAppMessageDisplayed(IInAppMessage inAppMessage);
}
