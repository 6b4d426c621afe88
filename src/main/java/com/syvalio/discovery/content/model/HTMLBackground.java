/*
 * Background that shows HTML and hands itself as a whole to the assembler's HTML-background step.
 * Its resource set is inherited from Background, so only the resource name is listed and inline
 * html is not.
 */
package com.syvalio.discovery.content.model;

import com.syvalio.discovery.activity.reader.PageAssembler;
import com.syvalio.discovery.content.loader.v1.PageType;

import java.util.UUID;

public class HTMLBackground extends Background {
    public boolean enabled;
    public boolean interactive;
    public boolean reloadOnShow;
    public int scale;
    public String html;

    /**
     * Defaults: disabled, interactive, reloaded on each show, full scale of 100, and no inline
     * HTML.
     */
    public HTMLBackground(UUID id) {
        super(id, PageType.NONE);
        this.reloadOnShow = true;
        this.enabled = false;
        this.interactive = true;
        this.scale = 100;
        this.html = null;
    }

    @Override
    public final void visitAssembler(PageAssembler.PageAssemblerBundle bundle) {
        bundle.pageAssembler.assembleHtmlBackground(bundle, this);
    }

    @Override
    public String toString() {
        // Shows the resource name only; inline html is not printed.
        return "HTMLBackground [ " + getResourceName() + " ]";
    }
}
