/*
 * Base for page backgrounds that name one resource; getResourceSet adds that name to the parent
 * set, and subclasses extend the set further.
 */
package com.syvalio.discovery.content.model;

import com.syvalio.discovery.content.loader.v1.PageType;
import com.syvalio.discovery.utils.StringUtil;

import java.util.Set;
import java.util.UUID;

public abstract class Background extends InteractiveObject {

    protected String resourceName;

    public Background(UUID id, PageType type) {
        super(id, type);
    }

    public final String getResourceName() {
        return resourceName;
    }

    public final void setResourceName(String value) {
        resourceName = value;
    }

    @Override
    public Set<String> getResourceSet() {
        final Set<String> resourceNames = super.getResourceSet();

        // Null names are skipped before the link check, and names that StringUtil.isNotWebLink
        // rejects are left out.
        if (resourceName != null) {
            if (StringUtil.isNotWebLink(resourceName)) {
                resourceNames.add(resourceName);
            }
        }

        return resourceNames;
    }
}
