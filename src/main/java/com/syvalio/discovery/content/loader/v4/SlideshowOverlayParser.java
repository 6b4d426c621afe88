/*
 * Builds a multistate slideshow frame from a slideshow overlay and attaches it to the parent
 * frame. The frame gets bounds, a clip rect, a sort order and a fixed set of multistate reactions
 * keyed to the slideshow id. Its children are then parsed through the page parser into a scratch
 * frame and moved into the slideshow's state list in order. Named states map to member-id arrays,
 * the initial state name picks the starting child index, and interactivity bindings are attached
 * last, once children and states exist.
 */
package com.syvalio.discovery.content.loader.v4;

import android.graphics.Rect;

import com.syvalio.discovery.content.exception.ContentException;
import com.syvalio.discovery.content.loader.v1.PageType;
import com.syvalio.discovery.content.model.CopyContentStateAction;
import com.syvalio.discovery.content.model.InteractiveFrame;
import com.syvalio.discovery.content.model.InteractiveObject;
import com.syvalio.discovery.content.model.MultistateGoToAction;
import com.syvalio.discovery.content.model.MultistateNextAction;
import com.syvalio.discovery.content.model.MultistateObjectFrame;
import com.syvalio.discovery.content.model.MultistatePrevAction;
import com.syvalio.discovery.content.model.MultistateStartAction;
import com.syvalio.discovery.content.model.MultistateViewVisiblityAction;
import com.syvalio.discovery.content.model.ToggleFullScreenAction;

import java.util.UUID;

public class SlideshowOverlayParser extends AbstractContainerOverlayParser
{
    public SlideshowOverlayParser() {
    }

    @Override
    public final InteractiveObject parse(final InteractiveFrame frame, final Overlay overlay, final V4ParserBundle bundle) throws ContentException
    {
        SlideshowOverlay slideshow = (SlideshowOverlay) overlay;
        // The slideshow's own uuid becomes the frame id, and the reactions below are built with
        // that same uuid, so they address this frame.
        final MultistateObjectFrame multistate = new MultistateObjectFrame(slideshow.uuid, PageType.MULTISTATE_SLIDESHOW);
        // Without bounds of its own the slideshow takes the parent frame's bounds; otherwise its
        // own bounds are converted to a Rect.
        if (slideshow.bounds == null) {
            multistate.setBounds(frame.bounds);
        } else {
            multistate.setBounds(slideshow.bounds.toRect());
        }
        // The clip rect is in local coordinates: e.g. bounds 300 wide and 200 high clip to Rect(0,
        // 0, 300, 200) wherever the frame sits.
        multistate.setClipRect(new Rect(0, 0, multistate.bounds.width(), multistate.bounds.height()));
        multistate.sort = slideshow.z;
        // The link is made in both directions, parent set on the slideshow and slideshow added to
        // the parent, before any children are parsed.
        multistate.setParentFrame(frame);
        frame.addChild(multistate);
        if (slideshow.transition != null) {
            multistate.currentState = slideshow.transition.durationMillis;
        }
        // Registers the reactions the slideshow answers to, each built with its own id; the
        // copy-state action is given no source id.
        multistate.addReaction(new MultistateNextAction(slideshow.uuid));
        multistate.addReaction(new MultistatePrevAction(slideshow.uuid, false));
        multistate.addReaction(new MultistateGoToAction(slideshow.uuid));
        multistate.addReaction(new MultistateStartAction(slideshow.uuid));
        multistate.addReaction(new MultistateViewVisiblityAction(slideshow.uuid));
        multistate.addReaction(new CopyContentStateAction(slideshow.uuid, (UUID)null));
        multistate.addReaction(new ToggleFullScreenAction(slideshow.uuid));
        if (slideshow.children != null) {
            // Scratch container, sized to the slideshow, that only collects the parsed children so
            // they can be moved into the state list.
            InteractiveFrame childBox = new InteractiveFrame(new UUID(0L, 0L), PageType.MULTISTATE_SLIDESHOW);
            childBox.setBounds(multistate.bounds);
            for (Overlay child: slideshow.children) {
                // Children without bounds get the slideshow's full size at its offsets; this
                // writes into the source overlay objects themselves, so a later parse of them sees
                // bounds already set.
                if (child.bounds == null) {
                    child.bounds = new Bounds();
                    child.bounds.width = multistate.bounds.width();
                    child.bounds.height = multistate.bounds.height();
                    child.bounds.x = multistate.offsetX;
                    child.bounds.y = multistate.offsetY;
                }
            }
            // The page parser builds each child into childBox; the order they end up in there
            // becomes the state index order used below.
            V4PageParser.addElementsToThing(childBox, slideshow.children, bundle);
            // Each parsed child becomes one state, in the same order, e.g. three children give
            // state indexes 0, 1 and 2.
            for (InteractiveObject member: childBox.getChildren()) {
                multistate.states.add(member);
            }
        }
        // Records each state name with its member id array so states can later be looked up by
        // name.
        if (slideshow.states != null) {
            for (SlideshowState state: slideshow.states) {
                String stateName = state.name;
                UUID[] idList = state.members;
                multistate.stateIdsByName.put(stateName, idList);
            }
        }
        // Resolves the initial state name to the first state with that name; that state's member
        // ids then select the starting child.
        if (slideshow.initialState != null) {
            UUID[] idList = null;
            for (int i = 0; i < slideshow.states.length; i++) {
                if (slideshow.initialState.equals(slideshow.states[i].name)) {
                    idList = slideshow.states[i].members;
                    break;
                }
            }
            // If no state carries the name, idList stays null and childNum stays 0, so the
            // slideshow starts at the first child.
            boolean groupFound = false;
            int childNum = 0;
            if (idList != null) {
                groupFound = false;
                childNum = 0;
                // Scans children in state order and stops at the first one whose id is in the
                // member list; e.g. members [C, B] against children [A, B, C] give index 1,
                // because B comes before C.
                while (childNum < multistate.getStates().size() && !groupFound) {
                    groupFound = false;
                    InteractiveObject child = (InteractiveObject) multistate.getStates().get(childNum);
                    UUID[] array;
                    for (int length = (array = idList).length, j = 0; j < length; ++j) {
                        UUID id = array[j];
                        // Null member ids are skipped rather than matched.
                        if (id != null && id.equals(child.getId())) {
                            groupFound = true;
                            break;
                        }
                    }
                    if (groupFound) {
                        break;
                    }
                    ++childNum;
                }
                // No member of the initial state found: start at the first child
                if (!groupFound) {
                    childNum = 0;
                }
            }
            // The start index is only written when an initial state name is given.
            multistate.nextState = childNum;
        }
        // Bindings are attached last, after the children and states have been filled in.
        if (slideshow.interactivityBindings != null) {
            addInteractiveBindings(multistate, slideshow, bundle);
        }

        return multistate;
    }

