/*
 * Collects child interactions into one ListAction, keeping their order. Each child's type string
 * selects its parser from the bundle, and the child is parsed against a stub carrying the real
 * object's id and page type. The actions from each child are appended in turn. A ContentException
 * from one child is logged and that child contributes an empty list, while the remaining children
 * are still parsed. The caller receives a list containing only the ListAction.
 */
package com.syvalio.discovery.content.loader.v4;

import com.syvalio.discovery.activity.reader.PageAssembler;
import com.syvalio.discovery.content.exception.ContentException;
import com.syvalio.discovery.content.loader.v1.PageType;
import com.syvalio.discovery.content.model.Action;
import com.syvalio.discovery.content.model.InteractiveObject;
import com.syvalio.discovery.content.model.ListAction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import timber.log.Timber;

public class DoSequentiallyInteractiveParser implements InteractivityParser {
    @Override
    public final List<Action> parse(Interactivity interactivity, InteractiveObject object, V4ParserBundle coreParserBundle) {
        return parse((DoSequentiallyInteractive) interactivity, object, coreParserBundle);
    }

    private static List<Action> parse(DoSequentiallyInteractive interactive, InteractiveObject object, V4ParserBundle coreParserBundle) {
        // The stub keeps child parsers away from the real object. Its hashCode, converted to a
        // string, is passed as the ListAction's third argument.
        StubObject stubObject = new StubObject(object.getId());
        stubObject.setPageType(object.getPageType());
        ListAction listAction = new ListAction(object.getId(), object.getPageType(), Integer.toString(stubObject.hashCode()));
        // childActions must be non-null, and every child type needs a registered parser; otherwise
        // a NullPointerException is thrown. No children gives an empty ListAction.
        for (Interactivity interactivity : interactive.childActions) {
            InteractivityParser parser = coreParserBundle.interactivityParsers.get(interactivity.type);
            List<Action> _list;
            try {
                _list = parser.parse(interactivity, stubObject, coreParserBundle);
            } catch (ContentException contentException) {
                Timber.e(contentException, "Error parsing actions; returning empty list.");
                _list = Collections.emptyList();
            }
            for (Action action : _list) {
                listAction.addItem(action);
            }
        }
        List arrayList = new ArrayList();
        arrayList.add(listAction);
        return arrayList;
    }

    /** Placeholder target for the child actions while they are parsed; never part of the model. */
    private static class StubObject extends InteractiveObject {
        public StubObject(UUID id) {
            super(id, PageType.NONE);
        }

        @Override
        public final void visitAssembler(PageAssembler.PageAssemblerBundle output) {
            throw new IllegalStateException("This should never be in the real model.");
        }
    }
}
