package com.syvalio.discovery.activity.reader.action;

import com.syvalio.discovery.content.loader.v1.PageType;

import java.util.UUID;

/**
 * Toggles audio playback for this id. Another id pauses any other audio on the page type.
 */
public class PlayPauseAudioEvent extends IdEvent {
    public PlayPauseAudioEvent(UUID uuid, PageType pageType) {
        super(uuid, pageType);
    }
}
