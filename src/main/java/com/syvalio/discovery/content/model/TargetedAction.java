package com.syvalio.discovery.content.model;

import com.syvalio.discovery.content.loader.v1.PageType;

import java.util.UUID;

/**
 * An action that can be delivered to a specific node.
 */
public abstract class TargetedAction extends Action {
    /**
     * Id of the object that the action targets.
     */
    protected final UUID id;

    /**
     * Page type of the target.
     */
    final PageType type;

    /**
     * Neither id nor type is checked for null.
     */
    public TargetedAction(final UUID id, final PageType type) {
        this.id = id;
        this.type = type;
    }

    /**
     * These getters are private, so subclasses use the fields directly.
     */
    private UUID getId() {
        return id;
    }

    private PageType getType() {
        return type;
    }
}
