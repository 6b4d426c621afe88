/*
 * Maps an IncrementContentState interaction to one multistate action per target. A positive value
 * gives MultistateNextAction, and zero or negative gives MultistatePrevAction. Only the sign
 * counts, so value 3 yields the same single Next action per target as value 1. Null targets give
 * an empty list.
 */
package com.syvalio.discovery.content.loader.v4;

import com.syvalio.discovery.content.model.Action;
import com.syvalio.discovery.content.model.InteractiveObject;
import com.syvalio.discovery.content.model.MultistateNextAction;
import com.syvalio.discovery.content.model.MultistatePrevAction;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class IncrementContentStateParser implements InteractivityParser {
    @Override
    public final List<Action> parse(Interactivity interactivity, InteractiveObject interactiveObject, V4ParserBundle coreParserBundle) {
        IncrementContentStateInteractive interactive = (IncrementContentStateInteractive) interactivity;
        List<Action> result = new ArrayList<>();
        // Value 0 takes the Prev branch, just as -1 does.
        int value = interactive.value;
        if (value > 0) {
            if (interactive.targets != null) {
                for (UUID target : interactive.targets) {
                    result.add(new MultistateNextAction(target));
                }
            }
        } else if (interactive.targets != null) {
            for (UUID target2 : interactive.targets) {
                result.add(new MultistatePrevAction(target2));
            }
        }
        return result;
    }

    /**
     * Applies the same sign-based mapping as the public parse to an already cast interaction.
     */
    private static List<Action> parse(IncrementContentStateInteractive interactive) {
        List<Action> items = new ArrayList<>();
        if (interactive.value > 0) {
            if (interactive.targets != null) {
                for (UUID stateTargetUuid : interactive.targets) {
                    items.add(new MultistateNextAction(stateTargetUuid));
                }
            }
        } else if (interactive.targets != null) {
            for (UUID stateTargetUuid : interactive.targets) {
                items.add(new MultistatePrevAction(stateTargetUuid));
            }
        }
        return items;
    }
}
