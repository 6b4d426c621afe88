/*
 * Asks the image-sequence actor with this UUID to stop.
 */
package com.syvalio.discovery.activity.reader.action;

import java.util.UUID;

public class ImageSequenceStopEvent extends IdEvent {
	
	public ImageSequenceStopEvent(UUID uuid) {
	    super(uuid);
	}
}
