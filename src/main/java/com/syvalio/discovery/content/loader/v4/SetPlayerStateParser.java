/*
 * Maps a player-state interactivity to at most one play or pause action on a single target,
 * defaulting that target to the object the interactivity sits on. Only the first entry of the
 * targets array is ever used.
 */
package com.syvalio.discovery.content.loader.v4;

import com.syvalio.discovery.content.model.Action;
import com.syvalio.discovery.content.model.InteractiveObject;
import com.syvalio.discovery.content.model.PauseAction;
import com.syvalio.discovery.content.model.PlayAction;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class SetPlayerStateParser implements InteractivityParser
{
    @Override
    public final List<Action> parse(Interactivity interactive,
                              final InteractiveObject thing,
                              final V4ParserBundle bundle)
    {
        SetPlayerStateInteractive csi = (SetPlayerStateInteractive)interactive;
        List<Action> actions = new ArrayList<>();
        UUID target = thing.getId();
        // Falls back to the host object's id when targets is null, empty or starts with null; e.g.
        // targets [null, B] still aim at the host, not at B.
        if (csi.targets != null && csi.targets.length > 0 && csi.targets[0] != null) {
            target = csi.targets[0];
        }
        // The constant comes first so a null state is allowed; matching is exact and
        // case-sensitive, so any other value, e.g. "playing", yields an empty list.
        if ("PLAYING".equals(csi.state)) {
            // Play carries the loop count, stop-at-last flag, frame duration and reverse order;
            // pause needs only the target and the host's page type.
            actions.add(new PlayAction(target, thing.getPageType(), csi.loopCount, csi.stopAtLast, csi.frameDurationMillis, csi.reverseImageOrder));
        } else if ("PAUSED".equals(csi.state)) {
            actions.add(new PauseAction(target, thing.getPageType()));
        }
        return actions;
    }

    /**
     * Same mapping as parse, taking the typed interactivity and the host object directly.
     */
    private static List<Action> parseInteractive(final SetPlayerStateInteractive interactive, final InteractiveObject thing) {
        List<Action> actions = new ArrayList<>();
        // If the targets are missing, assign it the ID of the Thing it's on
        UUID target = thing.getId();
        if (interactive.targets != null && interactive.targets.length > 0 && interactive.targets[0] != null) {
            target = interactive.targets[0];
        }
        if ("PLAYING".equals(interactive.state)) {
            actions.add(new PlayAction(target, thing.getPageType(), interactive.loopCount, interactive.stopAtLast, interactive.frameDurationMillis, interactive.reverseImageOrder));
        } else if ("PAUSED".equals(interactive.state)) {
            actions.add(new PauseAction(target, thing.getPageType()));
        }
        return actions;
    }

}
