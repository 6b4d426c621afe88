/*
 * Opens a screen that either saves one or more articles into a collection or moves an existing
 * collection item into another one. The static starters check connectivity first; when online they
 * pack an "action" marker ("actionSave" or "actionMove"), the payload, the location info and an
 * OpenFrom value into the intent, and when offline they show a message and start nothing. onCreate
 * reads the action to pick the toolbar title and passes the whole extras bundle to
 * AddToCollectionFragment, which holds the screen's content. An Otto subscription sends the user
 * to the library when authentication fails.
 */
package com.syvalio.discovery.activity.reader.addToCollection;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import butterknife.ButterKnife;

import com.google.common.collect.Lists;
import com.syvalio.discovery.BaseActivity;
import com.syvalio.discovery.NimApplication;
import com.syvalio.discovery.R;
import com.syvalio.discovery.api.AuthenticationFailedEvent;
import com.syvalio.discovery.api.request_body.AddArticleToCollection;
import com.syvalio.discovery.metrics.OpenFrom;
import com.syvalio.discovery.model.CollectionArticle;
import com.syvalio.discovery.utils.NetworkStateMonitor;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class AddToCollectionActivity extends BaseActivity {


    /**
     * Navigate to the AddToCollectionActivity with intent extras
     *
     * @param context          The current activity context
     * @param collectionArticle An article that should be added to a collection
     */
    public static void startSave(Context context, String locationInfo, OpenFrom openFrom, AddArticleToCollection collectionArticle) {
        // The single article goes into a one-element list, so both save entry points produce the
        // same intent layout and the "article" extra is always a list.
        List<AddArticleToCollection> articles = new ArrayList<>();
        articles.add(collectionArticle);

        startSaveArticles(context, locationInfo, openFrom, articles);
    }

    /**
     * Navigate to the AddToCollectionActivity with intent extras
     *
     * @param context           The current activity context
     * @param collectionArticle Articles that should be added to a collection
     */
    public static void startSaveArticles(Context context, String locationInfo, OpenFrom openFrom, List<AddArticleToCollection> collectionArticle) {

        // The offline branch casts the context to Activity to show its message, so callers on that
        // path must pass an Activity context or the cast throws ClassCastException.
        if(NetworkStateMonitor.isNetworkConnected()) {

            Intent intent = new Intent(context, AddToCollectionActivity.class);
            intent.putExtra("action", "actionSave");
            // Lists.newArrayList copies the articles into an ArrayList, the type that
            // putParcelableArrayListExtra requires, whatever List implementation the caller
            // passed.
            intent.putParcelableArrayListExtra("article", Lists.newArrayList(collectionArticle));
            intent.putExtra("locationInfo", locationInfo);
            intent.putExtra("openFrom", openFrom);

            context.startActivity(intent);
        } else {
            BaseActivity.showMessage((Activity)context, R.string.add_to_collection_offline);
        }
    }

    /**
     * Navigate to the AddToCollectionActivity with intent extras
     *
     * @param context          The current activity context
     * @param collectionArticle A collection item that should be moved to a collection
     */
    public static void startMove(Context context, CollectionArticle collectionArticle, String locationInfo, OpenFrom openFrom) {
        if(NetworkStateMonitor.isNetworkConnected()) {
            Intent intent = new Intent(context, AddToCollectionActivity.class);
            // The move path puts a single CollectionArticle under "collectionItem" instead of the
            // "article" list, so the two actions carry their payloads under different keys and
            // only "action" tells them apart.
            intent.putExtra("action", "actionMove");
            intent.putExtra("collectionItem", collectionArticle);
            intent.putExtra("locationInfo", locationInfo);
            intent.putExtra("openFrom", openFrom);
            context.startActivity(intent);
        } else {
            BaseActivity.showMessage((Activity)context, R.string.add_to_collection_offline);
        }
    }





    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_to_collection);

        ButterKnife.bind(this);

        // Only "actionMove" selects the move title; any other value, including "actionSave", gets
        // the add title.
        String action = getIntent().getStringExtra("action");
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar supportActionBar = getSupportActionBar();

        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setDisplayShowHomeEnabled(true);
            supportActionBar.setTitle(action.equals("actionMove") ? R.string.move_to_collection_title : R.string.add_to_collection_title);
            supportActionBar.setDisplayShowTitleEnabled(true);
        }

        // After a configuration change the fragment manager restores the fragment under this tag,
        // so it is added only when absent; without the check a second copy would stack in the
        // container.
        if (getSupportFragmentManager().findFragmentByTag("TAG_DIALOG_ADD_TO_COLLECTION") == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.fragment_container, AddToCollectionFragment.newInstance(getIntent().getExtras()), "TAG_DIALOG_ADD_TO_COLLECTION")
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    @Subscribe
    public void onAuthenticationFailedEvent(AuthenticationFailedEvent event) {
        // Otto calls this when an AuthenticationFailedEvent is posted on a bus this activity is
        // registered with.
        NimApplication.openLibrary(this);
    }
}
