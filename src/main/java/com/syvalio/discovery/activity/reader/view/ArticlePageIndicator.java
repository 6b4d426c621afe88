/*
 * Shows a horizontal row of page markers and highlights the page named by SetPageEvent or
 * BrowsePageEvent. Both events arrive through Otto @Subscribe methods once the view is registered
 * on a bus. The pageViews list is filled from outside, and selectPage unselects the previous entry
 * before selecting the new one.
 */
package com.syvalio.discovery.activity.reader.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.syvalio.discovery.R;
import com.syvalio.discovery.activity.reader.action.BrowsePageEvent;
import com.syvalio.discovery.activity.reader.action.SetPageEvent;
import com.squareup.otto.Subscribe;

import java.util.List;

public class ArticlePageIndicator extends LinearLayout
{

	public int selectedIndex;
	public List<ImageView> pageViews;

	public ArticlePageIndicator(final Context context)
	{

		super(context);
		initView(context);
	}

	public ArticlePageIndicator(final Context context, final AttributeSet attrs)
	{

		super(context, attrs);
		initView(context);
	}

	public ArticlePageIndicator(final Context context, final AttributeSet attrs, final int defStyle)
	{

		super(context, attrs, defStyle);
		initView(context);
	}

	private void initView(final Context context)
	{
		final Resources resources = context.getResources();
		setOrientation(HORIZONTAL);
		setDividerDrawable(resources.getDrawable(R.drawable.horizontal_spacer));
		// The spacer is drawn only between children, not at the ends.
		setShowDividers(SHOW_DIVIDER_MIDDLE);
	}

	@Subscribe
	@SuppressWarnings("UnusedDeclaration")
	public void onSetPage(final SetPageEvent event)
	{

		selectPage(event.pageNumber);
	}

	@Subscribe
	@SuppressWarnings("UnusedDeclaration")
	public void onBrowsePage(final BrowsePageEvent event)
	{

		selectPage(event.pageNumber);
	}

	private void selectPage(final int index)
	{

		if (pageViews != null && !pageViews.isEmpty())
		{
			// The previous index is range-checked because it may have been recorded before
			// pageViews was filled; the new index is used as given.
			if (selectedIndex >= 0 && selectedIndex < pageViews.size()) pageViews.get(selectedIndex).setSelected(false);
			pageViews.get(index).setSelected(true);
		}
		// Recorded even when no views exist yet.
		selectedIndex = index;
	}
}
