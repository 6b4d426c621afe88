/*
 * Navigation target of type "Navigate": article and page layout ids as strings, plus an optional
 * page offset. toString shows both ids.
 */
package com.syvalio.discovery.content.loader.v4;

public class NavigateInteractive extends Interactivity {
    public String articleUuid;
    public String pageLayoutUuid;
    public Double pageOffset;
    public NavigateInteractive() { this.type = "Navigate"; }
    @Override
    public String toString() {
        return String.format("Navigate [ to A: %s / P: %s ]", this.articleUuid, this.pageLayoutUuid);
    }
}
