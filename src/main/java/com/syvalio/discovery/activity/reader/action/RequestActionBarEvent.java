/*
 * Payload-free event that requests the action bar.
 */
package com.syvalio.discovery.activity.reader.action;

public class RequestActionBarEvent implements Event {
    public RequestActionBarEvent() {
    }
}
