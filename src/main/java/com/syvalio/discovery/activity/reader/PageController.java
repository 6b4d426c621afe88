/*
 * Lets pages and overlays query and change the reader's position, orientation and mode. It also
 * posts events, either broadcast or to one page, and registers listeners. The video and web
 * fragments read the page number, orientation and mode to post a PageVisibleEvent to the current
 * page.
 */
package com.syvalio.discovery.activity.reader;

import com.syvalio.discovery.activity.reader.policy.ReaderPolicy;
import com.syvalio.discovery.content.model.MagazineModel;
import com.syvalio.discovery.content.model.PageIndex;
import com.syvalio.discovery.content.model.PageStack;

public interface PageController {
	
	/**
	 * The navigation fragments send page-visible events only while the mode is READ.
	 */
	enum Mode {
		READ,
		BROWSE
	}
	
	MagazineModel getMagazine();
	
	int getPageNumber();
	
	int getCurrentPage();
	
	void setCurrentPage(int newPage);
	
	void setPage(int newPage);
	
	PageStack.Orientation getOrientation();
	
	void setOrientation(PageStack.Orientation o);

	void destroyPage(PageIndex pageIndex);

	void removePage(PageIndex pageIndex);
	
	Mode getMode();
	
	void setMode(Mode mode);
	
	ReaderPolicy getPolicy();
	
	int getGroupStartPage(int pageNumber);
	
	int getGroupEndPage(int pageNumber);
	
	int getPageCount();
	
	boolean isReady();
	
	void showPage(PageIndex index);

	void post(Object event);

	/**
	 * Unlike post, this delivers the event to the single page identified by pageIndex.
	 */
	void postToPage(PageIndex pageIndex, Object event);

	void register(Object listener);

	void unregister(Object listener);

}