    /**
     * Same construction as the instance parse, taking the slideshow already typed as a
     * SlideshowOverlay.
     */
    private static MultistateObjectFrame parse(final InteractiveFrame frame, final SlideshowOverlay slideshow, final V4ParserBundle bundle) throws ContentException
    {
        final MultistateObjectFrame multistate = new MultistateObjectFrame(slideshow.uuid, PageType.MULTISTATE_SLIDESHOW);
        if (slideshow.bounds == null) {
            multistate.setBounds(frame.bounds);
        } else {
            multistate.setBounds(slideshow.bounds.toRect());
        }
        multistate.setClipRect(new Rect(0, 0, multistate.bounds.width(), multistate.bounds.height()));
        multistate.sort = slideshow.z;
        multistate.setParentFrame(frame);
        frame.addChild(multistate);
        if (slideshow.transition != null) {
            multistate.currentState = slideshow.transition.durationMillis;
        }
        multistate.addReaction(new MultistateNextAction(slideshow.uuid));
        multistate.addReaction(new MultistatePrevAction(slideshow.uuid, false));
        multistate.addReaction(new MultistateGoToAction(slideshow.uuid));
        multistate.addReaction(new MultistateStartAction(slideshow.uuid));
        multistate.addReaction(new MultistateViewVisiblityAction(slideshow.uuid));
        multistate.addReaction(new CopyContentStateAction(slideshow.uuid, (UUID)null));
        multistate.addReaction(new ToggleFullScreenAction(slideshow.uuid));
        if (slideshow.children != null) {
            // Scratch container holding the parsed children before they are moved into the state
            // list.
            InteractiveFrame childBox = new InteractiveFrame(new UUID(0L, 0L), PageType.MULTISTATE_SLIDESHOW);
            childBox.setBounds(multistate.bounds);
            for (Overlay child: slideshow.children) {
                if (child.bounds == null) {
                    child.bounds = new Bounds();
                    child.bounds.width = multistate.bounds.width();
                    child.bounds.height = multistate.bounds.height();
                    child.bounds.x = multistate.offsetX;
                    child.bounds.y = multistate.offsetY;
                }
            }
            V4PageParser.addElementsToThing(childBox, slideshow.children, bundle);
            for (InteractiveObject member: childBox.getChildren()) {
                multistate.states.add(member);
            }
        }
        if (slideshow.states != null) {
            for (SlideshowState state: slideshow.states) {
                String stateName = state.name;
                UUID[] idList = state.members;
                multistate.stateIdsByName.put(stateName, idList);
            }
        }
        // Picks the first state whose name equals initialState, then the first child whose id is
        // among its members, or index 0 if none is.
        if (slideshow.initialState != null) {
            UUID[] idList = null;
            for (int i = 0; i < slideshow.states.length; i++) {
                if (slideshow.initialState.equals(slideshow.states[i].name)) {
                    idList = slideshow.states[i].members;
                    break;
                }
            }
            boolean groupFound = false;
            int childNum = 0;
            if (idList != null) {
                groupFound = false;
                childNum = 0;
                while (childNum < multistate.getStates().size() && !groupFound) {
                    groupFound = false;
                    InteractiveObject child = (InteractiveObject) multistate.getStates().get(childNum);
                    UUID[] array;
                    for (int length = (array = idList).length, j = 0; j < length; ++j) {
                        UUID id = array[j];
                        if (id != null && id.equals(child.getId())) {
                            groupFound = true;
                            break;
                        }
                    }
                    if (groupFound) {
                        break;
                    }
                    ++childNum;
                }
                // No member of the initial state found: start at the first child
                if (!groupFound) {
                    childNum = 0;
                }
            }
            multistate.nextState = childNum;
        }
        if (slideshow.interactivityBindings != null) {
            addInteractiveBindings(multistate, slideshow, bundle);
        }
        return multistate;
    }
}
