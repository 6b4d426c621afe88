/*
 * Carries the URL for an interaction of type "OpenViewer". toString shows it as "OpenView [ to url
 * ]".
 */
package com.syvalio.discovery.content.loader.v4;

public class ExternalLinkInteractive extends Interactivity {
    public String url;
    public ExternalLinkInteractive() {
        this.type = "OpenViewer";
    }

    @Override
    public String toString() {
        return String.format("OpenView [ to %s ]", this.url);
    }
}
