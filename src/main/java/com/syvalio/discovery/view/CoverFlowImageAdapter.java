/*
 * Feeds a RecyclerView with a row of page thumbnails taken from a ThumbnailPublisher. A blank
 * spacer item sits at each end, so adapter positions are offset by one from publisher indices. The
 * constructor subscribes to the publisher, and each emitted list triggers notifyDataSetChanged, so
 * counts and view types are always re-read from the publisher. getItemViewType picks a spacer,
 * placeholder or thumbnail type, onCreateViewHolder sizes a view for that type, and
 * onBindViewHolder hands the zero-based page index to the holder. Tapping an item drives the
 * PageController and logs analytics.
 */
package com.syvalio.discovery.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.design.R;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.syvalio.discovery.activity.ThumbnailPublisher;
import com.syvalio.discovery.activity.reader.PageController;
import com.syvalio.discovery.activity.reader.action.BrowsePageEvent;
import com.syvalio.discovery.content.model.PageIndex;
import com.syvalio.discovery.metrics.UserAction;
import com.syvalio.discovery.metrics.UserAnalytics;
import com.syvalio.discovery.utils.DisplayUtil;

import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableObserver;

import java.util.List;

public class CoverFlowImageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * Chooses the layout for entries whose path is the MISSING_THUMB_ID sentinel: portrait
	 * placeholder when true, landscape when false. A change only shows up on views bound
	 * afterwards.
	 */
	public boolean placeholderFirst = true;

	private static final int THUMBNAIL_ITEM_VIEW_TYPE = 2;
	private static final int PLACEHOLDER_PORT_ITEM_VIEW_TYPE = 0;
	private static final int PLACEHOLDER_LAND_ITEM_VIEW_TYPE = 1;
	private static final int SPACE_ITEM_VIEW_TYPE = 3;

	private final String bookId;

	private final Context context;
	private final PageController pageController;

	private Disposable subscription;

	private final ThumbnailPublisher thumbnailPublisher;

	public CoverFlowImageAdapter(Context context, final String bookId, final PageController pageController, ThumbnailPublisher thumbnailPublisher, boolean placeholderFirst) {
		this.context = context;
		this.bookId = bookId;
		this.pageController = pageController;
		this.thumbnailPublisher = thumbnailPublisher;
		this.placeholderFirst = placeholderFirst;
		// Ids come from getItemId, which returns the position itself, so an id names a slot rather
		// than a particular entry.
		this.setHasStableIds(true);
		// Field initializers run before this constructor body, so thumbnailObserver is already
		// non-null when it is subscribed here.
		subscription = this.thumbnailPublisher.subscribe(thumbnailObserver);
	}

	/**
	 * Thumbnails and placeholders both use this width, so every non-spacer item is the same width.
	 */
	public static int getCoverWidth(final Context context) {
		return context.getResources().getDimensionPixelSize(R.dimen.cover_flow_cover_width);
	}

	@Override
	public final int getItemCount() {
		// Adds one spacer slot at each end. With 10 entries the count is 12: positions 0 and 11
		// are spacers, and positions 1 to 10 map to entries 0 to 9.
		return thumbnailPublisher.size() + 2;
	}

	@Override
	public final int getItemViewType(final int position) {
		if (position == 0 || position == thumbnailPublisher.size() + 1)
			return SPACE_ITEM_VIEW_TYPE;

		// A null entry falls back to the landscape placeholder whatever placeholderFirst says.
		ThumbnailPublisher.ThumbnailEntry entry = thumbnailPublisher.getEntry(position - 1);
		if (null == entry)
			return PLACEHOLDER_LAND_ITEM_VIEW_TYPE;

		if ("MISSING_THUMB_ID".equals(entry.thumbPath) ) {
			return placeholderFirst ? PLACEHOLDER_PORT_ITEM_VIEW_TYPE : PLACEHOLDER_LAND_ITEM_VIEW_TYPE;
		}
		return THUMBNAIL_ITEM_VIEW_TYPE;
	}

	@Override
	public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		if (viewType == SPACE_ITEM_VIEW_TYPE) {
			View spaceView = new View(context);
			Resources res = context.getResources();
			// The spacer width centres the first and last cover. Example: display 1080, cover 300
			// and second offset 40 give 540 − 150 − 40 = 350 px. The height is 0 because only the
			// width takes up room.
			int width = DisplayUtil.getDisplayWidth(context) / 2 -
					res.getDimensionPixelOffset(R.dimen.cover_flow_cover_width) / 2 -
					res.getDimensionPixelOffset(R.dimen.cover_flow_second_offset);
			spaceView.setLayoutParams(new ViewGroup.LayoutParams(width, 0));
			return new SpaceViewHolder(spaceView);
		}
		Resources res = context.getResources();
		LayoutInflater inflater = LayoutInflater.from(context);

		RecyclerView.ViewHolder holder;
		// Thumbnails and placeholders share a width but take their heights from different dimens.
		if (THUMBNAIL_ITEM_VIEW_TYPE == viewType) {
			holder = new ThumbnailViewHolder(inflater.inflate(R.layout.cover_flow_thumbnail, parent, false));
			holder.itemView.setLayoutParams(
					new RecyclerView.LayoutParams(
							getCoverWidth(context),
							res.getDimensionPixelSize(R.dimen.cover_flow_thumbnail_height)));
		} else {
			// Every type other than the landscape placeholder, which here means the portrait one,
			// gets the default placeholder layout.
			int layout = ( PLACEHOLDER_LAND_ITEM_VIEW_TYPE == viewType ) ? R.layout.cover_flow_placeholder_land : R.layout.cover_flow_placeholder;
			View view = inflater.inflate(layout, parent, false);
			holder = new PlaceholderViewHolder(view);
			holder.itemView.setLayoutParams(
					new RecyclerView.LayoutParams(
							getCoverWidth(context),
							res.getDimensionPixelSize(R.dimen.cover_flow_placeholder_height)));
		}
		return holder;
	}

	private class PlaceholderViewHolder extends ViewHolderBase {

		PlaceholderViewHolder(View itemView) {
			super(itemView);
		}

	}

	@Override
	public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// Every holder, spacers included, is a ViewHolderBase, so the cast holds. The leading
		// spacer binds to −1 and the trailing one to size(). Any exception from binding is
		// swallowed, so a bad entry does not stop the layout pass.
		try {
			ViewHolderBase thisHolder = (ViewHolderBase) holder;
			thisHolder.bind(position - 1);
		} catch (Exception ignore) {
		}
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}

	/**
	 * Records the publisher index on bind and handles taps for every item type.
	 */
	public class ViewHolderBase extends RecyclerView.ViewHolder implements View.OnClickListener {

		/**
		 * Publisher index of the bound item: −1 for the leading spacer and size() for the trailing
		 * one.
		 */
		public int position;

		ViewHolderBase(View itemView) {
			super(itemView);
			itemView.setOnClickListener(this);
		}

		public void bind(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View view) {
			// A browse event is posted only when the tapped page differs from the current one.
			// Read mode and the analytics event happen on every tap, so tapping the current page
			// simply returns to reading.
			if (pageController.getPageNumber() != position) {
				pageController.post(new BrowsePageEvent(
						PageIndex.of(position, pageController.getOrientation()),
						pageController.getGroupStartPage(position)));
			}
			pageController.setMode(PageController.Mode.READ);
			UserAnalytics.getInstance().trackPageEvent(
					UserAction.ON_CLICK_CAROUSEL, 0L,
					bookId,
					PageIndex.of(position, pageController.getOrientation()));
		}
	}

	public class SpaceViewHolder extends ViewHolderBase {
		SpaceViewHolder(View itemView) {
			super(itemView);
		}
	}

	private class ThumbnailViewHolder extends ViewHolderBase {

		private final ImageView cover;
		private final View tallBadge;

		ThumbnailViewHolder(final View itemView) {
			super(itemView);
			cover = itemView.findViewById(R.id.image);
			tallBadge = itemView.findViewById(R.id.tall_badge);
		}

		@Override
		public final void bind(int position) {
			super.bind(position);
			// The entry is looked up again on each bind. A null entry or null drawable throws
			// here, and the exception is swallowed by onBindViewHolder.
			ThumbnailPublisher.ThumbnailEntry entry = thumbnailPublisher.getEntry(position);
			Drawable drawable = entry.imageManager.loadDrawable(entry.id, entry.thumbPath, null, false);
			cover.setImageDrawable(drawable);
			// The float cast avoids integer division, which would turn 280/200 into 1. Example: a
			// 200×400 image gives a ratio of 2.0 and shows the badge; a 200×280 image gives 1.4
			// and hides it.
			if(((float)drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth()) > 1.5f) {
				tallBadge.setVisibility(View.VISIBLE);
			} else
				tallBadge.setVisibility(View.GONE);
		}
	}

	/**
	 * Uses each emission only as a refresh signal and ignores the list's contents. Errors and
	 * completion are ignored.
	 */
	private DisposableObserver<List<ThumbnailPublisher.ThumbnailEntry>> thumbnailObserver
			= new DisposableObserver<List<ThumbnailPublisher.ThumbnailEntry>>() {

		@Override
		public void onNext(List<ThumbnailPublisher.ThumbnailEntry> thumbnailList) {
			notifyDataSetChanged();
		}

		@Override
		public void onError(Throwable e) {
		}

		@Override
		public void onComplete() {
		}

	};
}
