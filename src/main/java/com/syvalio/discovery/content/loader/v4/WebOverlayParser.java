/*
 * Turns a parsed web overlay into an HTMLBackground child of its frame. It registers the overlay's
 * content asset in the bundle and copies bounds, z order and flags. It also wires load and unload
 * web-view actions, so the frame loads the page when shown and unloads it when hidden.
 */
package com.syvalio.discovery.content.loader.v4;

import com.syvalio.discovery.content.exception.ContentException;
import com.syvalio.discovery.content.model.HTMLBackground;
import com.syvalio.discovery.content.model.InteractiveFrame;
import com.syvalio.discovery.content.model.InteractiveObject;
import com.syvalio.discovery.content.model.LoadWebViewAction;
import com.syvalio.discovery.content.model.UnloadWebViewAction;

public class WebOverlayParser extends OverlayParser
{
	@Override
	public final InteractiveObject parse( final InteractiveFrame parentFrame, Overlay overlay, V4ParserBundle bundle )
		throws ContentException
	{
		// The cast fails with ClassCastException when the overlay given is not a WebOverlay.
		return parse( parentFrame, (WebOverlay) overlay, bundle );
	}

	private static HTMLBackground parse( final InteractiveFrame parentFrame, WebOverlay uoElement, V4ParserBundle bundle )
		throws ContentException
	{
		WebOverlay webOverlay = uoElement;
		HTMLBackground htmlBackground = new HTMLBackground( webOverlay.uuid );
		if (webOverlay.contentAsset.assetDescriptors != null) {
			AssetDescriptor  contentAssetDescriptor = addAsset(bundle, webOverlay.contentAsset);

			// Only a remote HTML asset gets html set, to the container's download root joined with
			// the asset path; any asset with descriptors sets the resource name to the plain path.
			if( "text/html;remote".equals( contentAssetDescriptor.assetClass.mediaType ) )
			{
				htmlBackground.html = bundle.model.container.getDownloadRoot() + contentAssetDescriptor.path;
			}
			htmlBackground.setResourceName( contentAssetDescriptor.path );
		}

		htmlBackground.setBounds( webOverlay.bounds.toRect() );
		htmlBackground.setParentFrame( parentFrame );
		htmlBackground.sort = webOverlay.z;

		// Disabled only when the overlay both leaves the parent bounds and is wider than the
		// parent; e.g. a 500-wide overlay jutting out of a 1024-wide frame keeps its own flags.
		if( !parentFrame.bounds.contains( htmlBackground.bounds ) && htmlBackground.bounds.width() > parentFrame.bounds.width() )
		{
			htmlBackground.enabled = false;
			htmlBackground.interactive = false;
		} else
		{
			htmlBackground.enabled = webOverlay.userInteractionEnabled;
			htmlBackground.interactive = webOverlay.scaleContentToFit;
		}
		htmlBackground.reloadOnShow = webOverlay.useTransparentBackground;
		htmlBackground.scale       = bundle.layoutScale;
		htmlBackground.fillParent = webOverlay.fillParent;

		LoadWebViewAction loadWebViewAction = new LoadWebViewAction( webOverlay.uuid, htmlBackground.getResourceName() ) ;
		UnloadWebViewAction unloadWebViewAction = new UnloadWebViewAction( webOverlay.uuid );
		htmlBackground.addReaction( loadWebViewAction );
		parentFrame.addChild( htmlBackground );
		parentFrame.addVisibleAction( loadWebViewAction );
		parentFrame.addInvisibleAction( unloadWebViewAction );

		return htmlBackground;
	}
}
