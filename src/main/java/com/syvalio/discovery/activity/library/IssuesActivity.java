/*
 * Shows one title's issue list, plus the title's favorite toggle and a first-visit auto-download
 * prompt. Callers build the Intent through createIntent, which packs the title's id, name,
 * favorite, opened and auto-download flags and the OpenFrom fields into extras. onCreate unpacks
 * those extras, or restores the three @State fields after recreation, and adds an IssuesFragment
 * that loads and syncs the issues. Favorite changes arrive as bus events that update favoriteState
 * and rebuild the menu; several handlers here only forward to BaseActivity so the bus registers
 * them on this class.
 */
package com.syvalio.discovery.activity.library;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.syvalio.discovery.BaseActivity;
import com.syvalio.discovery.NimApplication;
import com.syvalio.discovery.NimEnv;
import com.syvalio.discovery.R;
import com.syvalio.discovery.activity.authentication.AuthenticationActivity;
import com.syvalio.discovery.api.AuthenticationFailedEvent;
import com.syvalio.discovery.content.storage.StorageFullEvent;
import com.syvalio.discovery.dialog.CellularDataDialog;
import com.syvalio.discovery.event.ExternalStorageAvailabilityChangeEvent;
import com.syvalio.discovery.event.FavoriteChangedEvent;
import com.syvalio.discovery.event.IssuePreparerEvent;
import com.syvalio.discovery.event.NetworkEvents;
import com.syvalio.discovery.metrics.AutoDownloadEventData;
import com.syvalio.discovery.metrics.OpenFrom;
import com.syvalio.discovery.model.Title;
import com.syvalio.discovery.utils.FavoriteUtil;
import com.squareup.otto.Subscribe;

import icepick.Icepick;
import icepick.State;

public class IssuesActivity extends BaseActivity {

    @State
    boolean wasOpened;

    @State
    boolean autoDL;

    @State
    Title.FavoritedState favoriteState;

    /**
     * -1 when the Intent carried no title id.
     */
    long titleId;

    String titleName;

    private String titleNkc;

    private Title.SubscriptionType subscriptionType;

    /**
     * When true, the Up button rebuilds a parent back stack before navigating, because the
     * activity may have been started without one.
     */
    boolean isDeepLink;

    private OpenFrom openFrom;

    /**
     * NEW_TASK lets a non-activity context start it; CLEAR_TOP reuses an existing instance in the
     * task and drops activities above it.
     */
    public static Intent createDeepLinkIntent(Context context, Title title, String trendingId) {
        Intent intent = createIntent(context, title, OpenFrom.fromDeepLink(trendingId), true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    public static void launch(final Context context, final Title title, final OpenFrom openFrom) {
        context.startActivity(createIntent(context, title, openFrom, false));
    }

    /**
     * Every value onCreate reads is written here, so a new extra must be added on both sides with
     * the same key.
     */
    public static Intent createIntent(final Context context, final Title title, final OpenFrom openFrom, final boolean isDeepLink) {
        Intent intent = new Intent(context, IssuesActivity.class);
        intent.putExtra("titleId", title.getTitleId());
        intent.putExtra("titleName", title.getName());
        intent.putExtra("titleNkc", title.getTitleNKC());
        intent.putExtra("titleSubscriptionType", title.getSubscriptionType());
        // The favorite travels as an enum ordinal; a null favorite is sent as NOT_FAVORITE, so on
        // first creation favoriteState is never null.
        intent.putExtra("titleFav", title.getFavorite() == null
                ? Title.FavoritedState.NOT_FAVORITE.ordinal() : title.getFavorite().ordinal());
        intent.putExtra("titleOpened", title.wasOpened());
        intent.putExtra("titleAutDl", title.isAutoDownload());
        intent.putExtra("deepLink", isDeepLink);
        // Sent as a String array and rebuilt with new OpenFrom(array) in onCreate and in
        // IssuesFragment.
        intent.putExtra("openFrom", openFrom.copyFields());

        return intent;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_issues);
        titleId = getIntent().getLongExtra("titleId", -1);
        titleName = getIntent().getStringExtra("titleName");
        titleNkc = getIntent().getStringExtra("titleNkc");
        // Read back as Serializable, which holds for the enum value written in createIntent.
        subscriptionType = (Title.SubscriptionType) getIntent().getSerializableExtra("titleSubscriptionType");
        isDeepLink = getIntent().getBooleanExtra("deepLink", false);
        openFrom = new OpenFrom(getIntent().getStringArrayExtra("openFrom"));

        // Intent values seed the @State fields only on first creation; afterwards the saved values
        // win, so popup clicks made before a rotation are not undone by the stale Intent.
        if (savedInstanceState == null) {
            wasOpened = getIntent().getBooleanExtra("titleOpened", false);
            autoDL = getIntent().getBooleanExtra("titleAutDl", false);
            // Indexes values() with the ordinal from createIntent, e.g. a title whose
            // getFavorite() is null arrives as NOT_FAVORITE's ordinal and maps back to
            // NOT_FAVORITE.
            favoriteState = Title.FavoritedState.values()[getIntent().getIntExtra("titleFav",
                    Title.FavoritedState.NOT_FAVORITE.ordinal())];
        } else {
            Icepick.restoreInstanceState(this, savedInstanceState);
        }

        // If tablet is in portrait mode show auto download and first issue opened popups
        if (!NimEnv.isPhone() && getResources().getBoolean(R.bool.isPortrait)
                && favoriteState != null && favoriteState.isFavorite()
                && !wasOpened && !autoDL) {
            // Shown only for a favorited title never opened and without auto-download; both
            // buttons hide it and persist wasOpened, so later launches built from the updated
            // title no longer meet the condition.
            final View view = findViewById(R.id.auto_download_container);
            view.setVisibility(View.VISIBLE);
            view.findViewById(R.id.auto_download_button_keep_disabled).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    view.setVisibility(View.GONE);
                    // Persisted through Title as well as kept in the field, so the choice outlives
                    // this activity.
                    Title.setWasOpened(titleId, true);
                    wasOpened = true;
                    showToast(titleName, false);
                }
            });

