/*
 * Supplies a RecyclerView with one collection card per entry in the collections field, which the
 * owning fragment assigns directly before it notifies the adapter. Each card shows the localized
 * name, a pluralized article count, and an image. The image is the first item's thumbnail, loaded
 * through Glide with request headers, or a placeholder when the collection has no items. Tapping a
 * card opens that collection's article list, with a shared-element transition on Lollipop and
 * later.
 */
package com.syvalio.discovery.activity.collections;

import android.annotation.TargetApi;
import android.app.ActivityOptions;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.syvalio.discovery.BaseActivity;
import com.syvalio.discovery.NimEnv;
import com.syvalio.discovery.R;
import com.syvalio.discovery.metrics.OpenFrom;
import com.syvalio.discovery.model.Collection;

import java.util.List;

public class MyCollectionAdapter extends RecyclerView.Adapter {

	/**
	 * Used for resources, as the Glide request scope and as the context that starts the next
	 * activity.
	 */
	final BaseActivity activity;

	/**
	 * Null until first assigned; only getItemCount guards against null, the other methods expect a
	 * list.
	 */
	List<Collection> collections;

	public MyCollectionAdapter(final BaseActivity activity) {
		this.activity = activity;
		// Stable ids let RecyclerView match rows across notifications; they come from getItemId.
		setHasStableIds(true);
	}
	
	@Override
	public final long getItemId(final int pos) {
		// Widens the int hash code of the collection's id to a long.
		return collections.get(pos).getId().hashCode();
	}

	@Override
	public final int getItemCount() {
		if (this.collections == null) {
			return 0;
		} else {
			return this.collections.size();
		}
	}

	@Override
	public final RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
		final View itemView = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.view_collection_card, parent, false);
		return new MyCollectionViewHolder(itemView);
	}

	@Override
	public final void onBindViewHolder(final RecyclerView.ViewHolder genericViewHolder, final int position) {
		final MyCollectionViewHolder viewHolder = (MyCollectionViewHolder) genericViewHolder;
		final Collection collection = collections.get(position);
		
		viewHolder.title.setText(collection.getLocalizedName());

		// The count is passed twice: once to pick the plural form and once as the format argument,
		// so a count of 1 selects the singular wording and prints 1.
		String subtitle = activity.getResources().getQuantityString(R.plurals.collection_header_article_count, 
				collection.count, collection.count);
		viewHolder.subtitle.setText(subtitle);

		viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				final OpenFrom openFrom = OpenFrom.fromUserCollections();

				// Stays null below Lollipop, so the activity starts with no transition bundle.
				Bundle options = null;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
					options = ActivityOptions.makeSceneTransitionAnimation(
							activity, viewHolder.itemView, activity.getResources().getString(R.string.collection_transition_name)
					).toBundle();
				CollectionOfArticlesActivity.start(activity, collection, openFrom, true, options);
			}
		});

		// Only the first item's thumbnail is used; a null or empty URL skips the Glide load
		// entirely.
		if (!collection.items.isEmpty())
		{
			String collectionThumbUrl = collection.items.get(0).getThumbnailUrl();
			if (!TextUtils.isEmpty(collectionThumbUrl)) {
				GlideUrl glideUrl = new GlideUrl(collectionThumbUrl, NimEnv.getHeaders());
				Glide.with(activity)
						.load(glideUrl)
						.apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.DATA))
						.transition(DrawableTransitionOptions.withCrossFade())
						.into(new DrawableImageViewTarget(viewHolder.overlay));
			}
		}
		else
			viewHolder.overlay.setImageResource(
					CollectionPlaceholders.getPlaceholderResource(collection));

		// setHotspot exists from Lollipop on; it moves the ripple origin to the touch point, and
		// returning false lets the touch carry on to the card's click handling.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			viewHolder.selectable.setOnTouchListener(new View.OnTouchListener() {
				@TargetApi(Build.VERSION_CODES.LOLLIPOP)
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					viewHolder.selectable.getBackground().setHotspot(event.getX(), event.getY());
					return false;
				}
			});
		}

		viewHolder.itemView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Holds the card's views; ButterKnife.bind in the constructor fills the annotated fields.
	 */
	public static class MyCollectionViewHolder extends RecyclerView.ViewHolder {

		@BindView(R.id.title) TextView title;
		@BindView(R.id.issue_card_row_subtitle) TextView subtitle;
		@BindView(R.id.issue_card_image_overlay) ImageView overlay;
		@BindView(R.id.gradient) ImageView gradient;
		@BindView(R.id.selectable_foreground) View selectable;

		public MyCollectionViewHolder(final View itemView) {
			super(itemView);
			ButterKnife.bind(this, itemView);
		}
	}
}
