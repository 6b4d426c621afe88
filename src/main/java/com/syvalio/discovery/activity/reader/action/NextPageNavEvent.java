/*
 * Payload-free event requesting navigation to the next page.
 */
package com.syvalio.discovery.activity.reader.action;

public class NextPageNavEvent implements Event {
    public NextPageNavEvent() {
    }
}
