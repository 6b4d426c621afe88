/*
 * Appboy in-app message listener that decides before each message whether to show it now or later.
 * The decision rests only on BaseActivity.getCurrentActivity. A null activity is not an NIMReader,
 * so in that case the message shows at once.
 */
package com.syvalio.discovery.appboy;

import com.appboy.models.IInAppMessage;
import com.appboy.ui.inappmessage.InAppMessageOperation;
import com.appboy.ui.inappmessage.listeners.IInAppMessageManagerListener;
import com.syvalio.discovery.BaseActivity;
import com.syvalio.discovery.activity.reader.NIMReader;

/**
 * Holds in-app messages back while an issue is being read; elsewhere they show at once.
 */
public class NimInAppMessengerListener implements IInAppMessageManagerListener {

    @Override
    public InAppMessageOperation beforeInAppMessageDisplayed(IInAppMessage inAppMessage) {
        if (BaseActivity.getCurrentActivity() instanceof NIMReader) {
            return InAppMessageOperation.DISPLAY_LATER;
        }
        return InAppMessageOperation.DISPLAY_NOW;
    }
}
