/*
 * Expands a CopyContentState interaction into one CopyContentStateAction per target, each pairing
 * the shared source id with that target. The object and bundle arguments are not read.
 */
package com.syvalio.discovery.content.loader.v4;

import com.google.common.collect.Lists;
import com.syvalio.discovery.content.model.Action;
import com.syvalio.discovery.content.model.CopyContentStateAction;
import com.syvalio.discovery.content.model.InteractiveObject;

import java.util.List;
import java.util.UUID;

public class CopyContentStateParser implements InteractivityParser {
    @Override
    public final List<Action> parse(Interactivity interactivity, InteractiveObject object, V4ParserBundle bundle) {
        // The cast expects a CopyContentStateInteractive; other Interactivity subclasses throw
        // ClassCastException.
        CopyContentStateInteractive interactive = (CopyContentStateInteractive) interactivity;
        List<Action> result = Lists.newArrayList();
        // Null targets give an empty list, not an error. Targets {A, B} give two actions, source
        // with A and then source with B, in array order.
        if (interactive.targets != null) {
            for (UUID target : interactive.targets) {
                result.add(new CopyContentStateAction(interactive.sourceUuid, target));
            }
        }
        return result;
    }

    private static List<Action> parse(CopyContentStateInteractive interactive) {
        List<Action> result = Lists.newArrayList();
        if (interactive.targets != null) {
            for (UUID target : interactive.targets) {
                result.add(new CopyContentStateAction(interactive.sourceUuid, target));
            }
        }
        return result;
    }
}
