/*
 * Turns a player toggle interactivity into exactly one toggle action that receives the whole
 * targets array, unlike the set-player-state parser, which keeps only a single target.
 */
package com.syvalio.discovery.content.loader.v4;

import com.syvalio.discovery.content.model.Action;
import com.syvalio.discovery.content.model.InteractiveObject;
import com.syvalio.discovery.content.model.TogglePlayerStateAction;

import java.util.ArrayList;
import java.util.List;

public class TogglePlayerStateParser implements InteractivityParser
{
    @Override
    public final List<Action> parse(Interactivity interactive,
                              final InteractiveObject thing,
                              final V4ParserBundle bundle)
    {
        TogglePlayerStateInteractive tpsi = (TogglePlayerStateInteractive)interactive;
        List<Action> actions = new ArrayList<>();
        // Targets are passed on as is, including null or empty, and the host object is never used
        // as a fallback target.
        actions.add(new TogglePlayerStateAction(tpsi.loopCount, tpsi.targets, tpsi.frameDurationMillis, tpsi.stopAtLast));
        return actions;
    }

    private static List<Action> parseInteractive(final TogglePlayerStateInteractive interactive) {
        List<Action> actions = new ArrayList<>();
        actions.add(new TogglePlayerStateAction(interactive.loopCount, interactive.targets, interactive.frameDurationMillis, interactive.stopAtLast));
        return actions;
    }
}
