/*
 * Backs a RecyclerView that shows one header row followed by one row for each item of the current
 * collection. Position 0 is always the header (view type 0); position n shows items.get(n - 1) in
 * a CollectionCell (view type 1). Binding the header fills in the name, description, story count
 * and empty message. Binding an article picks its click action and overflow menu from the
 * collection type and from a hidden-product string read from preferences once at construction. The
 * adapter's openFrom field is rewritten while rows bind, and the click handler and user-collection
 * menu read that field when they run.
 */
package com.syvalio.discovery.activity.collections;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.syvalio.discovery.BaseActivity;
import com.syvalio.discovery.OpeningManager;
import com.syvalio.discovery.Property;
import com.syvalio.discovery.R;
import com.syvalio.discovery.activity.library.IssuesActivity;
import com.syvalio.discovery.activity.reader.CollectionItemEditActivity;
import com.syvalio.discovery.activity.reader.addToCollection.AddToCollectionActivity;
import com.syvalio.discovery.activity.reader.open.CollectionArticleOpeningDefinition;
import com.syvalio.discovery.NimApplication;
import com.syvalio.discovery.service.LibraryService;
import com.syvalio.discovery.db.CollectionDao;
import com.syvalio.discovery.db.tables.CollectionItemTable;
import com.syvalio.discovery.dialog.UpsellDialog;
import com.syvalio.discovery.metrics.OpenFrom;
import com.syvalio.discovery.model.Collection;
import com.syvalio.discovery.model.CollectionArticle;
import com.syvalio.discovery.model.CollectionItem;
import com.syvalio.discovery.model.CollectionType;
import com.syvalio.discovery.model.StandaloneArticle;
import com.syvalio.discovery.model.Title;
import com.syvalio.discovery.utils.PurchaseType;
import com.syvalio.discovery.utils.UnlimitedStatus;
import com.syvalio.discovery.view.library.ArticleCellMenuClickListener;
import com.syvalio.discovery.view.library.CollectionCell;

