/*
 * Payload-free event requesting navigation to the previous page.
 */
package com.syvalio.discovery.activity.reader.action;

public class PrevPageNavEvent implements Event {
    public PrevPageNavEvent() {
    }
}
