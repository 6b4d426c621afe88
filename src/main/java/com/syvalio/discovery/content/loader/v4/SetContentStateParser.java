/*
 * Turns a content-state interactivity into one set-state-by-name action per target, after the
 * shared target helpers expand any channel id into its members. Each action built here is then
 * registered in the bundle's pending reactions together with the full merged target set.
 */
package com.syvalio.discovery.content.loader.v4;

import com.syvalio.discovery.content.model.Action;
import com.syvalio.discovery.content.model.InteractiveObject;
import com.syvalio.discovery.content.model.MultistateSetStateByNameAction;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class SetContentStateParser extends TargetedInteractivityParser implements InteractivityParser
{

    @Override
    public final List<Action> parse(Interactivity interactive, final InteractiveObject thing, final V4ParserBundle bundle) {
        // The cast assumes this parser only receives SetContentStateInteractive instances; any
        // other subtype throws ClassCastException.
        SetContentStateInteractive setInt = (SetContentStateInteractive)interactive;
        List<Action> actions = new ArrayList<>();
        // Null targets yield an empty set, so the result is an empty list and nothing is
        // registered; duplicates collapse, e.g. targets [A, A] give a single action for A.
        Set<UUID> targetSet = mergedTargets(setInt.targets, bundle);
        for (UUID target: targetSet) {
            actions.add(new MultistateSetStateByNameAction(target, setInt.state));
        }
        assignPendingReactions(actions, targetSet, bundle);
        return actions;
    }

    private static List<Action> parseInteractive(final SetContentStateInteractive interactive,
                                                 final V4ParserBundle bundle)
    {
        List<Action> actions = new ArrayList<>();
        Set<UUID> targetSet = mergedTargets(interactive.targets, bundle);
        for (UUID target: targetSet) {
            actions.add(new MultistateSetStateByNameAction(target, interactive.state));
        }
        assignPendingReactions(actions, targetSet, bundle);
        return actions;
    }

}
