/*
 * Opens a fullscreen activity for a multistate view when a ToggleFullScreenEvent carries this
 * actor's id. It gathers image resource names from the view's second state and passes them as
 * intent extras. It also passes the container id and type and the page orientation, which come
 * from the inherited container and pageIndex fields.
 */
package com.syvalio.discovery.activity.reader.action;

import android.content.Intent;

import com.syvalio.discovery.activity.reader.FullscreenSlideDisplayableActivity;
import com.syvalio.discovery.activity.reader.view.MultistateObjectView;
import com.syvalio.discovery.content.model.ImageBackground;
import com.syvalio.discovery.content.model.InteractiveObject;
import com.syvalio.discovery.content.model.MultistateObjectFrame;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ToggleFullScreenActor extends NonPostableActor<MultistateObjectView> {

    private final UUID actorId;

    public ToggleFullScreenActor(UUID id){
        actorId = id;
    }

    @Subscribe
    public void ToggleFullScreen(ToggleFullScreenEvent event) {
        // Events for other actors are ignored, so one event starts at most one activity per
        // matching actor.
        if (actorId.equals(event.targetId)) {
            MultistateObjectView view = getView();
            if (view != null) {
                List<InteractiveObject> states =  view.getStates();
                List<String> fullscreenImageResources = new ArrayList<String>();

                //getting the second state image resources
                if(states.get(1) instanceof MultistateObjectFrame){
                    MultistateObjectFrame multistateObjectFrame = (MultistateObjectFrame)states.get(1);
                    for(InteractiveObject iObj: multistateObjectFrame.getStates()){
                        // Only ImageBackground states add a resource; other state types are
                        // skipped, so the list order follows their order in the frame.
                        if(iObj instanceof ImageBackground) {
                            fullscreenImageResources.add(((ImageBackground) iObj).getResourceName());
                        }
                    }
                }

                final Intent fullScreenImageViewerIntent = new Intent(view.getContext(), FullscreenSlideDisplayableActivity.class);
                // The raw cast holds because the list was built as an ArrayList.
                fullScreenImageViewerIntent.putStringArrayListExtra("fullscreen_image_resources", (ArrayList)fullscreenImageResources);
                // Index 0 opens the viewer on the first collected image.
                fullScreenImageViewerIntent.putExtra("page_index", 0);
                fullScreenImageViewerIntent.putExtra("can_rotate", true);
                fullScreenImageViewerIntent.putExtra("issueId", container.getContainerId());
                fullScreenImageViewerIntent.putExtra("containerType", container.getContainerType());
                fullScreenImageViewerIntent.putExtra("landscape_orientation", pageIndex.getOrientation().osVal == 2);
                view.getContext().startActivity(fullScreenImageViewerIntent);
            }
        }
    }
}
