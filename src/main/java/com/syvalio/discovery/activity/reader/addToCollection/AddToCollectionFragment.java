/*
 * Shows one or more articles in a paged preview above a sliding panel that lists the user's
 * collections, with a note field and a trailing new-collection row. The fragment arguments read in
 * onCreate set the mode ("actionSave" or "actionMove") and the articles, and onCreateView wires
 * the pager and fills the list from the local collection store. A global-layout listener detects
 * the soft keyboard and switches the toolbar, panel and save item between editing and browsing
 * states, sharing the keyboardVisible flag with the home-button handling. Tapping a collection
 * finishes the activity and starts an AddStoryTask chain. That chain runs the remote add, records
 * analytics, removes the article from its source collection when moving, and then shows the
 * confirmation.
 */
package com.syvalio.discovery.activity.reader.addToCollection;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.syvalio.discovery.BaseActivity;
import com.syvalio.discovery.NimEnv;
import com.syvalio.discovery.R;
import com.syvalio.discovery.activity.RxBaseFragment;
import com.syvalio.discovery.activity.collections.CreateCollectionDialogFragment;
import com.syvalio.discovery.activity.reader.BlackListedErrorDialog;
import com.syvalio.discovery.api.CollectionApiManager;
import com.syvalio.discovery.api.request_body.AddArticleToCollection;
import com.syvalio.discovery.api.task.ConfigurationTask;
import com.syvalio.discovery.db.CollectionDao;
import com.syvalio.discovery.metrics.CollectionMetrics;
import com.syvalio.discovery.metrics.OpenFrom;
import com.syvalio.discovery.metrics.UserAction;
import com.syvalio.discovery.metrics.UserAnalytics;
import com.syvalio.discovery.model.Collection;
import com.syvalio.discovery.model.CollectionArticle;
import com.syvalio.discovery.model.CollectionItem;
import com.syvalio.discovery.service.LibraryService;
import com.syvalio.discovery.utils.NetworkStateMonitor;
import com.syvalio.discovery.utils.Optional;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.HttpException;

import timber.log.Timber;

