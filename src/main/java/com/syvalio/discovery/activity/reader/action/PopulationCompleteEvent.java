/*
 * Payload-free event whose toString is just its simple class name.
 */
package com.syvalio.discovery.activity.reader.action;

public class PopulationCompleteEvent implements Event {
    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
