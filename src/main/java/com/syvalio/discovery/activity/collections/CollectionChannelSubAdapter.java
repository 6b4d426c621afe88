/*
 * Turns the items of one Collection into RecyclerView rows: nested collections become inflated
 * cards and all other item types become CollectionCell article views. getItemViewType returns the
 * item type's ordinal and onCreateViewHolder maps it back, so the two must agree on enum order.
 * The collection field must be set before rows bind; while it is null the adapter reports no
 * items. Clicking an article opens it through OpeningManager. Clicking a card starts
 * CollectionOfArticlesActivity, or a subscribe upsell when nobody is logged in. The first and last
 * rows swallow the D-pad key that would move focus off the row.
 */
package com.syvalio.discovery.activity.collections;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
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
import com.syvalio.discovery.OpeningManager;
import com.syvalio.discovery.Property;
import com.syvalio.discovery.R;
import com.syvalio.discovery.activity.SubscribeUpsell;
import com.syvalio.discovery.activity.reader.open.CollectionArticleOpeningDefinition;
import com.syvalio.discovery.event.CellularDataOverrideEvent;
import com.syvalio.discovery.event.ContainerDownloadErrorEvent;
import com.syvalio.discovery.event.OpenCompleteEvent;
import com.syvalio.discovery.event.UpsellDismissEvent;
import com.syvalio.discovery.metrics.OpenFrom;
import com.syvalio.discovery.model.Collection;
import com.syvalio.discovery.model.CollectionArticle;
import com.syvalio.discovery.model.CollectionItem;
import com.syvalio.discovery.model.CollectionItemType;
import com.syvalio.discovery.model.CollectionPage;
import com.syvalio.discovery.model.CollectionProxy;
import com.syvalio.discovery.model.StandaloneArticle;
import com.syvalio.discovery.view.library.ArticleCellMenuClickListener;
import com.syvalio.discovery.view.library.CollectionCell;
import com.squareup.otto.Subscribe;

import timber.log.Timber;

/**
 * Adapter for the items of one collection: articles and nested collections.
 */
