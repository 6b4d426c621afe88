/*
 * Feeds a RecyclerView library grid from a database cursor and adds two kinds of extra rows: an
 * optional banner row at position 0 and a single placeholder row when there are no issues.
 * loadIssues turns the cursor into Issue objects. The view-type methods decide which row each
 * position shows, and toIssuePosition maps a position back to a list index by skipping the banner.
 * A long press starts a contextual action mode that collects ids in selectedIds; its delete action
 * turns those ids into container ids and opens RemoveContainersDialog. Subclasses supply the item
 * holder, the title-versus-issue mode and the extra per-item binding.
 */
package com.syvalio.discovery.view;

import android.app.Activity;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.BaseColumns;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.syvalio.discovery.BaseActivity;
import com.syvalio.discovery.Library;
import com.syvalio.discovery.NimApplication;
import com.syvalio.discovery.NimEnv;
import com.syvalio.discovery.OpeningManager;
import com.syvalio.discovery.R;
import com.syvalio.discovery.activity.SubscribeUpsell;
import com.syvalio.discovery.activity.firstTimePicker.FirstTimePickerActivity;
import com.syvalio.discovery.api.request.EntitlementsWebserviceRequest;
import com.syvalio.discovery.db.EntitlementDatabase;
import com.syvalio.discovery.db.tables.CategoryTable;
import com.syvalio.discovery.dialog.CellularDataDialog;
import com.syvalio.discovery.dialog.RemoveContainersDialog;
import com.syvalio.discovery.dialog.UpsellDialog;
import com.syvalio.discovery.event.Events;
import com.syvalio.discovery.metrics.OpenFrom;
import com.syvalio.discovery.metrics.UserAction;
import com.syvalio.discovery.metrics.UserAnalytics;
import com.syvalio.discovery.model.ContentStatus;
import com.syvalio.discovery.model.Issue;
import com.syvalio.discovery.model.Title;
import com.syvalio.discovery.provider.IssueContract;
import com.syvalio.discovery.service.image.Thumbnail;
import com.syvalio.discovery.service.issue.IssuePreparationService;
import com.syvalio.discovery.utils.FavoriteUtil;
import com.syvalio.discovery.utils.NetworkStateMonitor;
import com.syvalio.discovery.utils.PurchaseType;
import com.syvalio.discovery.utils.SerializablePair;
import com.syvalio.discovery.utils.UnlimitedStatus;
import com.syvalio.discovery.view.library.IssueFilterType;
import com.syvalio.discovery.view.library.IssueSortType;
import com.syvalio.discovery.view.library.LibraryItemView;
import com.syvalio.discovery.view.library.OnIssueClickListener;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import timber.log.Timber;

/**
 * Every list position is either a banner (view type -6 or -5), the empty placeholder (-1) or an
 * issue row (-2); all code that reads issues must pass positions through toIssuePosition first.
 */
