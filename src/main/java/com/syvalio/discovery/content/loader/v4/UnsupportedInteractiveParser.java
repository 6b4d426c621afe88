/*
 * Handles unsupported interactivities by logging the host object at debug level through Timber and
 * producing no actions.
 */
package com.syvalio.discovery.content.loader.v4;

import com.syvalio.discovery.content.model.Action;
import com.syvalio.discovery.content.model.InteractiveObject;

import java.util.Collections;
import java.util.List;

import timber.log.Timber;

public class UnsupportedInteractiveParser implements InteractivityParser
{
    @Override
    public final List<Action> parse(final Interactivity interactive, final InteractiveObject thing, final V4ParserBundle bundle) {
        Timber.d("Unsupported interactivity found in %s", thing);
        // Returns an immutable empty list, so callers cannot add to the result.
        return Collections.emptyList();
    }

    private static List<Action> parseInteractive(final InteractiveObject thing) {
        Timber.d("Unsupported interactivity found in %s", thing);
        return Collections.emptyList();
    }
}
