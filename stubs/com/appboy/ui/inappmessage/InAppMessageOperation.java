// Stand-in for the Appboy UI library's InAppMessageOperation (not served by any registry here):
// what an IInAppMessageManagerListener decides to do with a message about to be shown.
package com.appboy.ui.inappmessage;

public enum InAppMessageOperation {
    DISPLAY_NOW,
    DISPLAY_LATER,
    DISCARD
}
