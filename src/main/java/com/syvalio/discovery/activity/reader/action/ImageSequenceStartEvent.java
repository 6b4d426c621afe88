/*
 * Asks the image-sequence actor with this UUID to start; the page type is always NONE.
 */
package com.syvalio.discovery.activity.reader.action;

import com.syvalio.discovery.content.loader.v1.PageType;

import java.util.UUID;

public class ImageSequenceStartEvent extends IdEvent {
	
	public ImageSequenceStartEvent(UUID uuid) {
	    super(uuid, PageType.NONE);
	}
}
