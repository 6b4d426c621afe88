/*
 * Turns a PageStack and its content into a page View inside a container, with release freeing
 * whatever it holds.
 */
package com.syvalio.discovery.activity.reader;

import android.view.View;
import android.view.ViewGroup;

import com.syvalio.discovery.activity.reader.view.ZoomableListLayout;
import com.syvalio.discovery.content.manager.ContentHandle;
import com.syvalio.discovery.content.model.PageStack;

public interface PageAssembler {
	
	View assemblePage(PageStack page, ContentHandle contentHandle, ViewGroup container, PageRenderingHints hints, Float thumbscale);

	void release();
	
	/**
	 * A plain holder that groups the assembler, populator, list layout, content handle, container
	 * and zoom, so they can be passed around together.
	 */
	class PageAssemblerBundle {
		public StandardPageAssembler pageAssembler;
		public PageViewPopulator viewPopulator;
		public ZoomableListLayout listLayout;
		public ContentHandle contentHandle;
		public ViewGroup container;
		public float zoom;
	}
	
}
