/*
 * Payload-free scroll event whose toString is its simple class name.
 */
package com.syvalio.discovery.activity.reader.action;

public class ScrollDownFullScreenEvent implements Event {
    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
