/*
 * Turns a sleep interactivity into a single delayed action that, once the given milliseconds pass,
 * continues the action list of the object the sleep sits on.
 */
package com.syvalio.discovery.content.loader.v4;

import com.syvalio.discovery.content.model.Action;
import com.syvalio.discovery.content.model.ContinueListAction;
import com.syvalio.discovery.content.model.DelayedAction;
import com.syvalio.discovery.content.model.InteractiveObject;

import java.util.ArrayList;
import java.util.List;

public class SleepInteractiveParser implements InteractivityParser
{
    @Override
    public final List<Action> parse(Interactivity interactive, final InteractiveObject thing, final V4ParserBundle bundle) {
        SleepInteractive si = (SleepInteractive)interactive;
        // The continue action identifies the host by its id, its page type and its hashCode
        // rendered as decimal text.
        Action continueAction = new ContinueListAction(thing.getId(), thing.getPageType(), Integer.toString(thing.hashCode()));
        List<Action> actions = new ArrayList<>();
        // The delay is passed through unchecked, so a value of 0 or a negative number reaches
        // DelayedAction as is.
        Action da = new DelayedAction(continueAction, si.millis);
        actions.add(da);
        return actions;
    }

    private static List<Action> parseInteractive(final SleepInteractive interactive, final InteractiveObject thing)
    {
        Action continueAction = new ContinueListAction(thing.getId(), thing.getPageType(), Integer.toString
                (thing.hashCode()));
        List<Action> actions = new ArrayList<>();
        // Same result as parse: one delayed continue action for the given host.
        Action da = new DelayedAction(continueAction, interactive.millis);
        actions.add(da);
        return actions;
    }
}
