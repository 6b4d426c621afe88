package com.syvalio.discovery.content.loader.v1;

/**
 * This is the enumeration of types of displayable content items.
 */
public enum PageType {
  /**
   * NONE is the type ButtonStateAction passes for its target.
   */
  CONTENT_PAGE, LONG_IMAGE_PAGE, WW_POPUP, SCROLL_WINDOW_ITEM, VIDEO_DISPLAYABLE_ITEM, AUDIO_DISPLAYABLE_ITEM, IMAGE_SEQUENCE, MULTISTATE_SLIDESHOW, ZOOMABLE_SCROLL_WINDOW_ITEM, INTERACTIVE_PAGE_TYPE, AUDIO_PLAY_IMAGE_SEQUENCE, AUDIO_PAUSE_IMAGE_SEQUENCE, ETV_CONTENT, NONE
}
