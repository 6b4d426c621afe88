/*
 * Hosts CollectionOfCollectionsFragment for one collection, with a toolbar titled by the
 * collection's localized name. start packs the collection's id, name, type and version plus the
 * OpenFrom into the intent, and onCreate reads them back before adding the fragment. Network,
 * storage and authentication events arrive through the event bus. The rename menu action opens
 * EditTitleDialog with the id, name and version taken from the intent.
 */
package com.syvalio.discovery.activity.collections;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.syvalio.discovery.BaseActivity;
import com.syvalio.discovery.NimApplication;
import com.syvalio.discovery.R;
import com.syvalio.discovery.activity.library.EditTitleDialog;
import com.syvalio.discovery.api.AuthenticationFailedEvent;
import com.syvalio.discovery.event.ExternalStorageAvailabilityChangeEvent;
import com.syvalio.discovery.event.NetworkEvents;
import com.syvalio.discovery.metrics.OpenFrom;
import com.syvalio.discovery.model.Collection;
import com.squareup.otto.Subscribe;

public class CollectionOfCollectionsActivity extends BaseActivity {

  private static final String COLLECTION = "collection";
  private static final String COLLECTION_NAME = "collectionName";
  private static final String COLLECTION_TYPE = "collectionType";
  private static final String COLLECTION_VERSION = "collectionVersion";
  private static final String ARG_OPEN_FROM = "openFrom";
  private static final String LIMIT = "limit";
  private static final int REQUEST_CODE_LIBRARY_REFRESH = 19512;

  @BindView(R.id.toolbar) Toolbar toolbar;

  String collectionId;
  String collectionName;
  String collectionType;
  String collectionVersion;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.collection_of_collections_activity_layout);
    ButterKnife.bind(this);

    // These extras are set by start; getStringExtra returns null for a missing key, so an activity
    // opened another way passes nulls to the title and the rename dialog.
    collectionId = getIntent().getStringExtra(COLLECTION);
    collectionType = getIntent().getStringExtra(COLLECTION_TYPE);
    collectionName = getIntent().getStringExtra(COLLECTION_NAME);
    collectionVersion = getIntent().getStringExtra(COLLECTION_VERSION);

    setSupportActionBar(toolbar);
    ActionBar ab = getDelegate().getSupportActionBar();
    if (ab != null) {
      ab.setDisplayShowHomeEnabled(true);
      ab.setDisplayHomeAsUpEnabled(true);
      ab.setDisplayShowTitleEnabled(true);
    }
    setTitle(collectionName);

    // Only on first creation: after recreation the fragment manager restores the existing
    // fragment, and replacing it would build a new one.
    if (savedInstanceState == null) {
      OpenFrom openFrom = getIntent().getParcelableExtra(ARG_OPEN_FROM);
      final CollectionOfCollectionsFragment fragment =
          CollectionOfCollectionsFragment.newInstance(collectionId, openFrom);
      getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, fragment).commit();
    }
  }

  public static void start(final BaseActivity activity, final Collection collection, final OpenFrom openFrom) {
    final Intent intent = new Intent(activity, CollectionOfCollectionsActivity.class);
    intent.putExtra(COLLECTION, collection.getId());
    intent.putExtra(COLLECTION_NAME, collection.getLocalizedName());
    intent.putExtra(COLLECTION_TYPE, collection.type.name());
    intent.putExtra(COLLECTION_VERSION, collection.version);
    intent.putExtra(ARG_OPEN_FROM, openFrom);
    intent.putExtra(LIMIT, 0);
    // Launched for a result with REQUEST_CODE_LIBRARY_REFRESH, so the caller's onActivityResult
    // sees that code when this activity finishes.
    activity.startActivityForResult(intent, REQUEST_CODE_LIBRARY_REFRESH);
  }

  @Subscribe
  @Override
  public void onNetworkStateChange(NetworkEvents.NetworkStateChangeEvent event) {
    super.onNetworkStateChange(event);
  }

  @Subscribe
  @Override
  public void showExternalStorageRemovedSnackbar(ExternalStorageAvailabilityChangeEvent event) {
    super.showExternalStorageRemovedSnackbar(event);
  }

  @Subscribe
  public void onAuthenticationFailedEvent(AuthenticationFailedEvent event) {
    NimApplication.openLibrary(this);
  }

  /**
   * Declared final, so subclasses cannot turn the offline dialog off.
   */
  @Override protected final boolean isOfflineDialogEnabled() {
    return true;
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.action_rename:
        // Uses the values from the launching intent, which this activity does not update after a
        // rename.
        EditTitleDialog
            .newInstance(collectionId, collectionName, collectionVersion)
            .show(getSupportFragmentManager(), "editTitle");
        return true;

      default:
        return super.onOptionsItemSelected(item);
    }
  }
}
