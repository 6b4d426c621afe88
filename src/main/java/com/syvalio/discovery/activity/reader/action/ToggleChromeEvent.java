/*
 * A field-less event whose toString returns a fixed name.
 */
package com.syvalio.discovery.activity.reader.action;

public class ToggleChromeEvent implements Event {
    @Override
    public String toString() {
        return "ToggleChromeEvent";
    }
}