            view.findViewById(R.id.auto_download_button_enable).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    view.setVisibility(View.GONE);
                    // Enabling also records metrics and marks the title opened, matching the other
                    // button so the prompt does not return.
                    Title.setAutoDownload(titleId, true);
                    autoDL = true;
                    Title.sendAutoDownloadMetrics(AutoDownloadEventData.From.DIALOG);
                    Title.setWasOpened(titleId, true);
                    wasOpened = true;
                    showToast(titleName, true);
                }
            });
        }


        Toolbar toolbar = (Toolbar) findViewById(R.id.action_bar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getDelegate().getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);

            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // For a deep link the parent intent carries the deep-link and favorite flags,
                    // and TaskStackBuilder starts the parent with its own ancestors before
                    // navigateUpTo runs.
                    Intent upIntent = NavUtils.getParentActivityIntent(IssuesActivity.this);
                    if (isDeepLink) {
                        upIntent.putExtra("deepLink", true);
                        upIntent.putExtra("titleIsFavorited", favoriteState.isFavorite());
                        TaskStackBuilder.create(IssuesActivity.this).addNextIntentWithParentStack(upIntent).startActivities((Bundle) null);
                    }
                    NavUtils.navigateUpTo(IssuesActivity.this, upIntent);
                }
            });

            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(titleName);
        }

        // After recreation the FragmentManager restores the existing fragment, so adding another
        // here would stack a duplicate.
        if (savedInstanceState == null) {
            IssuesFragment issuesFragment = IssuesFragment.newInstance(titleId, openFrom);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.issues_container, issuesFragment)
                    .commit();
        }

    }

    /**
     * The title's NKC value is passed so the sign-in screen can tell which title the request came
     * from.
     */
    public void onSignInButtonClicked(View v) {
        Intent intent = new Intent(IssuesActivity.this, AuthenticationActivity.class);
        intent.putExtra("fromBrowse", true);
        intent.putExtra("signInFrom", "brandhub");
        intent.putExtra("titleNkc", titleNkc);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.activity_issues, menu);
        MenuItem item = menu.findItem(R.id.menu_favorites);
        // A null favoriteState shows the not-favorited icon.
        if (favoriteState != null && favoriteState.isFavorite()) {
            item.setIcon(R.drawable.ic_favorited);
            item.setTitle(R.string.favorited);
        } else {
            item.setIcon(R.drawable.ic_not_favorite);
            item.setTitle(R.string.not_favorited);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {

            case R.id.menu_favorites:
                // The current flag is passed to FavoriteUtil; this method does not change
                // favoriteState or the menu, which are refreshed only through onFavoriteChanged.
                boolean isFavorite = favoriteState != null && favoriteState.isFavorite();

                FavoriteUtil.setFavorite(this, titleId, titleName, openFrom, isFavorite, subscriptionType, false);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Subscribe
    public void onFavoriteChanged(final FavoriteChangedEvent event) {
        // Events for other titles are ignored; invalidateOptionsMenu reruns onCreateOptionsMenu,
        // which picks the icon from the new state.
        if (event.titleId == titleId) {
            favoriteState = event.favoritedState;
            invalidateOptionsMenu();
        }
    }

    @Subscribe
    public void onCellularDataNeededEvent(final IssuePreparerEvent.CellularDataNeededEvent event) {
        // Only container type 0 is handled here; the inherited stopped flag is passed on to the
        // dialog helper.
        if (event.getContainerType() == 0) {
            CellularDataDialog.showIfNeeded(getSupportFragmentManager(), event.containerId, false, true, stopped);
        }
    }

    @Subscribe
    @Override
    public void onNetworkStateChange(final NetworkEvents.NetworkStateChangeEvent event) {
        super.onNetworkStateChange(event);
    }

    @Override
    @Subscribe
    public void onStorageFull(final StorageFullEvent event) {
        super.onStorageFull(event);
    }

    @Subscribe
    @Override
    public void showExternalStorageRemovedSnackbar(final ExternalStorageAvailabilityChangeEvent event) {
        super.showExternalStorageRemovedSnackbar(event);
    }

    @Subscribe
    public void onAuthenticationFailedEvent(final AuthenticationFailedEvent ignored) {
        // On an authentication failure the app switches to the library screen.
        NimApplication.openLibrary(this);
    }

    @Override
    protected final boolean isOfflineDialogEnabled() {
        return true;
    }

    /**
     * Uses the application context, so it needs no activity; the format string receives the title
     * name, the enabled or disabled text and the heading, in that order.
     */
    protected static void showToast(final String titleName, final boolean enabled) {

        Context context = NimApplication.getInstance();
        Resources resources = context.getResources();
        String autoDownloadText = resources.getString(enabled ? R.string.auto_download_enabled : R.string.auto_download_disabled);
        String heading = resources.getString(R.string.auto_download_heading);
        String message = String.format(resources.getString(R.string.auto_download_message), titleName, autoDownloadText, heading);

        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the three @State fields after the base state, using the keys restore reads in
        // onCreate.
        Icepick.saveInstanceState(this, outState);
    }

}