public abstract class LibraryAdapterBase extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    protected final BaseActivity activity;
    /**
     * Not final because setFilterType can replace it, so every decision that reads it (title mode,
     * banners, long-press) reflects the current value, not the one given at construction.
     */
    protected IssueFilterType filterType;
    /**
     * Two values are special here: -1L turns on the à-la-carte upsell and turns off the subscribe
     * banner, and -2L is sent as "ALL_TITLES" and opens favourites as coming from all titles.
     */
    protected final long titleId;

    /**
     * Created in the constructor to hold the subscription of the category-name query.
     */
    public CompositeDisposable disposables;
    public String categoryName;

    public OnIssueClickListener issueClickListener = null;
    /**
     * Null or empty both give a single placeholder row; otherwise there is one row per element.
     */
    public List<Issue> issues;
    public ActionMode actionMode = null;
    /**
     * Holds title ids as decimal strings in title-based mode and issue ids otherwise, so the same
     * checkId rule is used in binding, clicks and long-press.
     */
    public HashSet<String> selectedIds = new HashSet<>();

    /**
     * Drives the contextual action bar that is started by a long press and kept up to date by
     * updateActionMode.
     */
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate a menu resource providing context menu items
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.menu_base_library_item, menu);
            // Stores the mode in actionMode here, because startActionMode's return value is not
            // kept; updateActionMode and the holders test this field to know whether selection is
            // active.
            mode.setTitle("    " + String.format(activity.getString(R.string.number_of_items_selected), selectedIds.size()));
            actionMode = mode;
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            mode.setTitle("    " + String.format(activity.getString(R.string.number_of_items_selected), selectedIds.size()));
            return true;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            // A delete tap with nothing selected just closes the bar.
            if (selectedIds.isEmpty()) {
                mode.finish();
                return true;
            }
            switch (item.getItemId()) {
                case R.id.delete:
                    HashSet<SerializablePair<String, Integer>> sourceIds = new HashSet<>();

                    // In title mode the selection holds title ids, so each one is expanded into
                    // the _ID of every issue row the content provider returns for that title.
                    if (isTitleBased()) {
                        // fill in with all issues for each selected title
                        for (String titleID : selectedIds) {
                            // Reverses the Long.toString used when the id was added to
                            // selectedIds.
                            long titleID2 = Long.parseLong(titleID);
                            List<SerializablePair<String, Integer>> issues = new ArrayList<>();
                            Cursor cursor = activity.getContentResolver().query(IssueContract.issuesForTitle(titleID2), new String[]{BaseColumns._ID}, null, null, null);
                            // A null or empty cursor adds nothing for that title.
                            if (cursor != null && cursor.moveToFirst()) {
                                do {
                                    issues.add(SerializablePair.create(cursor.getString(cursor.getColumnIndex(BaseColumns._ID)), 0));
                                } while (cursor.moveToNext());
                            }
                            if (cursor != null) {
                                cursor.close();
                            }
                            // The HashSet drops pairs that occur twice.
                            sourceIds.addAll(issues);
                        }
                    } else {
                        for (String sourceId : selectedIds) {
                            sourceIds.add(SerializablePair.create(sourceId, 0));
                        }
                    }
                    // Finishing the mode runs onDestroyActionMode, which clears selectedIds, so
                    // sourceIds has to be fully built before this line.
                    mode.finish(); // Action picked, so close the CAB
                    RemoveContainersDialog.newInstance(sourceIds, null, null).show(activity.getFragmentManager(), null);
                    return true;
                default:
                    return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Resets the selection, then rebinds every row so selected highlights go away and
            // action buttons get their listeners back.
            actionMode = null;
            selectedIds.clear();
            LibraryAdapterBase.this.notifyDataSetChanged();

            // Shows the network-state view again; onLongClick hides it when the mode starts.
            if (activity.findViewById(R.id.network_state) != null) {
                activity.findViewById(R.id.network_state).setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * The fragment must already be attached to a BaseActivity, since its activity is cast and
     * kept.
     */
    @SuppressWarnings("CheckResult")
    public LibraryAdapterBase(Fragment fragment, IssueFilterType filterType, long titleId, String categoryName) {
        super();
        activity = (BaseActivity) fragment.getActivity();
        this.filterType = filterType;
        this.titleId = titleId;
        this.categoryName = categoryName;
        // Looks up the category row whose _id equals titleId, so the categoryName passed in can be
        // replaced by the stored name.
        String sql = "SELECT " + CategoryTable.Columns.category_name.name() + " FROM category";
        sql += " WHERE " + CategoryTable.Columns._id.name() + "=?";
        final String[] selectionArguments = new String[]{Long.toString(titleId)};

        // Runs the query on the AsyncTask thread pool and delivers on the main thread. The query
        // is bound to the "category" table, so later changes can overwrite categoryName again;
        // errors are only logged.
        Disposable disposable = EntitlementDatabase.getInstance().briteDatabase
                .createQuery("category", sql, selectionArguments)
                .mapToOne(cursor -> cursor.getString(cursor.getColumnIndex(CategoryTable.Columns.category_name.name())))
                .subscribeOn(Schedulers.from(AsyncTask.THREAD_POOL_EXECUTOR))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<Object>() {
                    @Override
                    public void onNext(Object value) {
                        LibraryAdapterBase.this.categoryName = (String) value;
                    }

                    @Override
                    public void onError(Throwable e) {
                        Timber.d(e, "Error loading matters from DB");
                    }

                    @Override
                    public void onComplete() {
                    }
                });
        if (disposables == null)
            disposables = new CompositeDisposable();
        disposables.add(disposable);

        // Works with getItemId, which gives issue rows their numeric issue id and special rows
        // their view type.
        setHasStableIds(true);
        // Registers on the event bus so that @Subscribe methods in subclasses, such as a
        // favourite-change handler, receive events.
        Events.register(this);
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        RecyclerView.ViewHolder viewHolder;

        switch (viewType) {
            // Placeholder shown when there are no issues; onBindViewHolder sets its text from the
            // filter type.
            case -1:
                TextView view = (TextView)LayoutInflater.from(parent.getContext()).inflate(R.layout.library_list_empty_view, parent, false);
                viewHolder = new EmptyViewHolder(view);
                break;
            // À-la-carte upsell banner, which opens the subscription screen with a fixed plan
            // name.
            case -5: {
                View upsellView = LayoutInflater.from(activity).inflate(R.layout.library_item_subscribe_banner, parent, false);
                upsellView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SubscribeUpsell.launchWithPlan(activity, "SUBSCRIBER_MAGAZINES");
                    }
                });
                viewHolder = new UpsellViewHolder(upsellView);
                break;
            }
            // The layout depends on whether the user is signed in when the holder is created:
            // signed-in users get a single button, and signed-out users get sign-in and refresh
            // actions.
            case -6:
                if (NimApplication.isLoggedIn()) {
                    View upsellView = LayoutInflater.from(activity).inflate(R.layout.library_item_subscribe_banner_button_only, parent, false);
                    upsellView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The all-titles page (-2L) asks for the "ALL_TITLES" plan; any other
                            // page passes its own id, for example 42 becomes "42".
                            String titleId = (-2L == LibraryAdapterBase.this.titleId) ? "ALL_TITLES" : Long.toString(LibraryAdapterBase.this.titleId);
                            SubscribeUpsell.launchWithPlan(activity, titleId);
                        }
                    });
                    viewHolder = new UpsellViewHolder(upsellView);
                } else {
                    View upsellView = LayoutInflater.from(activity).inflate(R.layout.library_item_subscribe_banner_start_with_sign_in, parent, false);
                    upsellView.findViewById(R.id.allow_sign_in).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String titleId = Long.toString(LibraryAdapterBase.this.titleId);
                            if (-2L == LibraryAdapterBase.this.titleId) {
                                titleId = "ALL_TITLES";
                            }
                            // The label event is only tracked if the user is signed in by the time
                            // of the click.
                            if (NimApplication.isLoggedIn()) {
                                UserAnalytics.getInstance().trackLabelEvent(UserAction.START_PLAN_CLICK, titleId);
                            }
                            ((Library) activity).onSignInButtonClicked(null);
                        }
                    });
                    upsellView.findViewById(R.id.refresh_upsell).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Clears the stored last-update state of the entitlements request
                            // before opening the subscription screen.
                            new EntitlementsWebserviceRequest().clearLastUpdate();
                            SubscribeUpsell.launch(activity);
                        }
                    });
                    viewHolder = new UpsellViewHolder(upsellView);
                }
                break;
            default:
                viewHolder = createViewHolder();
        }
        return viewHolder;
    }

    protected abstract LibraryViewHolder createViewHolder();

    public abstract boolean isTitleBased();

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        if (viewHolder instanceof EmptyViewHolder) {
            TextView view = (TextView) ((EmptyViewHolder)viewHolder).itemView;
            filterType.bindLabel(view, IssueSortType.getSortFor(filterType), this);
        } else if (!(viewHolder instanceof UpsellViewHolder)) {
            LibraryViewHolder holder = (LibraryViewHolder)viewHolder;
            // With a banner present, position 1 reads issues.get(0).
            final Issue issue = issues.get(toIssuePosition(position));

            final Issue previousIssue = holder.issue;
            // Reloads the thumbnail unless the recycled holder already showed the same non-null
            // image base; for example, a previous base "a" and a new base "a" skip the Glide
            // request, while a null base on either side always reloads.
            final boolean loadNewImage = !(previousIssue != null && previousIssue.getImageResourceBase() != null && previousIssue.getImageResourceBase().equals(issue.getImageResourceBase()));

            holder.issue = issue;
            final LibraryItemView itemView = (LibraryItemView)holder.itemView;
            final Title title = issue.getTitle();
            String thumbnail = issue.getImageResourceBase();

            itemView.setStackedIssues(isTitleBased());

            if (loadNewImage) {
                // The thumbnail size suffix is appended to the image base to form the URL, and
                // NimEnv's headers are sent with the request.
                thumbnail += Thumbnail.getSize();
                final GlideUrl glideUrl = new GlideUrl(thumbnail, NimEnv.getHeaders());
                Glide.with(activity)
                        .load(glideUrl)
                        .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL))
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(itemView.getThumbnailView());
            }

            // The item's action button works only outside selection mode and outside
            // FirstTimePickerActivity; title rows toggle favourites, issue rows control downloads.
            if (actionMode == null && !(activity instanceof FirstTimePickerActivity)) {
                if (isTitleBased()) {
                    itemView.setActionOnClickListener(new FavoriteOnClickListener(issue.getTitleId(), title.getName(), title.getIsFavorite(), title.getSubscriptionType()));
                } else {
                    itemView.setActionOnClickListener(new ItemStateClickListener(activity, itemView, issue));
                }
            } else {
                itemView.setActionOnClickListener(null);
            }

            // Same id scheme as selectedIds, so the highlight matches what onClick toggles.
            String checkId = isTitleBased() ? Long.toString(issue.getTitleId()) : issue.getIssueId();
            itemView.setSelected(actionMode != null && selectedIds.contains(checkId));

            boolean hasFavorite = title.getIsFavorite();
            // Stacked title cells show the title name and single issues show the cover date, both
            // parsed as HTML.
            Spanned secondaryString = Html.fromHtml(itemView.stacked ? issue.getTitle().getName() : issue.getFormattedCoverDate());
            itemView.bind(issue, hasFavorite, secondaryString);

            // Runs last so subclasses can override anything the base bind set.
            bindItem(itemView, title, issue);
        }
    }

    protected abstract void bindItem(LibraryItemView itemView, Title title, Issue issue);

    /**
     * The caller keeps the cursor; it is read from the first row to the last and not closed here.
     */
    public final void loadIssues(Cursor cursor) {
        // Taken before issues is replaced, so the count can be compared to decide the kind of
        // notification.
        final int oldSize = getItemCount();
        if (cursor != null && cursor.moveToFirst()) {
            // Do not replace the issues list in place while in search mode.
            if (issues != null && filterType == IssueFilterType.SEARCH) {
                return;
            }

            // Replaces the list each time instead of changing it, so no earlier reference is
            // altered.
            issues = new ArrayList<Issue>(cursor.getCount());
            do {
                Issue issue = createIssue(cursor);
                issues.add(issue);
            } while (cursor.moveToNext());
            // A size change needs a full refresh; with the same size, only the changed range is
            // sent. For example, 10 rows plus a banner stay at 11, so 0..11 is sent.
            if (oldSize != getItemCount()) {
                notifyDataSetChanged();
            } else {
                notifyItemRangeChanged(0, getItemCount());
            }
        } else {
            // A null or empty cursor always clears the list, even in search mode, which leaves
            // only the placeholder and any banner.
            issues = null;
            notifyDataSetChanged();
        }
    }

    /**
     * Subclass hook that builds one Issue from the cursor's current row.
     */
    protected Issue createIssue(Cursor cursor) {
        return new Issue(cursor);
    }

    @Override
    public final long getItemId(int position) {
        int viewType = getItemViewType(position);
        // Issue ids must parse as longs here; special rows use their view type (-1, -5 or -6) as
        // their id.
        return viewType == -2 ? Long.valueOf(issues.get(toIssuePosition(position)).getIssueId()) : viewType;
    }

    @Override
    public final int getItemCount() {
        // An empty or null list still counts one row for the placeholder; the banner adds one
        // more, so 3 issues with a banner give 4 rows.
        int size = (issues == null || issues.isEmpty()) ? 1 :issues.size();
        return hasHeader() ? size + 1 : size;
    }

    private boolean hasHeader() {
        return shouldShowUpsell() || shouldShowSubscribeBanner();
    }

    /**
     * Shown only for à-la-carte purchases on the -1L page, and not under the DOWNLOADED filter.
     */
    protected boolean shouldShowUpsell() {
        return PurchaseType.getCurrent() == PurchaseType.A_LA_CARTE &&
                -1L == titleId &&
                filterType != IssueFilterType.DOWNLOADED;
    }

    @Override
    public final int getItemViewType(int position) {
        // The subscribe banner needs titleId != -1L and the upsell needs titleId == -1L, so at
        // most one of them can claim position 0.
        if ((position == 0) && shouldShowSubscribeBanner()) {
            return -6;
        } else if ((position == 0) && shouldShowUpsell()) {
            return -5;
        } else {
            return (issues == null || issues.isEmpty()) ? -1 : -2;
        }
    }

    private boolean shouldShowSubscribeBanner() {
        // Requires titleId other than -1L, no search filter, and neither an unlimited purchase nor
        // an active unlimited subscription.
        boolean isCategoryOrAllTitles = (-1L != titleId);
        boolean isNotSearch = (IssueFilterType.SEARCH != filterType);
        boolean isNotSubscribed = (!PurchaseType.getCurrent().isUnlimited() && !UnlimitedStatus.getCurrent().isActiveSubscription());
        return isCategoryOrAllTitles && isNotSearch && isNotSubscribed;
    }

    @Override
    public final void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        if (holder instanceof LibraryViewHolder) {
            ((LibraryViewHolder)holder).clearView();
        }
    }

    public final boolean isSpecialViewType(int position) {
        // Lets layout code, for example a span lookup, treat banner and placeholder rows apart
        // from issue rows.
        int viewType = getItemViewType(position);
        return viewType == -1 || viewType == -6 || viewType == -5;
    }

    public final int toIssuePosition(int position) {
        // Turns an adapter position into an index in issues; for example, position 3 becomes index
        // 2 when a banner is shown.
        return hasHeader() ? position - 1 : position;
    }

    @Override
    public final void onViewRecycled(RecyclerView.ViewHolder holder) {
        if (holder instanceof LibraryViewHolder) {
            ((LibraryViewHolder)holder).clearView();
        }
    }

    public static int getColumnSpan(int viewType) {
        // Delegates to LibraryItemView for the given view type.
        return LibraryItemView.identity(viewType);
    }

    /**
     * Called after each selection change: an empty selection ends the mode, and otherwise the mode
     * is started or its count title is refreshed.
     */
    public final void updateActionMode() {
        if (selectedIds.isEmpty()) {
            actionMode.finish();
        } else {
            if (actionMode == null) {
                activity.startActionMode(actionModeCallback);
            } else {
                actionMode.setTitle("    " + String.format(activity.getString(R.string.number_of_items_selected), selectedIds.size()));
            }
        }
    }

    public final void setFilterType(IssueFilterType filterType) {
        // Only stores the value; rows change when the adapter next binds or rebuilds its holders.
        this.filterType = filterType;
    }

    public final Activity getActivity() {
        return activity;
    }

    public final long getTitleId() {
        return titleId;
    }

    private static class UpsellViewHolder extends RecyclerView.ViewHolder {
        UpsellViewHolder(View upsellView) {
            super(upsellView);
        }
    }

    private static class EmptyViewHolder extends RecyclerView.ViewHolder {
        EmptyViewHolder(TextView emptyView) {
            super(emptyView);
        }
    }

    /**
     * The holder for issue rows. Its issue is set during binding, and its click handling depends
     * on whether selection mode is active.
     */
    public class LibraryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        Issue issue;

        public LibraryViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);

            // The filter is read when the holder is created, so search rows never start selection
            // mode.
            if (filterType != IssueFilterType.SEARCH)
                itemView.setOnLongClickListener(this);
        }

        final void clearView() {
            ((LibraryItemView) itemView).disposeSubscription();
            ((LibraryItemView) itemView).unregisterEvents();
        }

        @Override
        public void onClick(View view) {
            // if there is an active action mode
            // then issue clicks toggle adding
            // to the selected items
            if (actionMode != null) {
                // Toggles this row's id, then refreshes the bar and rebinds all rows so highlights
                // match.
                String checkId = isTitleBased() ? Long.toString(issue.getTitleId()) : issue.getIssueId();
                if (selectedIds.contains(checkId)) {
                    selectedIds.remove(checkId);
                } else {
                    selectedIds.add(checkId);
                }
                updateActionMode();
                LibraryAdapterBase.this.notifyDataSetChanged();
            } else if (LibraryAdapterBase.this.issueClickListener != null) {
                // Issue rows first give UpsellDialog a chance to take the click; title rows skip
                // this check.
                boolean stillDisplayingUpsell = !isTitleBased() && UpsellDialog.showUpsellForContainer(activity, issue);

                // An adapter position of -1 means the holder is no longer bound, so the stale
                // click is dropped.
                if ((isTitleBased() || !stillDisplayingUpsell) && getAdapterPosition() >= 0) {
                    LibraryAdapterBase.this.issueClickListener.onIssueClick(view, issue);
                }
            }
        }

        @Override
        public boolean onLongClick(View view) {
            // Selects this row before starting the mode so onCreateActionMode already counts one
            // item, and hides the network-state view while the bar is open; while a mode is
            // running, the long press is not consumed.
            if (actionMode == null) {
                String checkId = isTitleBased() ? Long.toString(issue.getTitleId()) : issue.getIssueId();
                selectedIds.add(checkId);
                LibraryAdapterBase.this.notifyDataSetChanged();

                if (activity.findViewById(R.id.network_state) != null) {
                    activity.findViewById(R.id.network_state).setVisibility(View.GONE);
                }
                activity.startActionMode(actionModeCallback);
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * The action-button handler for issue rows: it deletes, pauses or starts a download depending
     * on the issue's state and the network.
     */
    private static class ItemStateClickListener implements View.OnClickListener {
        private final LibraryItemView itemView;
        private final FragmentActivity activity;
        private final Issue issue;

        ItemStateClickListener(FragmentActivity activity, LibraryItemView itemView, Issue issue) {
            this.itemView = itemView;
            this.activity = activity;
            this.issue = issue;
        }

        @Override
        public void onClick(View view) {
            // An activated item view ignores the tap.
            if (itemView.isActivated())
                return;

            if (UpsellDialog.showUpsellForContainer(activity, issue))
                return;

            // While offline, only deleting a completed download is allowed; any other tap just
            // shows a message.
            if (!NetworkStateMonitor.isNetworkConnected()) {
                if (issue.getContentStatus().getState() == ContentStatus.State.COMPLETE) {
                    deleteIssue();
                } else {
                    BaseActivity.showMessage(activity, R.string.downloads_require_network);
                }
            } else if (issue.getContentStatus().getState() == ContentStatus.State.COMPLETE) {
                deleteIssue();
            } else if (issue.getDownloadCommand() != null) {
                UserAnalytics.getInstance().trackIssueEvent(UserAction.ISSUE_EXPLICIT_DOWNLOAD_PAUSE, issue.getIssueId(), issue.getTitleId());
                IssuePreparationService.cancelIssue(activity, issue.getContainerId());
                OpeningManager.cancel(issue.getContainerId());
            } else {
                // The cellular-data dialog may be shown before the cloud download is queued.
                CellularDataDialog.showIfNeeded(activity.getSupportFragmentManager(), issue.getContainerId(), false, true, false);
                IssuePreparationService.queueCloudDownload(issue, false);
                UserAnalytics.getInstance().trackIssueEvent(UserAction.ISSUE_EXPLICIT_DOWNLOAD, issue.getIssueId(), issue.getTitleId());
            }
        }

        private void deleteIssue() {
            // No dialog is shown while the activity is being recreated for a configuration change.
            if (!activity.isChangingConfigurations()) {
                UserAnalytics.getInstance().trackIssueEvent(UserAction.ISSUE_EXPLICIT_DOWNLOAD_DELETE, issue.getIssueId(), issue.getTitleId());
                RemoveContainersDialog.newInstanceForSource(issue.getIssueId()).show(activity.getFragmentManager(), null);
            }
        }
    }

    /**
     * The favourite toggle for title rows; it records which page the change came from.
     */
    private class FavoriteOnClickListener implements View.OnClickListener {
        private final long titleId;
        private final String titleName;
        private final Title.SubscriptionType subscriptionType;
        private boolean isFavorite;

        FavoriteOnClickListener(long titleId, String titleName, boolean isFavorite, Title.SubscriptionType subscriptionType) {
            this.titleId = titleId;
            this.titleName = titleName;
            this.isFavorite = isFavorite;
            this.subscriptionType = subscriptionType;
        }

        @Override
        public void onClick(View view) {
            OpenFrom openFrom;
            // On category or all-titles pages outside search, the source is taken from this
            // adapter's titleId (-2L means all titles); otherwise the filter type supplies it.
            if (filterType != IssueFilterType.SEARCH && LibraryAdapterBase.this.titleId != -1L) {
                openFrom = -2L == LibraryAdapterBase.this.titleId ? OpenFrom.fromAllTitles() : OpenFrom.fromCategory(LibraryAdapterBase.this.titleId);
            } else {
                openFrom = filterType.getOpenFrom();
            }

            // Passes the favourite state captured at bind time and whether search is active.
            FavoriteUtil.setFavorite(activity, this.titleId, this.titleName, openFrom, isFavorite, this.subscriptionType, filterType == IssueFilterType.SEARCH);
        }
    }


}