public class AddToCollectionFragment extends RxBaseFragment
        implements CreateCollectionDialogFragment.CollectionCreatedListener {
    String locationInfo;
    String action;
    /**
     * The existing article being moved; when non-null the pager holds only this article and its
     * stored note pre-fills the editor.
     */
    CollectionArticle collectionItem;
    /**
     * Request bodies behind the pager pages; a tap on a collection takes the one at the pager's
     * current index.
     */
    List<AddArticleToCollection> articles;
    OpenFrom openFrom;
    /**
     * Assigned in onCreateOptionsMenu and null until the menu is built, so every use checks for
     * null first.
     */
    MenuItem saveMenuItem;
    /**
     * True only on phones in landscape, where the save item is kept hidden; tablets always count
     * as not landscape.
     */
    boolean isLandscape = true;
    /**
     * Last keyboard state seen by the layout listener, so the show and hide work runs once per
     * change; the home button also reads it to choose between dismissing the note and leaving.
     */
    boolean keyboardVisible = false;
    @BindView(R.id.pager_container)
    PagerContainer pagerContainer;
    @BindView(R.id.sliding_layout)
    SlidingUpPanelLayout slidingLayout;
    @BindView(R.id.collections)
    RecyclerView collectionsSpinner;
    @BindView(R.id.labelCollections)
    TextView collectionsLabel;
    @BindView(R.id.collections_layout)
    ViewGroup collectionsLayout;
    @BindView(R.id.main_layout)
    LinearLayout mainLayout;
    @BindView(R.id.noteEdit)
    EditText noteEdit;
    private View rootView;

    /**
     * Empties the note field; focus and keyboard are left as they are.
     */
    @OnClick(R.id.clearText)
    public void onClick() {
        noteEdit.setText("");
    }

    public static AddToCollectionFragment newInstance(Bundle args) {
        AddToCollectionFragment f = new AddToCollectionFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        isLandscape = NimEnv.isPhone()
                && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        locationInfo = getArguments().getString("locationInfo");
        openFrom = getArguments().getParcelable("openFrom");
        // With no action argument the fragment behaves as a save.
        action = getArguments().getString("action", "actionSave");
        collectionItem = getArguments().getParcelable("collectionItem");
        // A move wraps its single existing article into a one-element request list; otherwise the
        // list comes from the "article" argument unchanged.
        if (collectionItem != null) {
            articles = new ArrayList<>();
            articles.add(AddArticleToCollection.fromCollectionArticle(collectionItem));
        } else {
            articles = getArguments().getParcelableArrayList("article");
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_add_to_collection, null);

        ButterKnife.bind(this, rootView);

        AddToCollectionPagerAdapter pagerAdapter = new AddToCollectionPagerAdapter(getFragmentManager());
        // The pager gets its own copy of the list, in the same order, which is what lets a page
        // index select the matching request later.
        pagerAdapter.articles = new ArrayList<>(articles);
        pagerContainer.viewPager.setAdapter(pagerAdapter);
        // Keeps every page attached so none is rebuilt while swiping; with N articles all N pages
        // stay in memory.
        pagerContainer.viewPager.setOffscreenPageLimit(pagerAdapter.getCount());
        pagerContainer.viewPager.setPageMargin(20);
        pagerContainer.viewPager.setPageTransformer(false, new FadingPageTransformer(pagerContainer));
        pagerContainer.viewPager.setClipChildren(false);
        collectionsLabel.setText(action.equals("actionMove")
                ? R.string.move_story_collection
                : R.string.save_story_collection);

        // Asks the library service to refresh collections; the list below is filled from the local
        // store, not from this call's result.
        LibraryService.enqueueMyCollections(getActivity(), false);

        // The query runs on the AsyncTask pool and delivers on the main thread; each emission
        // replaces the adapter, and the subscription is tracked in disposables.
        disposables.add(
                CollectionDao.getInstance().getCollections(false)
                .subscribeOn(Schedulers.from(AsyncTask.THREAD_POOL_EXECUTOR))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<List<Collection>>() {
                    @Override
                    public void onNext(List<Collection> collections) {
                        final CollectionsAdapter adapter = new CollectionsAdapter();
                        adapter.collections = new ArrayList<>(collections);
                        // For a move the source collection is dropped from the choices, so the
                        // article can't be moved into its own collection. Only the first match is
                        // removed; for example A, B, C with itemColId equal to B's id leave A and
                        // C, plus the new-collection row.
                        if (action.equals("actionMove")) {
                            for (Collection collection : collections) {
                                if (collectionItem.itemColId.equals(collection.getId())) {
                                    adapter.collections.remove(collection);
                                    break;
                                }
                            }
                        }
                        collectionsSpinner.setAdapter(adapter);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Timber.e(e);
                    }

                    @Override
                    public void onComplete() {

                    }
                }));
        collectionsSpinner.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Focusing the note reveals the save item on portrait phones and tablets; hiding it again
        // is left to the keyboard listener and the menu handlers.
        noteEdit.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus && saveMenuItem != null && !isLandscape) {
                saveMenuItem.setVisible(true);
            }
        });

        // Restored text is overwritten just below when a moved article is present, because its
        // stored note wins.
        if (savedInstanceState != null) {
            noteEdit.setText(savedInstanceState.getString("noteEditText", ""));
        }

        if (collectionItem != null) {
            noteEdit.setText(collectionItem.note);
        }

        // The banner needs a support action bar; if there is none yet, the check is retried once,
        // later on the UI thread via post.
        if (getActivity() != null && ((BaseActivity)getActivity()).getDelegate().getSupportActionBar() != null) {
            ((BaseActivity) getActivity()).showBanner();
        } else {
            rootView.post(() -> {
                if (getActivity() != null && ((BaseActivity)getActivity()).getDelegate().getSupportActionBar() != null) {
                    ((BaseActivity) getActivity()).showBanner();
                }
            });
        }

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeping the unsent note lets a recreated fragment put it back in onCreateView.
        outState.putString("noteEditText", noteEdit.getText().toString());
    }

    @Override
    public void onResume() {
        super.onResume();

        // Posted so the views are measured first: the collapsed panel height is what the main
        // layout leaves free, e.g. an 1800px panel with a 1200px main layout collapses to 600px.
        rootView.post(() -> {
            slidingLayout.setPanelHeight(
                    slidingLayout.getHeight() - mainLayout.getHeight()
            );
            updatePagerMargin();
        });

    }

    /**
     * Derives the pager margin from screen width and the grid item minimum width: the smaller of
     * the first two candidates, raised to at least the quarter-width one, each truncated by
     * integer division. For width 1080 and item width 200 the candidates are 340, 133 and 220, so
     * the margin is 220. Returns early when detached because the width comes from the activity.
     */
    final void updatePagerMargin() {
        if (getActivity() == null) {
            return;
        }

        final int screenWidth = getActivity().getResources().getDisplayMetrics().widthPixels;
        final int itemOffset = getResources().getDimensionPixelSize(R.dimen.collection_grid_item_min_width);
        final int itemOffsetDouble = itemOffset * 2;
        final int pagerMultiple2 = (screenWidth - itemOffsetDouble) / 2;
        final int pagerMultiple3 = itemOffsetDouble / 3;
        final int pagerMultiple4 = (screenWidth - itemOffset) / 4;
        final int pageMargin = Math.max(Math.min(pagerMultiple2, pagerMultiple3), pagerMultiple4);
        pagerContainer.setPageMargin(pageMargin);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The covered height must exceed this many dp before the keyboard counts as open; it is
        // scaled by density, so 100dp at density 3 is 300px.
        final float hideKeyboardDpThreshold = 100f;
        // Runs on every layout pass of the window, so keyboardVisible gates the work: the open
        // block runs only on a closed-to-open change and the close block only on open-to-closed.
        noteEdit.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                View rootView = noteEdit.getRootView();
                rootView.getWindowVisibleDisplayFrame(r);

                DisplayMetrics dm = rootView.getResources().getDisplayMetrics();
                // The visible display frame shrinks when the soft keyboard covers the window, so
                // the gap between the root's bottom and the frame's bottom is the covered height.
                if ((rootView.getBottom() - r.bottom) > hideKeyboardDpThreshold * dm.density) {
                    Timber.d("bottom check keyboard open");
                    if (!keyboardVisible) {
                        if (getActivity() != null) {
                            if (saveMenuItem != null && !isLandscape){
                                saveMenuItem.setVisible(true);
                            }

                            // Only swap the home icon while the create collection dialog is not shown.
                            if (getFragmentManager() != null
                                    && getFragmentManager().findFragmentByTag("createCollection") == null) {
                                ActionBar supportActionBar = ((BaseActivity) getActivity()).getDelegate().getSupportActionBar();
                                Drawable icon = AppCompatResources.getDrawable(
                                        getActivity(),  R.drawable.ic_close_white_24dp);
                                if (icon != null && supportActionBar != null) {
                                    icon.setColorFilter(getResources().getColor(R.color.headerIconColor),
                                            PorterDuff.Mode.SRC_ATOP);
                                    supportActionBar.setHomeAsUpIndicator(icon);
                                }
                            }

                            // Slides the collection list down by its own height and locks the
                            // panel so it can't be dragged while typing.
                            collectionsLayout.animate().translationY(collectionsLayout.getHeight()).setDuration(200);
                            slidingLayout.setTouchEnabled(false);
                        }

                    }
                    keyboardVisible = true;
                } else {
                    Timber.d("bottom check keyboard close");
                    if (keyboardVisible) {
                        // Restores the browsing state and recomputes the panel height and pager
                        // margin as onResume does, since the layout changed while the keyboard was
                        // up.
                        if (getActivity() != null) {
                            ((BaseActivity) getActivity()).showBanner();

                            if (saveMenuItem != null && !isLandscape){
                                saveMenuItem.setVisible(false);
                            }

                            collectionsLayout.animate().translationY(0f).setDuration(200);
                            slidingLayout.setTouchEnabled(true);
                            noteEdit.clearFocus();

                            slidingLayout.setPanelHeight(
                                    slidingLayout.getHeight() - mainLayout.getHeight()
                            );
                            updatePagerMargin();
                        }

                    }
                    keyboardVisible = false;
                }
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_addtocol, menu);
        saveMenuItem = menu.findItem(R.id.action_save);
        // The menu may be built after the note already has focus, so the initial visibility
        // follows the same rule as the focus listener.
        saveMenuItem.setVisible(noteEdit.isFocused() && !isLandscape);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        switch (itemId) {
            case android.R.id.home:
                // While the keyboard is up, home acts as the close icon set by the layout
                // listener: it discards the note and hides the keyboard instead of leaving the
                // screen.
                if (keyboardVisible) {
                    item.setVisible(false);
                    noteEdit.setText("");
                    noteEdit.clearFocus();
                    hideKeyboard(noteEdit);
                    return true;
                } else {
                    getActivity().onBackPressed();
                    return true;
                }
            // Save only ends editing; the note text stays and is read when a collection is tapped.
            case R.id.action_save:
                item.setVisible(false);
                noteEdit.clearFocus();
                hideKeyboard(noteEdit);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public final void onCreationResult(boolean success) {
        BaseActivity.showSnackbarFromResource(getActivity(),
                success ? R.string.collectionCreationSuccess : R.string.collectionCreationFailed);
        hideKeyboard(rootView);
    }

    /**
     * Uses the given view's window token, so any view attached to the window will do.
     */
    private void hideKeyboard(View view) {
        final InputMethodManager imm =
                (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }





    /**
     * Shows the collections followed by one action row. A null list shows nothing, and an empty
     * list shows only the new-collection row.
     */
    public class CollectionsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        List<Collection> collections;

        CollectionsAdapter() {

        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Resolves the theme's selectable background so both row kinds give touch feedback.
            TypedValue outValue = new TypedValue();
            getContext().getTheme().resolveAttribute(
                    android.R.attr.selectableItemBackground, outValue, true);
            switch (viewType) {
                case 0: {
                    final TextView view = (TextView) LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.simple_list_item_1, parent, false);
                    view.setClickable(true);
                    view.setBackgroundResource(outValue.resourceId);
                    return new CollectionViewHolder(view);
                }
                case -1: {
                    final TextView view = (TextView) LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.simple_list_item_1, parent, false);
                    view.setClickable(true);
                    view.setBackgroundResource(outValue.resourceId);
                    return new NewCollectionActionViewHolder(view);
                }
                default:
                    return null;
            }
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The action row keeps the text set in its holder's constructor, so only collection
            // rows are bound; positions 0 to size-1 map straight onto the list.
            if (holder instanceof CollectionViewHolder) {
                CollectionViewHolder collectionViewHolder = (CollectionViewHolder) holder;
                collectionViewHolder.collection
                        = collections.get(position);
                ((TextView) collectionViewHolder.itemView).setText(
                        collectionViewHolder.collection.getLocalizedName());
            }
        }

        @Override
        public final int getItemCount() {
            if (collections == null) {
                return 0;
            }
            // One extra row for the new-collection action, e.g. 3 collections give 4 rows.
            return collections.size() + 1;
        }

        // The last row is the "new collection" action (-1), all others are collections (0).
        @Override
        public final int getItemViewType(int position) {
            if (position == getItemCount() - 1) {
                return -1;
            } else {
                return 0;
            }
        }
    }

    /**
     * Opens the creation dialog under the "createCollection" tag, which the keyboard listener
     * checks before swapping the home icon; this fragment receives onCreationResult.
     */
    public class NewCollectionActionViewHolder extends RecyclerView.ViewHolder {
        NewCollectionActionViewHolder(View view) {
            super(view);
            ((TextView) view).setText(R.string.newCollection);
            view.setOnClickListener(v -> {
                Timber.d("Create new collection tapped");
                CreateCollectionDialogFragment
                        .newInstance(AddToCollectionFragment.this, locationInfo)
                        .show(getFragmentManager(), "createCollection");
            });
        }
    }

    public class CollectionViewHolder extends RecyclerView.ViewHolder {
        Collection collection;

        CollectionViewHolder(View view) {
            super(view);
            // Offline taps only show a message and leave the activity open. Online, the note is
            // copied into the request for the visible page, the activity is finished, and the
            // chain runs in order: add, analytics via saveResult, removal via removeFromPrevious,
            // then showResultOnUI on the main thread.
            view.setOnClickListener(v -> {
                if (NetworkStateMonitor.isNetworkConnected()) {
                    final AddArticleToCollection article = articles.get(pagerContainer.getCurrentItem());
                    article.note = noteEdit.getText() == null
                            ? null : noteEdit.getText().toString();
                    // The activity is finished before the request starts, so the results and
                    // errors below are shown through BaseActivity's current activity rather than
                    // through this fragment.
                    getActivity().finish();

                    final AddStoryTask task = new AddStoryTask(
                            action, collection, collectionItem, article, locationInfo, openFrom);

                    // switchMapSingle drops a pending removal if the add call emits again;
                    // showResultOnUI runs once per removal result.
                    CollectionApiManager.getInstance().addArticleToCollection(article, collection)
                        .doOnNext(task::saveResult)
                        .subscribeOn(Schedulers.from(AsyncTask.THREAD_POOL_EXECUTOR))
                        .switchMapSingle(saved -> task.removeFromPrevious())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnNext(task::showResultOnUI)
                        .subscribe(new DisposableObserver<Object>() {
                            @Override
                            public void onNext(Object object) {
                                // no-op
                            }

                            @Override
                            public void onError(Throwable throwable) {
                                // Errors are shown only while some activity is current, since this
                                // fragment's own activity has already been finished.
                                if (BaseActivity.getCurrentActivity() != null) {

                                    // For HTTP errors the response header decides: either listed
                                    // code opens the blacklist dialog with the article title and
                                    // reruns the configuration task. Any other non-empty value is
                                    // logged but still counts as handled, so no toast appears;
                                    // only a missing or empty header leads to the failure toast.
                                    if (throwable instanceof HttpException) {
                                        Timber.e(throwable);
                                        boolean handled = false;
                                        final HttpException hte = (HttpException) throwable;
                                        final okhttp3.Response response = hte.response().raw();
                                        final okhttp3.Headers headers = response.headers();
                                        final String[] casErrorCodes = {"BLACKLISTED", "SUNSET"};
                                        String headerValue = headers.get("X-NIM-CAS-ERROR-CODE");
                                        if (!TextUtils.isEmpty(headerValue)) {
                                            if (casErrorCodes[0].equals(headerValue)
                                                    || casErrorCodes[1].equals(headerValue)) {
                                                BlackListedErrorDialog
                                                        .newInstance(article.title)
                                                        .show(BaseActivity.getCurrentActivity()
                                                                .getSupportFragmentManager(), null);
                                                (new ConfigurationTask()).execute();
                                            } else {
                                                Timber.e(hte, "Unknown CAS error value, ignoring: %s", headerValue);
                                            }
                                            handled = true;
                                        }
                                        if (!handled) {
                                            Toast.makeText(BaseActivity.getCurrentActivity(),
                                                    action.equals("actionMove")
                                                            ? R.string.moveToCollectionFail
                                                            : R.string.addToCollectionFail,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        // Non-HTTP failures, including errors from the removal
                                        // step, get the generic message.
                                        BaseActivity.showDefaultMessage(BaseActivity.getCurrentActivity());
                                    }

                                }
                            }

                            @Override
                            public void onComplete() {
                                // no-op
                            }
                        });
                } else {
                    BaseActivity.showMessage(
                            BaseActivity.getCurrentActivity(), action.equals("actionMove")
                                    ? R.string.offline_move_story_message
                                    : R.string.offline_save_story_message);
                }
            });
        }
    }

    /**
     * Carries the state of one save or move through the reactive chain. saveResult,
     * removeFromPrevious and showResultOnUI must run in that order, because later steps read
     * savedArticle and targetCollection set by earlier ones.
     */
    static class AddStoryTask {
        String action;
        Collection collection;
        CollectionArticle savedArticle;
        CollectionItem originalItem;
        AddArticleToCollection articleRequest;
        String locationInfo;
        OpenFrom openFrom;

        /**
         * Set only for moves, by removeFromPrevious; it holds the collection the article is
         * removed from.
         */
        Collection targetCollection;

        AddStoryTask(String action, Collection collection, CollectionItem originalItem,
                              AddArticleToCollection articleRequest, String locationInfo, OpenFrom openFrom) {

            this.action = action;
            this.collection = collection;
            this.originalItem = originalItem;
            this.articleRequest = articleRequest;
            this.locationInfo = locationInfo;
            this.openFrom = openFrom;
        }

        /**
         * Keeps the saved article and reports the addition to analytics.
         * @param savedArticle the article returned for the save or move operation.
         */
        void saveResult(CollectionArticle savedArticle) {
            this.savedArticle = savedArticle;
            final UserAnalytics ua = UserAnalytics.getInstance();
            final String type = savedArticle.getType().name();
            final String entityId = savedArticle.itemId;
            final String collectionId = collection.getId();
            final String coverSortDate = savedArticle.coverSortDate;
            final String tkc = savedArticle.tkc;
            final String locationInfo = this.locationInfo;

            // A JSON build failure only skips the analytics event; the chain continues to the
            // removal step.
            try {
                final String collectionMetrics = CollectionMetrics.buildCollectionJson(
                        type, entityId, collectionId, coverSortDate, tkc, locationInfo);
                ua.sendEvent(UserAction.COLLECTION_ITEM_ADDED, collectionMetrics);
            } catch (JSONException e) {
                Timber.d(e);
            }
        }

        /**
         * Remove the original article from the collection it previously belonged to, if the action
         * is for a move and not a save.
         * @return an empty optional if this is not a move action or a single waiting for the async
         * remote API call responsible for the article removal from source collection otherwise.
         */
        Single<?> removeFromPrevious() {
            // The source collection is looked up locally by the original item's collection id, and
            // the first emission of the remote removal completes the Single. An empty stream at
            // either step fails the chain with NoSuchElementException, which reaches the generic
            // error message.
            if (action.equals("actionMove")) {
                return CollectionDao.getInstance()
                        .getCollectionById(originalItem.itemColId).firstOrError()
                        .flatMap(collection2 -> {
                            targetCollection = collection2;
                            return CollectionApiManager.getInstance()
                                    .removeArticleFromCollection(collection2, originalItem).firstOrError();
                        });
            } else {
                // A save has no removal step; emitting one value at once keeps the chain going to
                // showResultOnUI.
                return Single.just(new Optional(null));
            }
        }

        /**
         * Once all the server operations have finished show the result on the UI.
         * @param object not used; only its arrival matters.
         */
        void showResultOnUI(Object object) {
            // Only "actionSave" shows the added message; any other action is reported as a move,
            // from targetCollection to collection.
            if (action.equals("actionSave")) {
                BaseActivity.showCollectionItemAdded(collection, savedArticle, openFrom);
            } else {
                BaseActivity.showArticleMoved(targetCollection, collection, savedArticle, openFrom);
            }
        }
    }
}
