/*
 * Displays collections as rows, each non-empty row holding its own horizontal RecyclerView backed
 * by a sub-adapter. setCollections compares an incoming list with the current one by size and
 * per-row version and calls updateCollections only on a difference; that copies the list, resets
 * saved scroll states and notifies the adapter. The first item's type picks each row's holder, and
 * a collection with no items gets a zero-height row. A row's inner scroll state is saved when
 * scrolling stops and restored when that position is bound again, until the next update discards
 * it.
 */
package com.syvalio.discovery.activity.collections;

import android.os.Parcelable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.syvalio.discovery.BaseActivity;
import com.syvalio.discovery.R;
import com.syvalio.discovery.metrics.OpenFrom;
import com.syvalio.discovery.model.Collection;
import com.syvalio.discovery.model.CollectionItemType;
import com.syvalio.discovery.view.library.drawer.ArticleRecyclerViewOnChildAttachStateListener;

import java.util.ArrayList;
import java.util.List;

public class CollectionChannelAdapter extends RecyclerView.Adapter {
    private BaseActivity activity;
    public List<Collection> collections;
    /**
     * One slot per collection, indexed by adapter position; replaced with an all-null array on
     * every update, so saved inner scroll positions never outlive a list change.
     */
    private Parcelable[] savedLayoutStates;
    /**
     * Passed to every sub-adapter and used as the base for each row's click origin.
     */
    public OpenFrom openFrom;

    public CollectionChannelAdapter(BaseActivity activity, OpenFrom openFrom){
        this.activity = activity;
        this.openFrom=openFrom;
        this.setHasStableIds(true);
    }

    /**
     * With no current list, any input updates. Old versions [a, b] against new [a, c] differ at
     * index 1 and update. A list of another size always updates. The same size with equal versions
     * changes nothing, even if other fields differ. Old versions must be non-null because equals
     * is called on them.
     */
    public final synchronized void setCollections(List<Collection> collections, boolean inflateChildren) {
        boolean noOldCollections = this.collections == null || this.collections.isEmpty();
        boolean sameSize = false;
        boolean sameVersions = false;
        boolean differentCollections = false;

        if (noOldCollections) {
            // automatically different
            differentCollections = true;
        } else {
            // check the size
            sameSize = (this.collections != null && this.collections.size() == collections.size());

            if (sameSize) {
                // do a row-by-row comparison.
                // if versions are same, nothing is redrawn.
                sameVersions = true;
                // Stops at the first mismatch, since one differing row is enough to redraw.
                for (int i = 0; i < collections.size(); i++) {
                    if (!this.collections.get(i).version.equals(collections.get(i).version)) {
                        sameVersions = false;
                        break; // exit loop
                    }
                }
            }

            if (!sameVersions) {
                differentCollections = true;
            }
        }
        if (differentCollections) {
            updateCollections(collections, inflateChildren);
        }
    }

    public final synchronized void updateCollections(List<Collection> collections, boolean inflateChildren) {
        // Keeps its own list, so later changes to the caller's list do not change what the adapter
        // shows.
        this.collections = new ArrayList<>(collections);

        this.savedLayoutStates = new Parcelable[collections.size()];

        // inflateChildren reports the whole list as freshly inserted from position 0; otherwise
        // every row is rebound.
        if (inflateChildren) {
            notifyItemRangeInserted(0, collections.size());
        } else {
            notifyDataSetChanged();
        }
    }

    @Override
    public final int getItemCount() {
        return collections == null ? 0 : collections.size();
    }

    @Override
    public final long getItemId(int position) {
        return collections.get(position).getId().hashCode();
    }

    @Override
    public final int getItemViewType(int position) {
        // The ordinal of the first item's type is the view type, and onCreateViewHolder maps it
        // back through CollectionItemType.values().
        Collection collection = collections.get(position);
        // -1 marks a collection without items
        return !collection.items.isEmpty() ?
                collection.items.get(0).getType().ordinal() :
                -1;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.row_layout, parent, false);

        // -1 comes only from getItemViewType, for a collection with no items.
        if (viewType == -1) {
            return new EmptySectionViewHolder(view);
        }

        CollectionItemType type = CollectionItemType.values()[viewType];
        // Only COLLECTION gets its own holder; every other item type uses the article row.
        switch (type) {
            case COLLECTION:
                return new CollectionSectionViewHolder(view);
            default:
                return new ArticleSectionViewHolder(view);
        }
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        SectionViewHolder viewHolder = (SectionViewHolder) holder;
        Collection collection = collections.get(position);
        String name = collection.getLocalizedName();

        viewHolder.title.setText(name);

        // Sets the top bar's click target, then hands the collection to the inner sub-adapter.
        viewHolder.bindItems(collection, openFrom);
        viewHolder.bindCollection(collection);

