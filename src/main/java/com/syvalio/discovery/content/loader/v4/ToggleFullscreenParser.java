/*
 * Turns a fullscreen-toggle interactivity into one toggle action per listed target, in array
 * order; channel ids are not expanded and nothing is added to pending reactions.
 */
package com.syvalio.discovery.content.loader.v4;

import com.syvalio.discovery.content.model.Action;
import com.syvalio.discovery.content.model.InteractiveObject;
import com.syvalio.discovery.content.model.ToggleFullScreenAction;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ToggleFullscreenParser implements InteractivityParser
{
    @Override
    public final List<Action> parse(final Interactivity type, final InteractiveObject object, final V4ParserBundle bundle) {
        ToggleFullscreenInteractive interactivity = (ToggleFullscreenInteractive)type;
        List<Action> toggleActions = new ArrayList<>();
        // Null targets give an empty list; duplicate entries are kept, e.g. [A, A] gives two
        // toggle actions for A.
        if (interactivity.targets != null) {
            for (UUID target : interactivity.targets) {
                toggleActions.add(new ToggleFullScreenAction(target));
            }
        }
        return toggleActions;
    }

    /**
     * Builds the same per-target toggle actions as parse from the typed interactivity.
     */
    private static List<Action> parseInteractive(final ToggleFullscreenInteractive interactive)
    {
        List<Action> actions = new ArrayList<>();
        if (interactive.targets != null) {
            for (UUID target : interactive.targets) {
                actions.add(new ToggleFullScreenAction(target));
            }
        }
        return actions;
    }

}
