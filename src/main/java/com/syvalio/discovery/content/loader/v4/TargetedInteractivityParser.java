/*
 * Shared helpers for parsers whose actions aim at several targets: expand channel ids into member
 * ids, and record each action with its target set in the bundle.
 */
package com.syvalio.discovery.content.loader.v4;

import com.syvalio.discovery.content.model.Action;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public abstract class TargetedInteractivityParser
{
    /**
     * Every action is mapped to the same set instance, so changing that set later changes it for
     * all of them.
     */
    protected static void assignPendingReactions(final Collection<Action> reactions, final Set<UUID> targets, final V4ParserBundle bundle) {
        for (Action reaction: reactions) {
            bundle.pendingReactions.put(reaction, targets);
        }
    }

    /**
     * Null input returns an immutable empty set; otherwise duplicates collapse, e.g. [A, ch1] with
     * ch1 holding {A, B} gives {A, B}.
     */
    protected static Set<UUID> mergedTargets(List<UUID> targets, V4ParserBundle bundle) {
        Set<UUID> targetSet = new HashSet<>();
        if (targets != null) {
            for (UUID target: targets) {
                // A target naming a channel expands to all of the channel's members
                if (bundle.channels.containsKey(target)) {
                    targetSet.addAll(bundle.channels.get(target));
                } else {
                    targetSet.add(target);
                }
            }
        } else {
            return Collections.emptySet();
        }
        return targetSet;
    }

}
