package com.syvalio.discovery.content.loader.v4;

import com.syvalio.discovery.content.exception.ContentException;

/**
 * A base implementation of an {@link OverlayParser} for an overlay that
 * contains child overlays.
 * 
 * @param <T> The type of overlay this implementation parses.
 */
public abstract class AbstractContainerOverlayParser<T extends ContainerOverlay> extends OverlayParser {

  @Override
  public final void extractAssets(Overlay overlay, V4ParserBundle bundle) throws ContentException {
      // The cast is unchecked; a non-ContainerOverlay fails with ClassCastException.
      extractAssets((T) overlay, bundle);
  }

  private static void extractAssets(ContainerOverlay overlay, V4ParserBundle bundle) throws ContentException {
      // An overlay without children contributes no assets.
      if (overlay.children != null) {
          V4AssetExtractor.extractAssets(overlay.children, bundle);
      }
  }
}
