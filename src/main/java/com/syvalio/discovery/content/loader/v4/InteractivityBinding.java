/*
 * Pairs one interaction with a condition string.
 */
package com.syvalio.discovery.content.loader.v4;

public class InteractivityBinding {
    public Interactivity action;
    public String condition;
}
