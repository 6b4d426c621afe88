/*
 * Maps an OpenViewer interaction to a single OpenViewAction built from its url. The target object
 * and bundle are ignored, and the list holds exactly one action.
 */
package com.syvalio.discovery.content.loader.v4;

import com.google.common.collect.Lists;
import com.syvalio.discovery.content.model.Action;
import com.syvalio.discovery.content.model.InteractiveObject;
import com.syvalio.discovery.content.model.OpenViewAction;

import java.util.List;

public class ExternalLinkInteractiveParser implements InteractivityParser {
    @Override
    public final List<Action> parse(Interactivity interactivity, InteractiveObject interactiveObject, V4ParserBundle coreParserBundle) {
        // Throws ClassCastException if handed anything other than an ExternalLinkInteractive.
        return parse((ExternalLinkInteractive) interactivity);
    }

    private static List<Action> parse(ExternalLinkInteractive input) {
        OpenViewAction openViewAction = new OpenViewAction(input.url);
        List<Action> result = Lists.newArrayList();
        result.add(openViewAction);
        return result;
    }
}