public class CollectionOfArticlesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Every bind reads this field; while it is null, getItemCount reports zero rows.
     */
    Collection collection;
    /**
     * Replaced while article rows bind with variants that name this collection. The click and
     * user-collection menu listeners read the current value when they fire.
     */
    OpenFrom openFrom;
    CollectionOfArticlesFragment fragment;
    /**
     * Product keys whose rows get no overflow menu; an empty string when the preference is unset.
     */
    private String hiddenTkcs;

    CollectionOfArticlesAdapter(CollectionOfArticlesFragment fragment, OpenFrom openFrom) {
        this.fragment = fragment;
        this.openFrom = openFrom;
        Context context = fragment.getContext();
        // The string is read only here, so a later preference change reaches only adapters created
        // after it.
        hiddenTkcs = Property.getPreferences(context).getString(context.getString(R.string.pref_hidden_product), "");
        // Stable ids let RecyclerView match holders across data changes; getItemId supplies them.
        setHasStableIds(true);
    }

    @Override
    public final int getItemCount() {
        if (collection == null) {
            return 0;
        }

        // add 1 to account for the header
        return collection.items.size() + 1;
    }

    @Override
    public final long getItemId(int position) {
        if (position == 0) {
            return 0;
        }
        // Each item id is the hash of the item's itemId string, and position 3 maps to
        // items.get(2).
        return collection.items.get(position - 1).itemId.hashCode();
    }

    @Override
    public final int getItemViewType(int position) {
        // onCreateViewHolder branches on this value: 0 builds the header and anything else builds
        // an article cell.
        return position == 0 ? 0 : 1;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType != 0) {
            // Article rows are built in code at full width and at the fixed thumbnail-cell height.
            CollectionCell view = new CollectionCell(parent.getContext());
            int height = fragment.getResources()
                .getDimensionPixelSize(R.dimen.library__thumbnail_cell_height);
            view.setLayoutParams(
                new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
            view.setFocusable(true);
            return new ArticleViewHolder(view);
        }

        View view = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.collection_list_header_viewholder, parent, false);
        return new HeaderViewHolder(view);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof HeaderViewHolder) {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
            // For all-top-stories lists the header keeps its place but its height is set to one
            // pixel, and none of its text is bound.
            if (openFrom.isAllTopStories()) {
                ViewGroup.LayoutParams params = headerViewHolder.rootView.getLayoutParams();
                params.height = 1;
            }
            else if (collection != null) {
                // numArticles drives both the plural count string and whether the empty message
                // shows.
                int numArticles = collection.items == null ? 0 : collection.items.size();
                Resources res = fragment.getActivity().getResources();
                // The count selects the plural form and is also its argument, e.g. 1 picks the
                // singular form and formats 1.
                String articlesString = res
                        .getQuantityString(R.plurals.collection_header_article_count, numArticles,
                                numArticles);
                if (collection.name != null) {
                    String name = Collection.getLocalizedName(collection.name);
                    headerViewHolder.title.setText(name);
                }

                String description = Collection.getLocalizedName(collection.description);
                // Visibility is set in both branches because holders are reused and may still
                // carry a previous state.
                if (description == null || description.isEmpty()) {
                    headerViewHolder.subtitle.setVisibility(View.GONE);
                }
                else {
                    headerViewHolder.subtitle.setVisibility(View.VISIBLE);
                    headerViewHolder.subtitle.setText(description);
                }
                headerViewHolder.storyCount.setText(articlesString);
                if (numArticles == 0) {
                    headerViewHolder.emptyMsg.setVisibility(View.VISIBLE);
                }
                else {
                    headerViewHolder.emptyMsg.setVisibility(View.GONE);
                }
            }
        }
        else {
            final ArticleViewHolder articleHolder = (ArticleViewHolder) holder;
            // Positions are offset by the header, so position 1 binds items.get(0).
            final CollectionItem item = collection.items.get(position - 1);
            View.OnClickListener onClickListener = null;
            String detail = null;
            String readTime = null;
            // Only CollectionArticle items get a click action, detail text and read time; any
            // other item binds with null for all three.
            if (item instanceof CollectionArticle) {
                // A user collection always replaces openFrom with a user-collections source naming
                // this collection. Otherwise this collection is added only when field 4 is null,
                // or recorded as the source when field 4 equals AllCollections; any other value
                // leaves openFrom unchanged.
                if (collection.type == CollectionType.USER) {
                    openFrom = OpenFrom.fromUserCollections().withCollections()
                        .withCollection(collection.getId());
                }
                else if (openFrom.fields[4] == null) {
                    openFrom = openFrom.withCollection(collection.getId());
                }
                else if ("AllCollections".equals(openFrom.fields[4])) {
                    // Record the collection as source and source ID in a copy of the OpenFrom.
                    OpenFrom withSource = new OpenFrom(openFrom);
                    withSource.fields[6] = "Collection";
                    withSource.fields[7] = collection.getId();
                    openFrom = withSource;
                }
                CollectionArticle collectionArticle = (CollectionArticle) item;
                detail = item.getContainer().getTitle().getName();
                // A read time of 0 gives null, so no read time is shown; 5 gives the plural form
                // formatted with 5.
                readTime = collectionArticle.readTime == 0 ? null :
                        fragment.getResources()
                                .getQuantityString(R.plurals.Issue_ReadTime, collectionArticle.readTime,
                                        collectionArticle.readTime);
                onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((CollectionCell) articleHolder.itemView).setOpening(true);
                        OpeningManager.open(fragment.getActivity(),
                                new CollectionArticleOpeningDefinition(
                                        openFrom, fragment.getActivity().getIntent(),
                                        collection,
                                        (CollectionArticle) item));
                    }
                };
            }
            PopupMenu.OnMenuItemClickListener onMenuItemClickListener = null;
            int menuResId = 0;
            // User-collection rows get the user menu handled by MenuItemClickListener; other rows
            // get the article menu unless their product is hidden.
            if (collection.type == CollectionType.USER) {
                onMenuItemClickListener = new MenuItemClickListener(collection, item);
                menuResId = R.menu.menu_item_user_collection_article;
            }
            else {
                // This is a substring test: the container's key only needs to appear somewhere in
                // the stored string.
                if (!TextUtils.isEmpty(hiddenTkcs) && hiddenTkcs
                    .contains(item.getContainer().getTkc())) {
                    // Hidden product - no menu.
                }
                else {
                    // For rows outside a user collection the cast requires the container to be a
                    // StandaloneArticle.
                    onMenuItemClickListener = new ArticleCellMenuClickListener(fragment.getActivity(),
                        (StandaloneArticle) item.getContainer(), openFrom);
                    menuResId = R.menu.menu_item_article;
                }
            }
            ((CollectionCell) articleHolder.itemView).bind(item.getThumbnailUrl(), item.name, detail, readTime,
                    item.isRead(), onClickListener, menuResId, onMenuItemClickListener, item.note, getSubText(item),
                    item.getContainer().getContainerId());
        }
    }

    /**
     * Returns "PREMIUM" when the title is premium-only, the user has basic unlimited (bought now,
     * or cancelled but still entitled) and the title is not a favorite; otherwise returns the
     * item's own subText. For example, a premium title with a basic purchase and no favorite gives
     * "PREMIUM", while the same title marked favorite gives item.subText.
     */
    static String getSubText(CollectionItem item) {
        PurchaseType purchaseType = PurchaseType.getCurrent();
        boolean isPremium = item.getContainer().getTitle().getSubscriptionType() == 
            Title.SubscriptionType.UNLIMITED_PREMIUM;

        boolean hasBasic = purchaseType == PurchaseType.UNLIMITED_BASIC ||
                UnlimitedStatus.getCurrent() == UnlimitedStatus.BASIC_CANCELLED_ENTITLED;
        boolean isFavorite = item.getContainer().getTitle().getIsFavorite();
        return isPremium && hasBasic && !isFavorite ?
                "PREMIUM" : item.subText;
    }

    /**
     * Holds the collection and item captured at bind time, but reads fragment and openFrom from
     * the adapter when a menu item is clicked.
     */
    private class MenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
        private final Collection collection;
        private final CollectionItem item;

        MenuItemClickListener(Collection collection, CollectionItem item) {
            this.collection = collection;
            this.item = item;
        }

        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            switch (menuItem.getItemId()) {
                case R.id.menu_item_link:
                    Title title = item.getContainer().getTitle();
                    // With no title, the click is still consumed but nothing opens.
                    if (title != null) {
                        IssuesActivity
                            .launch(fragment.getActivity(), title, openFrom);
                    }
                    return true;

                case R.id.menu_item_move:
                    // If an upsell dialog is shown, the method returns false and skips the move;
                    // edit and remove use the same gate.
                    if (UpsellDialog.showUpsellForContainer(fragment.getActivity(),
                            item.getContainer())) {
                        return false;
                    }
                    AddToCollectionActivity.startMove(fragment.getContext(), (CollectionArticle) item,
                        "OVERFLOW", openFrom);
                    return true;

                case R.id.menu_item_edit:
                    if (UpsellDialog.showUpsellForContainer(fragment.getActivity(),
                            item.getContainer())) {
                        return false;
                    }
                    CollectionItemEditActivity
                            .start(fragment.getContext(), (CollectionArticle) item, collection.version);
                    return true;

                case R.id.menu_item_remove:
                    if (UpsellDialog.showUpsellForContainer(fragment.getActivity(),
                            item.getContainer())) {
                        return false;
                    }
                    // Mark the item as being deleted, then offer an undo before the removal is final.
                    CollectionDao dao = CollectionDao.getInstance();
                    ContentValues values = new ContentValues(1);
                    values.put(CollectionItemTable.Columns.deletingCollectionItem.name(), Integer.valueOf(1));
                    // The row with this itemId in collection_item gets its deleting flag set to 1
                    // and is not deleted.
                    dao.database.update("collection_item", values,
                            CollectionItemTable.Columns.itemId.name() + " = ?", new String[]{item.itemId});
                    // After flagging, the collection is enqueued with LibraryService.
                    LibraryService.enqueueCollection(NimApplication.getInstance(), collection.getId());
                    CollectionOfArticlesFragment.PendingRemoval removal =
                            new CollectionOfArticlesFragment.PendingRemoval(collection, item);
                    // The fragment keeps the pending removal, and the undo action receives the
                    // same removal object.
                    fragment.pendingRemovals.add(removal);
                    Snackbar snackbar = BaseActivity.createSnackbar(fragment.getActivity(),
                            R.string.collection_item_removed);
                    snackbar.setAction(R.string.undo, new UndoRemovalClickListener(fragment, removal, item));
                    // A dismissal callback on the fragment gets the same collection and item.
                    snackbar.addCallback(fragment.new SnackbarDismissedCallback(collection, item));
                    BaseActivity.showSnackbar(snackbar);
                    return true;
            }
            // Menu ids not listed above are still reported as handled.
            return true;
        }
    }

    /**
     * ButterKnife.bind fills the annotated fields through the generated binding, and rootView is
     * kept so the header height can be changed.
     */
    static class HeaderViewHolder extends RecyclerView.ViewHolder {
        final View rootView;
        @BindView(R.id.subtitle)
        TextView subtitle;
        @BindView(R.id.title)
        TextView title;
        @BindView(R.id.story_count)
        TextView storyCount;
        @BindView(R.id.empty_msg)
        TextView emptyMsg;

        HeaderViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
            this.rootView = itemView;
        }
    }

    /**
     * A plain holder whose itemView is the CollectionCell, which binding casts back to reach the
     * cell.
     */
    public static class ArticleViewHolder extends RecyclerView.ViewHolder {
        ArticleViewHolder(CollectionCell itemView) {
            super(itemView);
        }
    }
}
