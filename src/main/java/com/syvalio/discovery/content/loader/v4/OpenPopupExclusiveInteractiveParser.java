/*
 * Builds one ShowExclusiveAction that reveals the open target against the merged set of hide
 * targets. It then assigns pending reactions over that set plus the open target.
 */
package com.syvalio.discovery.content.loader.v4;

import com.google.common.collect.Lists;
import com.syvalio.discovery.content.model.Action;
import com.syvalio.discovery.content.model.InteractiveObject;

import java.util.List;
import java.util.Set;
import java.util.UUID;

public class OpenPopupExclusiveInteractiveParser extends TargetedInteractivityParser implements InteractivityParser {

    @Override
    public final List<Action> parse(Interactivity interactivity, InteractiveObject target, V4ParserBundle bundle) {
        OpenPopupExclusiveInteractive interactive = (OpenPopupExclusiveInteractive) interactivity;

        Set<UUID> targets = mergedTargets(interactive.targets, bundle);
        ShowExclusiveAction showExclusive = new ShowExclusiveAction(interactive.openTarget, targets);
        // The open target is added only after the action is constructed, so reactions are assigned
        // for the revealed content as well as the hidden content.
        targets.add(interactive.openTarget);

        List<Action> actions = Lists.newArrayList(showExclusive);

        assignPendingReactions(actions, targets, bundle);

        return actions;
    }
}
