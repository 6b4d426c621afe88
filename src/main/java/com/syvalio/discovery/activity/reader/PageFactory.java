/*
 * Builds page views asynchronously. createPage starts the assembly, and the result or an error
 * code comes back through Callbacks.onPageComplete. releasePage frees one page, and release frees
 * everything.
 */
package com.syvalio.discovery.activity.reader;

import android.view.View;
import android.view.ViewGroup;

import com.syvalio.discovery.ErrorCodes;
import com.syvalio.discovery.content.model.PageIndex;
import com.syvalio.discovery.content.model.PageStack;

public interface PageFactory {
	
	interface Callbacks {
		/**
		 * Called when an asynchronous page loading task has completed.
		 */
		void onPageComplete(PageIndex index, View pageView, ErrorCodes error);
		
	}
	
	/**
	 * Called to release associated resources. Should be called by the hosting activity
	 * to clean up resources when it is destroyed.
	 */
	void release();
	
	/**
	 * Returns the total number of pages that <em>can be shown</em>.
	 * @return the total number of pages that can be shown
	 */
	int getPageCount();

	/**
	 * Assemble a page for display.
	 */
	void createPage(PageStack page, PageRenderingHints hints, ViewGroup container, Callbacks readercallbacks, Float thumbscale);

	/**
	 * Frees the view and resources of one page, identified by the same PageIndex that
	 * onPageComplete reported.
	 */
	void releasePage(PageIndex pageIndex);
	

}
