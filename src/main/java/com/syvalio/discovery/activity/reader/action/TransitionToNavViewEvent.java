/*
 * Names a navigation view to move to. The one-argument constructor leaves animate false, and
 * animate stays writable afterwards.
 */
package com.syvalio.discovery.activity.reader.action;

public class TransitionToNavViewEvent implements Event {
    public final String viewName;
    public boolean animate;

    public TransitionToNavViewEvent(String viewName) {
        this.viewName = viewName;
    }

    public TransitionToNavViewEvent(String viewName, boolean animate) {
        this.viewName = viewName;
        this.animate = animate;
    }
}
