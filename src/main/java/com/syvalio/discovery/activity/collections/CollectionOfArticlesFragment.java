/*
 * Loads one collection from the local database and shows its items in a grid whose first position
 * spans the whole row. Loading starts in onResume and runs again on each matching sort change from
 * the event bus; each non-empty result replaces the adapter's collection and refreshes the grid on
 * the main thread. Item removals are held in pendingRemovals and sent to the server when the undo
 * snackbar closes without its action. Any still queued are sent again on pause, after which the
 * queue is cleared and the fragment's subscriptions disposed. The sort, edit and rename menu
 * appears only for user collections.
 */
package com.syvalio.discovery.activity.collections;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.syvalio.discovery.BaseActivity;
import com.syvalio.discovery.R;
import com.syvalio.discovery.activity.RxBaseFragment;
import com.syvalio.discovery.activity.library.EditTitleDialog;
import com.syvalio.discovery.api.CollectionApiManager;
import com.syvalio.discovery.db.CollectionDao;
import com.syvalio.discovery.db.tables.CollectionItemTable;
import com.syvalio.discovery.db.tables.TitleTable;
import com.syvalio.discovery.dialog.SortOptionsDialog;
import com.syvalio.discovery.event.ContainerDownloadErrorEvent;
import com.syvalio.discovery.event.Events;
import com.syvalio.discovery.event.NotifyLibraryOfChangeEvent;
import com.syvalio.discovery.event.SortChangeEvent;
import com.syvalio.discovery.metrics.OpenFrom;
import com.syvalio.discovery.model.Collection;
import com.syvalio.discovery.model.CollectionItem;
import com.syvalio.discovery.service.LibraryService;
import com.syvalio.discovery.utils.PurchaseType;
import com.syvalio.discovery.utils.UnlimitedStatus;
import com.syvalio.discovery.view.animation.CollectionItemAnimator;
import com.syvalio.discovery.view.library.IssueFilterType;
import com.syvalio.discovery.view.library.IssueSortType;
import com.syvalio.discovery.widget.autospangridlayout.AutoSpanGridLayoutManager;
import com.squareup.otto.Subscribe;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

import timber.log.Timber;

/**
 * Shows one collection's items in a grid. A removal waits in pendingRemovals until its request
 * ends or the fragment pauses, so an undo can still cancel it and a pause sends it again.
 */
public class CollectionOfArticlesFragment extends RxBaseFragment {

  /**
   * Argument keys written by newInstance and read back in onCreate, loadItems and the adapter
   * setup.
   */
  private static final String ARG_COLLECTION_ID = "collectionId";
  private static final String ARG_IS_USER_COLLECTION = "isUserCollection";
  private static final String ARG_OPEN_FROM = "openFrom";

  @BindView(R.id.recyclerView) RecyclerView recyclerView;
  @BindView(R.id.loadingProgressBar)
  ContentLoadingProgressBar loadingProgressBar;

  /**
   * Package-visible. SnackbarDismissedCallback matches entries by item id and collection id, and
   * its request observer and onPause remove them, all on the main thread.
   */
  final ArrayList<PendingRemoval> pendingRemovals = new ArrayList<>();
  private CollectionOfArticlesAdapter adapter = null;
  private String collectionId;
  /**
   * collectionName and collectionVersion stay null until the first non-empty load, and the rename
   * dialog gets whatever they hold at that moment.
   */
  private String collectionName;
  private String collectionVersion;

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The key must be present, but its value may be null; a null id skips the progress bar and the
    // service request in onCreateView.
    if (!getArguments().containsKey(ARG_COLLECTION_ID)) {
      throw new IllegalArgumentException("Need collectionId");
    }

