package com.syvalio.discovery.utils;

import android.os.Message;

public class MessageUtil {

    /**
     * Immediately empties the Message of all fields.  You should be done with the message
     * before calling this.  It has been sent, the callback has been run, etc.
     */
    public static void clearMessage(Message msg) {
        // Drops the handler and payload references that the message still holds.
        msg.setTarget(null);
        msg.obj = null;
    }
}
