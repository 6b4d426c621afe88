/*
 * Payload-free event requesting a partial-screen scroll up.
 */
package com.syvalio.discovery.activity.reader.action;

public class ScrollUpPartialScreenEvent implements Event {
    public ScrollUpPartialScreenEvent() {
    }
}
