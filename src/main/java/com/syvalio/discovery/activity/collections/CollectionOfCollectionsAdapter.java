/*
 * Shows a grid of collection cards, each with a localized name, a pluralized item count and a
 * thumbnail loaded over HTTP with the environment's headers. The fragment assigns items directly
 * and then calls notifyDataSetChanged, and the adapter keeps no other copy. Tapping a card opens
 * the subscription upsell for logged-out users. For other users it starts the collection's article
 * screen, with a shared-element transition on Lollipop and later. On those versions the card's
 * selectable layer also moves its ripple to the touch point.
 */
package com.syvalio.discovery.activity.collections;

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
import com.syvalio.discovery.NimApplication;
import com.syvalio.discovery.NimEnv;
import com.syvalio.discovery.R;
import com.syvalio.discovery.activity.SubscribeUpsell;
import com.syvalio.discovery.metrics.OpenFrom;
import com.syvalio.discovery.model.CollectionItem;
import com.syvalio.discovery.model.CollectionProxy;

import java.util.List;

import timber.log.Timber;

public class CollectionOfCollectionsAdapter extends RecyclerView.Adapter {

    final BaseActivity activity;
    OpenFrom openFrom;
    /**
     * Null until the fragment sets it; every element must be a CollectionProxy for binding to
     * work.
     */
    List<CollectionItem> items;

    public CollectionOfCollectionsAdapter(BaseActivity activity, OpenFrom openFrom) {
        this.activity = activity;
        this.openFrom = openFrom;
        // Stable ids let RecyclerView keep each card's view matched to its item across full data
        // refreshes.
        setHasStableIds(true);
    }


    @Override
    public long getItemId(int position) {
        // The id is the hash of the item's itemId. It is only asked for while items is non-null,
        // because getItemCount reports 0 otherwise.
        return items.get(position).itemId.hashCode();
    }

    @Override
    public int getItemCount() {
        if (items == null) return 0;
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final View itemView = inflater.inflate(R.layout.view_collection_card, parent, false);
        return new MyCollectionViewHolder(itemView);
    }

    /**
     * Moves the ripple's origin to the touch point and returns false, so the event still reaches
     * the click listener. setHotspot needs API 21, which is why its only caller checks the
     * version.
     */
    static final boolean updateRippleHotspot(MyCollectionViewHolder holder, MotionEvent event){
        holder.selectable.getBackground().setHotspot(event.getX(), event.getY());
        return false;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final MyCollectionViewHolder viewHolder = (MyCollectionViewHolder) holder;
        // Throws ClassCastException if an item is not a CollectionProxy.
        final CollectionProxy proxy = (CollectionProxy) items.get(position);

        viewHolder.title.setText(proxy.getLocalizedName());

        // The count is both the plural selector and the formatted argument, so 1 picks the
        // singular form and 5 yields the plural text containing 5.
        String text = activity.getResources().getQuantityString(
                R.plurals.collection_header_article_count,
                proxy.collectionCount,
                proxy.collectionCount);
        viewHolder.subtitle.setText(text);

        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                Timber.d("ZOMG!!  collection clicky thing: %s", proxy);

                // Logged-out users get the upsell with this card's thumbnail instead of the
                // collection.
                if ( ! NimApplication.isLoggedIn() ) {
                    SubscribeUpsell.launchWithPlanAndThumbnail(activity, "stand back; i'm doin a sales", proxy.getThumbnailUrl());
                    return;
                }

                Bundle options = null;

                // Scene transitions exist only from Lollipop on; below that, options stays null
                // and the activity starts without one.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    final ActivityOptions options_ = ActivityOptions.makeSceneTransitionAnimation(
                            activity,
                            v,
                            activity.getResources().getString(R.string.collection_transition_name));
                    if (options_ != null) {
                        options = options_.toBundle();
                    }
                }

                CollectionOfArticlesActivity.start(activity, proxy, openFrom, options);
            }
        });

        final String thumbUrl = proxy.getThumbnailUrl();
        // A null or empty URL skips the request entirely.
        if (!TextUtils.isEmpty(thumbUrl)) {
            final GlideUrl glideUrl = new GlideUrl(thumbUrl, NimEnv.getHeaders());
            // DATA caching stores the downloaded source bytes on disk, and the cross-fade blends
            // the loaded image in.
            Glide.with(activity)
                    .load(glideUrl)
                    .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.DATA))
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(new DrawableImageViewTarget(viewHolder.overlay));
        } else {
            // Clearing the image keeps a recycled card from showing the previous item's thumbnail.
            viewHolder.overlay.setImageDrawable(null);
        }

        // The listener is reset on every bind so that it captures the holder currently being
        // bound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            viewHolder.selectable.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public final boolean onTouch(View v, MotionEvent event) {
                    return updateRippleHotspot(viewHolder, event);
                }
            });
        }
    }

    /**
     * Holds the views bound from view_collection_card. Binding runs in the constructor, so the
     * fields are set before any onBindViewHolder call.
     */
    public static class MyCollectionViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.title)
        TextView title;

        @BindView(R.id.subtitle)
        TextView subtitle;

        @BindView(R.id.overlay)
        ImageView overlay;

        @BindView(R.id.selectable)
        View selectable;

        public MyCollectionViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }
    }
}