public class CollectionChannelSubAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
  /**
   * Read by every adapter callback; null means an empty list.
   */
  Collection collection;
  BaseActivity activity;
  /**
   * Starts as a new instance built from the caller's value, then is replaced with the topic-marked
   * results of withTopStories or withCollections during binding and clicks.
   */
  OpenFrom openFrom;
  /**
   * Hidden-product string read once at construction; it defaults to "" when the preference is
   * absent. Later changes are not seen until a new adapter is made.
   */
  private String excludedTkcs;

  CollectionChannelSubAdapter(BaseActivity activity, OpenFrom openFrom) {
    this.activity = activity;
    this.openFrom = new OpenFrom(openFrom);
    SharedPreferences sharedPrefs = Property.getPreferences(NimApplication.getInstance());
    Context context = NimApplication.getInstance();
    excludedTkcs = sharedPrefs.getString(context.getString(R.string.pref_hidden_product), "");
  }

  @Override
  public final RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
    View retval;
    // Inverse of getItemViewType: an ordinal of 0 selects the first enum constant, so reordering
    // CollectionItemType changes which layout each type gets.
    CollectionItemType type = CollectionItemType.values()[viewType];
    switch (type) {
      case COLLECTION:
        retval = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_collection_card, parent,
            false);
        int height = activity.getResources().getDimensionPixelSize(R.dimen.channel_collection_cell_height);
        int width = activity.getResources().getDimensionPixelSize(
            R.dimen.channel_collection_cell_width);
        int leftMargin = activity.getResources().getDimensionPixelSize(
            R.dimen.channel_collection_cell_margin_left);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
        lp.setMargins(leftMargin, 0, 0, 0);
        retval.setLayoutParams(lp);
        // Cards must be focusable so D-pad navigation and the key listeners set in
        // onBindViewHolder can act on them.
        retval.setFocusable(true);
        return new CollectionViewHolder(retval);
      default:
        // Every type other than COLLECTION, pages included, gets an article cell.
        CollectionCell collectionCell = new CollectionCell(parent.getContext());
        width = activity.getResources().getDimensionPixelSize(
            R.dimen.channel_article_cell_width);
        height = activity.getResources().getDimensionPixelSize(
            R.dimen.channel_article_cell_height);
        leftMargin = activity.getResources().getDimensionPixelSize(
            R.dimen.cell_item_margin);
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(width, height);
        flp.setMargins(leftMargin, 0, 0, 0);
        collectionCell.setLayoutParams(flp);
        return new ArticleViewHolder(collectionCell);
    }
  }

  @Override
  public final void onBindViewHolder(RecyclerView.ViewHolder rawHolder, int position) {
    CollectionItem item = collection.items.get(position);
    // A page is only logged; the holder keeps whatever it showed before, though its key listener
    // is still reset below.
    if (item instanceof CollectionPage) {
      // this shouldn't happen!
      Timber.e(new Exception("unimplemented stray page binding"));
    } else if (item instanceof CollectionArticle) {
      final ArticleViewHolder holder = (ArticleViewHolder) rawHolder;
      final CollectionArticle article = (CollectionArticle) item;
      // Marks the shared openFrom with this collection's id before the click listener captures it
      // through the field.
      openFrom = openFrom.withTopStories().withExtra(collection.getId() );
      String publisher = article.getContainer() != null
          ? article.getContainer().getTitle().getName() : null;
      String readTime = null;
      int seconds = article.readTime;
      // A zero read time leaves readTime null; 90 seconds picks the plural form for 90 and formats
      // 90 into it.
      if (seconds != 0) {
        readTime = activity.getResources().getQuantityString(R.plurals.Issue_ReadTime, seconds, seconds);
      }
      // The cell is flagged as opening and read before the open starts, so the progress view can
      // show at once.
      View.OnClickListener listener = v -> {
        ((CollectionCell) holder.itemView).setOpening(true);
        ((CollectionCell) holder.itemView).setRead(true);
        CollectionArticleOpeningDefinition definition = new CollectionArticleOpeningDefinition(openFrom,
            activity.getIntent(), collection, article);
        OpeningManager.open(activity, definition);
      };
      // Only articles whose container and tkc are both present get bound; otherwise the recycled
      // cell keeps its old content.
      if (article.getContainer() != null && article.getContainer().getTkc() != null) {
        ArticleCellMenuClickListener onMenuClickListener = null;
        int menuId = 0;
        // The tkc is matched as a substring of the stored string. With no hidden products ("")
        // every article gets the menu; otherwise menuId stays 0 and the listener stays null.
        if (TextUtils.isEmpty(excludedTkcs) || !excludedTkcs.contains(article.getContainer()
            .getTkc())) {
          // The container must be a StandaloneArticle here, or the cast throws.
          onMenuClickListener = new ArticleCellMenuClickListener(activity,
              (StandaloneArticle) article.getContainer(), openFrom);
          menuId = R.menu.menu_item_article;
        }
        ((CollectionCell) holder.itemView).bind(article.getThumbnailUrl(), article.name, publisher,
            readTime, article.isRead(), listener, menuId, onMenuClickListener,
            article.note, CollectionOfArticlesAdapter.getSubText(article),
            article.getContainer().getContainerId());
      } else {
        Timber.e("Article container is invalid:  %s",
            article.getContainer());
      }
    } else if (item instanceof CollectionProxy) {
      final CollectionViewHolder holder = (CollectionViewHolder) rawHolder;
      final CollectionProxy cart = (CollectionProxy) item;
      holder.itemView.setOnClickListener((v) -> {
        // Logged-out users see the upsell with the card's thumbnail and the collection is not
        // opened.
        if (!NimApplication.isLoggedIn()) {
          // show the subscribe upsell instead of opening the collection
          SubscribeUpsell.launchWithPlanAndThumbnail(activity, "stand back; i'm doin a " +
              "sales", cart.getThumbnailUrl());
          return;
        }
        openFrom = openFrom.withCollections().withExtra(cart.itemColId);
        ActivityOptions compat = null;
        // Shared-element transitions exist only from Lollipop on; below that the bundle stays null
        // and the activity starts without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
          compat = ActivityOptions.makeSceneTransitionAnimation(activity, v,
              activity.getResources().getString(R.string.collection_transition_name));
        }
        Bundle bundle = compat == null ? null : compat.toBundle();
        CollectionOfArticlesActivity.start(activity, cart, openFrom, bundle);
      });
      holder.title.setText(cart.getLocalizedName());
      // The count both chooses the plural form and fills the placeholder, e.g. 1 gives the
      // singular text for 1.
      String subtitle = activity.getResources().getQuantityString(R.plurals.collection_header_article_count,
          cart.collectionCount, cart.collectionCount);
      holder.subtitle.setText(subtitle);
      String url = cart.getThumbnailUrl();
      // A null or empty thumbnail clears the overlay, so a recycled holder drops its old image.
      if (!TextUtils.isEmpty(url)) {
        // The request carries the environment's headers. Caching DATA stores the fetched source
        // bytes on disk.
        GlideUrl glideUrl = new GlideUrl(url, NimEnv.getHeaders());
        Glide.with(activity).load(glideUrl).apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.DATA))
            .transition(DrawableTransitionOptions.withCrossFade())
            .into(new DrawableImageViewTarget(holder.overlay));
      } else {
        Glide.with(activity).clear(holder.overlay);
        holder.overlay.setImageDrawable(null);
      }
    }
    // Holders are recycled, so any edge listener from an earlier position is removed first.
    rawHolder.itemView.setOnKeyListener(null);
    // The last row consumes D-pad right and the first consumes D-pad left. With one item, position
    // 0 is also the last, so only right is consumed.
    if (position == getItemCount() - 1) {
      rawHolder.itemView.setOnKeyListener((v, keyCode, event) -> isDpadRight(keyCode));
    } else if (position == 0) {
      rawHolder.itemView.setOnKeyListener((v, keyCode, event) -> isDpadLeft(keyCode));
    }
  }

  /**
   * Returning true from the key listener consumes the event for both key down and key up.
   */
  static final boolean isDpadLeft(int keyCode) {
    return keyCode == KeyEvent.KEYCODE_DPAD_LEFT;
  }

  static final boolean isDpadRight(int keyCode) {
    return keyCode == KeyEvent.KEYCODE_DPAD_RIGHT;
  }

  @Override
  public final int getItemCount() {
    // Returns 0 while no collection is set, so RecyclerView binds nothing until one is assigned.
    return collection == null ? 0 : collection.items.size();
  }

  @Override
  public final int getItemViewType(int position) {
    // Not null-guarded; it is reached only when getItemCount is above zero.
    return collection.items.get(position).getType().ordinal();
  }

  /**
   * ButterKnife.bind fills these fields through the matching _ViewBinding class; all four views
   * must exist in the card layout.
   */
  static class CollectionViewHolder extends RecyclerView.ViewHolder {
    @BindView(com.appboy.ui.R.id.title)
    TextView title;
    @BindView(R.id.subtitle)
    TextView subtitle;
    @BindView(R.id.overlay)
    ImageView overlay;
    @BindView(R.id.selectable)
    View selectable;

    CollectionViewHolder(View v) {
      super(v);
      ButterKnife.bind(this, v);
    }
  }

  public static class ArticleViewHolder extends RecyclerView.ViewHolder {
    final View openingProgress;

    ArticleViewHolder(CollectionCell v) {
      super(v);
      openingProgress = v.getOpeningProgress();
      // Tagging the view with its holder lets code that has only the cell view reach this holder.
      v.setTag(R.id.adapter_view_holder, this);
    }

    @Subscribe
    public void onOpenError(ContainerDownloadErrorEvent event) {
      // The error, complete and dismiss handlers all just hide the progress view if it is not
      // already gone.
      if (openingProgress.getVisibility() != View.GONE) {
        openingProgress.setVisibility(View.GONE);
      }
    }

    @Subscribe
    public void onOpenComplete(OpenCompleteEvent event) {
      if (openingProgress.getVisibility() != View.GONE) {
        openingProgress.setVisibility(View.GONE);
      }
    }

    @Subscribe
    public void onUpsellDismiss(UpsellDismissEvent event) {
      if (openingProgress.getVisibility() != View.GONE) {
        openingProgress.setVisibility(View.GONE);
      }
    }

    @Subscribe
    public void onCellularDataOverride(CellularDataOverrideEvent event) {
      // Only a refusal of cellular data for this one open hides the progress; other permission
      // answers leave it visible.
      if (event.permission == CellularDataOverrideEvent.CellularPermission.NO_CELLULAR_THIS_TIME &&
          openingProgress.getVisibility() != View.GONE) {
        openingProgress.setVisibility(View.GONE);
      }
    }
  }
}