        // restore savedLayoutStates
        if (position < savedLayoutStates.length) {
            // The length check guards positions beyond the array; a null slot means nothing was
            // saved there, so the inner list is left as it is.
            if (savedLayoutStates[position] != null) {
                viewHolder.recyclerView.getLayoutManager().onRestoreInstanceState(savedLayoutStates[position]);
            }
        }
    }

    /**
     * Inner, not static, so each holder reads the adapter's activity, openFrom and
     * savedLayoutStates.
     */
    public abstract class SectionViewHolder extends RecyclerView.ViewHolder {
        final View rootView;
        @BindView(R.id.section_title)
        TextView title;
        @BindView(R.id.ec_linear_layout_topBar)
        LinearLayout topBar;
        @BindView(R.id.section_see_all)
        TextView seeAll;
        RecyclerView recyclerView;

        SectionViewHolder(View rootView) {
            super(rootView);
            ButterKnife.bind(this, rootView);
            this.rootView = rootView;
            // Runs inside the constructor, so subclass overrides of setUpRecyclerView and
            // configureLayout execute before the subclass constructor body.
            setUpRecyclerView(activity);
        }

        protected void setUpRecyclerView(BaseActivity activity) {
            recyclerView = new RecyclerView(activity);
            ((LinearLayout) itemView.findViewById(R.id.llRecyclerView)).addView(recyclerView);

            // Must follow the RecyclerView's creation because subclasses set layout params on
            // recyclerView.
            configureLayout();
            recyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
            // The inner list then does not pass nested scroll events to its parent.
            recyclerView.setNestedScrollingEnabled(false);

            CollectionChannelSubAdapter collectionChannelSubAdapter = new CollectionChannelSubAdapter(activity, openFrom);
            recyclerView.setAdapter(collectionChannelSubAdapter);
            recyclerView.addOnChildAttachStateChangeListener(new ArticleRecyclerViewOnChildAttachStateListener());
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public final void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    // Saving only when scrolling settles records the final position once rather
                    // than on every frame.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        // -1 is RecyclerView.NO_POSITION, returned while the holder has no current
                        // position; the upper bound matters because the array shrinks when a
                        // shorter list arrives.
                        if(getAdapterPosition()!=-1 && getAdapterPosition()<savedLayoutStates.length) {
                            Parcelable state = SectionViewHolder.this.recyclerView.getLayoutManager().onSaveInstanceState();
                            savedLayoutStates[getAdapterPosition()] = state;
                        }
                    }
                }
            });
        }

        public void bindCollection(Collection collection) {
            CollectionChannelSubAdapter adapter = ((CollectionChannelSubAdapter) recyclerView.getAdapter());
            adapter.collection = collection;
            adapter.notifyDataSetChanged();
        }
        protected abstract void configureLayout();
        public abstract void bindItems(Collection collection, OpenFrom openFrom);
    }

    public class ArticleSectionViewHolder extends SectionViewHolder {
        ArticleSectionViewHolder(View view) {
            super(view);
        }

        @Override
        protected final void configureLayout() {
            int height = (int) itemView.getContext().getResources().getDimension(R.dimen.channelListArticleHeight);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
            recyclerView.setLayoutParams(lp);
        }

        @Override
        public final void bindItems(Collection collection, OpenFrom openFrom) {
            OpenFrom fromWithChannel = new OpenFrom(openFrom).withTopStories();
            // Fixed section name, with the part after it cleared
            OpenFrom from = new OpenFrom(fromWithChannel);
            from.fields[4] = "AllTopStories";
            from.fields[5] = null;
            from = from.withId(collection.getId());
            final OpenFrom finalFrom = from; // the lambda below can only capture an effectively final variable.
            // The listener is replaced on each bind, so a recycled holder opens the collection it
            // currently shows.
            topBar.setOnClickListener(v ->
                    CollectionOfArticlesActivity.start((BaseActivity) itemView.getContext(), collection, finalFrom, false, null));
        }
    }

    class CollectionSectionViewHolder extends SectionViewHolder {
        CollectionSectionViewHolder(View view) {
            super(view);
        }

        @Override
        protected final void configureLayout() {
            int height = (int) itemView.getContext().getResources().getDimension(R.dimen.channelListCollectionHeight);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
            recyclerView.setLayoutParams(lp);
        }

        @Override
        public final void bindItems(Collection collection, OpenFrom openFrom) {
            // Chains channel, sub-header and id onto a new OpenFrom built from the adapter's one;
            // the result is captured by the click listener below.
            OpenFrom fromWithChannel = new OpenFrom(openFrom).withCollections();
            OpenFrom fromWithSubheader = fromWithChannel.withAllCollections();
            OpenFrom from = fromWithSubheader.withId(collection.getId());
            final OpenFrom finalFrom = from;
            topBar.setOnClickListener(v ->
                    CollectionOfCollectionsActivity.start((BaseActivity) itemView.getContext(), collection, finalFrom));

        }
    }

    /**
     * For collections with no items: zero height, no inner RecyclerView and no-op binding.
     */
    private class EmptySectionViewHolder extends SectionViewHolder {

        EmptySectionViewHolder(View rootView) {
            super(rootView);
            // Runs after the super constructor and replaces the row's layout params with zero
            // height, so the row takes no space.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
            rootView.setLayoutParams(lp);
        }

        @Override
        protected final void configureLayout() {
        }

        /**
         * Skipping setup leaves recyclerView null, which is why bindCollection below is overridden
         * as well.
         */
        @Override
        protected final void setUpRecyclerView(BaseActivity activity){}

        @Override
        public final void bindCollection(Collection collection) {
        }

        @Override
        public final void bindItems(Collection collection, OpenFrom openFrom) {
        }
    }
}
