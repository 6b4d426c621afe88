/*
 * Turns a conditional state-change interactivity into pairs of state actions tied to a frame's
 * visibility. For VISIBLE, each merged target gets states[0] when the frame becomes visible and
 * states[1] when it becomes invisible. HIDDEN swaps those two indices. Any other condition is
 * logged and yields an empty list. Pending reactions are assigned for the targets in every case.
 */
package com.syvalio.discovery.content.loader.v4;

import com.syvalio.discovery.content.exception.ContentException;
import com.syvalio.discovery.content.model.Action;
import com.syvalio.discovery.content.model.InteractiveFrame;
import com.syvalio.discovery.content.model.InteractiveObject;
import com.syvalio.discovery.content.model.MultistateSetStateByNameAction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import timber.log.Timber;

public class SetContentStateIfParser extends TargetedInteractivityParser implements InteractivityParser {

    /**
     * The states array must hold at least this many names, and each target produces this many
     * actions.
     */
    private static final int STATE_COUNT = 2;

    @Override
    public final List<Action> parse(Interactivity interactivity, InteractiveObject target, V4ParserBundle bundle)
            throws ContentException {

        SetContentStateIfInteractive interactive = (SetContentStateIfInteractive) interactivity;
        List<Action> actions = Collections.emptyList();
        Set<UUID> targets = mergedTargets(interactive.targets, bundle);
        if ("VISIBLE".equals(interactive.cmp)) {
            // The last two arguments are indices into states, for the visible and invisible cases.
            actions = doVisibilityActions(interactive, target, targets, 0, 1);
        } else if ("HIDDEN".equals(interactive.cmp)) {
            actions = doVisibilityActions(interactive, target, targets, 1, 0);
        } else {
            Timber.d("Unsupported conditional: %s", interactive.cmp);
        }
        assignPendingReactions(actions, targets, bundle);

        return actions;
    }

    private static List<Action> doVisibilityActions(SetContentStateIfInteractive interactive, InteractiveObject target, Set<UUID> targets, int visibleState, int invisibleState)
            throws ContentException {
        // The target object must be an InteractiveFrame for this cast to succeed.
        InteractiveFrame frame = (InteractiveFrame) target;
        // Validation runs before any action is added, so a missing or short states array throws
        // before the frame changes.
        validate(interactive);
        List<Action> actions = new ArrayList<>(targets.size() * STATE_COUNT);
        for (UUID targetUuid : targets) {
            MultistateSetStateByNameAction showAction = new MultistateSetStateByNameAction(
                    targetUuid,
                    interactive.states[visibleState]);
            MultistateSetStateByNameAction hideAction = new MultistateSetStateByNameAction(
                    targetUuid,
                    interactive.states[invisibleState]);
            // The show action runs when the frame becomes visible and the hide action when it
            // becomes invisible. Both are also returned to the caller.
            frame.addVisibleAction(showAction);
            frame.addInvisibleAction(hideAction);
            actions.add(showAction);
            actions.add(hideAction);
        }

        return actions;
    }

    private static void validate(SetContentStateIfInteractive interactive) throws ContentException {
        if (interactive.states == null) {
            throw new ContentException("state names are missing");
        }
        // A single state name is rejected, while names beyond the first two are ignored.
        if (interactive.states.length < STATE_COUNT) {
            throw new ContentException("insufficient states");
        }
    }
}
