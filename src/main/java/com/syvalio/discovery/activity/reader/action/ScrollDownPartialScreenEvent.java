/*
 * Payload-free event requesting a partial-screen scroll down.
 */
package com.syvalio.discovery.activity.reader.action;

public class ScrollDownPartialScreenEvent implements Event {
    public ScrollDownPartialScreenEvent() {
    }
}
