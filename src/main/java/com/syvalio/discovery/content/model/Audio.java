/*
 * Holds audio clip settings for an interactive object; it adds its source to the resource set and
 * adds no view of its own when visited by the page assembler.
 */
package com.syvalio.discovery.content.model;

import com.syvalio.discovery.activity.reader.PageAssembler;
import com.syvalio.discovery.content.loader.v1.PageType;
import com.syvalio.discovery.utils.StringUtil;

import java.util.Set;
import java.util.UUID;

public class Audio extends InteractiveObject {
    public String source;
    public boolean looping;
    public double volume = 0.0;

    public Audio() {
        super(new UUID(0, 0), PageType.NONE);
    }

    @Override
    public final Set<String> getResourceSet() {
        final Set<String> resourceNames = super.getResourceSet();

        // Only sources that StringUtil.isNotWebLink accepts are added, so linked audio is not
        // listed as a resource to fetch.
        if (StringUtil.isNotWebLink(source)) {
            resourceNames.add(source);
        }

        return resourceNames;
    }

    @Override
    public final void visitAssembler(PageAssembler.PageAssemblerBundle bundle) {
    }
}
