package com.syvalio.discovery.activity.reader;

import com.syvalio.discovery.activity.reader.policy.ReaderPolicy;
import com.syvalio.discovery.content.model.MagazineModel;
import com.syvalio.discovery.content.model.PageIndex;
import com.syvalio.discovery.content.model.PageStack;

public interface PageController {
	
	enum Mode {
		READ,
		BROWSE
	}
	
	MagazineModel getMagazine();
	
	int getPageNumber();
	
	int getCurrentPage();
	
	void setCurrentPage(PageIndex index);
	
	void setPageNumber(int pageNumber);
	
	PageStack.Orientation getOrientation();
	
	void setOrientation(PageStack.Orientation o);

	void setPageIndex(PageIndex index);
	
	Mode getMode();
	
	void setMode(Mode mode);
	
	ReaderPolicy getPolicy();
	
	int getNextPage(int pageNumber);
	
	int getPreviousPage(int pageNumber);
	
	int getPageCount();
	
	boolean isReady();
	
	void goToPage(int pageNumber);

	void showPage(PageIndex index);

	void postEvent(Object event);

	void dispatchEvent(PageIndex location, Object event);

	void registerBus(Object listener);

	void unregisterBus(Object listener);

}