    collectionId = getArguments().getString(ARG_COLLECTION_ID);
    // Only user collections get the sort, edit and rename menu.
    setHasOptionsMenu(getArguments().getBoolean(ARG_IS_USER_COLLECTION));
  }

  @SuppressLint("NewApi") @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);

    View view = inflater.inflate(R.layout.collection_of_articles_fragment, container, false);
    ButterKnife.bind(this, view);

    // This is the library column width in pixels, not a count, and it is passed unchanged to
    // AutoSpanGridLayoutManager.
    final int spanCount = getResources().getDimensionPixelSize(R.dimen.library_column_width);

    final GridLayoutManager layoutManager =
        new AutoSpanGridLayoutManager(getActivity(), spanCount);

    layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
      @Override public int getSpanSize(int position) {
        // Position 0 fills a whole row and every other item takes one column, so with four columns
        // position 0 takes four and the items after it sit four to a row.
        if (position == 0) return layoutManager.getSpanCount();
        return 1;
      }
    });

    recyclerView.setLayoutManager(layoutManager);
    recyclerView.setHasFixedSize(false);

    if (collectionId != null) {
      // bringToFront keeps the bar drawn above the grid; it is hidden again when a non-empty load
      // arrives or a load fails.
      loadingProgressBar.bringToFront();
      loadingProgressBar.show();
      LibraryService.enqueueCollection(getActivity(), collectionId);
    }

    return view;
  }

  @Override public void onDestroyView() {
    recyclerView = null;
    super.onDestroyView();
  }

  @Override public void onResume() {
    super.onResume();
    // Registering here and unregistering first thing in onPause means sort and download events
    // reach this instance only while it is resumed.
    Events.register(this);

    // initDisposables must run before loadItems, which adds its subscription to the container that
    // onPause later disposes.
    initDisposables();
    loadItems(IssueSortType.getSortFor(IssueFilterType.COLLECTION_ITEM_LIST));
  }

  @Override public void onPause() {
    Events.unregister(this);

    for (PendingRemoval pendingRemoval : pendingRemovals) {
      // Each send has its own observer that is not added to the fragment's disposables, so
      // disposeAll below does not cancel it; with no observeOn, errors are logged on the pool
      // thread.
      removeItemFromCollection(pendingRemoval.collection, pendingRemoval.item).subscribe(
          new DisposableObserver() {
        @Override public void onError(Throwable e) {
          Timber.e(e);
        }

        @Override public void onComplete() {
        }

        @Override public void onNext(Object o) {
        }
      });
    }

    // Every queued entry has just been sent, so none is carried into the next resume.
    pendingRemovals.clear();
    disposeAll();

    super.onPause();
  }

  @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    inflater.inflate(R.menu.collection_menu, menu);
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.action_sort:
        SortOptionsDialog.show(getActivity(), IssueFilterType.COLLECTION_ITEM_LIST);
        return true;

      case R.id.action_edit:
        FragmentActivity activity = getActivity();
        // The edit action requires the host activity to implement UserCollectionHostActivity; any
        // other host ends in an AssertionError.
        if (activity instanceof UserCollectionHostActivity) {
          ((UserCollectionHostActivity) activity).onEditCollection(collectionId);
          return true;
        } else {
          throw new AssertionError();
        }

      case R.id.action_rename:
        // Name and version come from the last load and are null before one arrives.
        EditTitleDialog
            .newInstance(collectionId, collectionName, collectionVersion)
            .show(getActivity().getSupportFragmentManager(), "editTitle");
        return true;

      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Subscribe public void onSortChange(SortChangeEvent event) {
    // Sort changes for other filter types are ignored.
    if (event.filterType == IssueFilterType.COLLECTION_ITEM_LIST) {
      loadItems(event.sortType);
    }
  }

  /**
   * Download errors redraw all rows of the current adapter without reloading; before the first
   * load there is nothing to redraw.
   */
  @Subscribe public void onContainerDownloadErrorEvent(ContainerDownloadErrorEvent event) {
    if (adapter != null) {
      adapter.notifyDataSetChanged();
    }
  }

  private void loadItems(IssueSortType sortType) {
    String sortOrder = null;
    Observable observable;
    // Collections that are not the user's own are sorted by their API order.
    if (getArguments() == null || getArguments().getBoolean(ARG_IS_USER_COLLECTION)) {
      // User collections, or a fragment without arguments, choose between the DAO's title order
      // and default order based on the saved sort type.
      String sortBy = sortType == IssueSortType.SORT_BY_TITLE ?
          CollectionDao.TITLE_ORDER : CollectionDao.DEFAULT_ORDER;
      observable = CollectionDao.getInstance().loadCollection(collectionId, sortBy);
    } else {
      // Other collections get an order string built from column names. A basic unlimited purchase,
      // or a cancelled basic plan that is still entitled, gives "title.subscription_type,
      // collection_item.apiOrder", which groups by subscription type before API order. Everyone
      // else gets "collection_item.apiOrder" alone.
      if (PurchaseType.getCurrent() == PurchaseType.UNLIMITED_BASIC
          || UnlimitedStatus.getCurrent() == UnlimitedStatus.BASIC_CANCELLED_ENTITLED) {
        sortOrder = "title." + TitleTable.Columns.subscription_type.name() +
            ", collection_item." + CollectionItemTable.Columns.apiOrder.name();
      } else {
        sortOrder = "collection_item." + CollectionItemTable.Columns.apiOrder.name();
      }
      observable = CollectionDao.getInstance().loadCollection(collectionId, sortOrder);
    }

    // The DAO query runs on the AsyncTask pool and results come back on the main thread; onPause
    // disposes the subscription, so reloading on each resume does not stack observers.
    addDisposable((Disposable) observable
        .subscribeOn(Schedulers.from(AsyncTask.THREAD_POOL_EXECUTOR))
        .observeOn(AndroidSchedulers.mainThread())
        .subscribeWith(new DisposableObserver<List<Collection>>() {
      @Override public void onNext(List<Collection> collections) {
        // An empty result leaves the grid and the progress bar as they were.
        if (!collections.isEmpty()) {
          Collection collection = collections.get(0);
          // The adapter is made once, on the first non-empty result, and then reused; only the
          // first collection in the list is shown.
          if (adapter == null) {
            adapter = new CollectionOfArticlesAdapter(CollectionOfArticlesFragment.this,
                new OpenFrom(getArguments().getStringArray(ARG_OPEN_FROM)));
            recyclerView.setAdapter(adapter);
          }
          collectionName = collection.getLocalizedName();
          collectionVersion = collection.version;
          recyclerView.setItemAnimator(new CollectionItemAnimator(true, (GridLayoutManager) recyclerView.getLayoutManager()));
          // When the item count grew or stayed the same, rows 0 to newCount are marked changed.
          // When it shrank, for example from 10 items to 8, the whole data set is refreshed
          // instead.
          int previousCount = adapter.getItemCount();
          adapter.collection = collection;
          int newCount = adapter.getItemCount();
          if (previousCount <= newCount && !"kindle".equals("android")) {
            adapter.notifyItemRangeChanged(0, newCount);
          } else {
            adapter.notifyDataSetChanged();
          }

          loadingProgressBar.hide();
        }
      }

      @Override public void onError(Throwable e) {
        // On failure the bar hides, but the grid keeps whatever it showed before.
        Timber.e(e);
        loadingProgressBar.hide();
      }

      @Override public void onComplete() {

      }
    }));
  }

  public static CollectionOfArticlesFragment newInstance(String collectionId, boolean isUserCollection, OpenFrom openFrom) {
    final CollectionOfArticlesFragment collectionOfArticlesFragment =
        new CollectionOfArticlesFragment();
    Bundle args = new Bundle();
    args.putString(ARG_COLLECTION_ID, collectionId);
    args.putBoolean(ARG_IS_USER_COLLECTION, isUserCollection);
    // OpenFrom travels as a string array and is rebuilt when the adapter is created; openFrom must
    // not be null here.
    args.putStringArray(ARG_OPEN_FROM, openFrom.copyFields());
    collectionOfArticlesFragment.setArguments(args);

    return collectionOfArticlesFragment;
  }

  /**
   * Hosts of a user collection with the edit action must implement this.
   */
  public interface UserCollectionHostActivity {
    void onEditCollection(String collectionId);
  }

  /**
   * A removal the user has not confirmed yet, or whose request has not ended; it is sent on
   * snackbar dismissal or on pause.
   */
  static class PendingRemoval {
    public final Collection collection;
    public final CollectionItem item;

    PendingRemoval(Collection collection, CollectionItem item) {
      this.collection = collection;
      this.item = item;
    }
  }

  /**
   * The returned Observable sends nothing until it is subscribed; it subscribes on the AsyncTask
   * pool and leaves the callback thread to the caller.
   */
  private static Observable<Response<Void>> removeItemFromCollection(final Collection collection, CollectionItem item) {
    return CollectionApiManager
        .getInstance()
        .removeArticleFromCollection(collection, item)
        .subscribeOn(Schedulers.from(AsyncTask.THREAD_POOL_EXECUTOR));
  }

  /**
   * Attached to the undo snackbar of one removed item; it keeps that item and its collection so it
   * can find the matching queued entry.
   */
  class SnackbarDismissedCallback extends Snackbar.Callback {
    private final Collection collection;
    private final CollectionItem item;

    SnackbarDismissedCallback(Collection collection, CollectionItem item) {
      this.collection = collection;
      this.item = item;
    }

    @Override public void onDismissed(Snackbar snackbar, int event) {
      // Dismissal through the snackbar's action sends nothing; a timeout, swipe or any other
      // dismiss event starts the removal.
      if (event != DISMISS_EVENT_ACTION) {
        PendingRemoval toRemove = null;
        // Takes the first queued entry with the same item id and collection id; if onPause has
        // already cleared the queue, nothing is sent.
        for (PendingRemoval removal : pendingRemovals) {
          if (!removal.item.itemId.equals(item.itemId)
              || !removal.collection.getId().equals(collection.getId())) {
            continue;
          }
          toRemove = removal;
          break;
        }

        // The call joins the fragment's disposables, so a pause can cancel it; the entry stays
        // pending until the call ends, so that pause sends it again. On failure the user sees a
        // not-deleted message.
        if (toRemove != null) {
          final PendingRemoval sent = toRemove;
          disposables.add(
              removeItemFromCollection(collection, item)
                  .observeOn(AndroidSchedulers.mainThread())
                  .subscribeWith(new DisposableObserver() {
                @Override public void onError(Throwable e) {
                  pendingRemovals.remove(sent);
                  Timber.e(e);
                  BaseActivity.showText(getActivity(), getString(R.string.not_deleted, item.name));
                }

                @Override public void onComplete() {
                  pendingRemovals.remove(sent);
                }

                @Override public void onNext(Object o) {

                }
              }));
        }
      }

    }
  }

  /**
   * Any library change redraws every row from the adapter's current collection without querying
   * the database again.
   */
  @Subscribe
  public void onNotifyLibraryOfChangeEvent(NotifyLibraryOfChangeEvent event) {
    if (adapter != null) {
      adapter.notifyDataSetChanged();
    }
  }
}
