/*
 * Shows one collection's articles by placing CollectionOfArticlesFragment in the layout, reading
 * the id, name, ownership flag and open source from intent extras. The start methods build the
 * intent through the private createIntent, add openFrom and launch for a result. The public
 * createIntent sets no openFrom, so the fragment then counts the open as coming from the user's
 * collections. When the fragment calls onEditCollection, the id goes back in the result data under
 * the same key the intent used, and the activity finishes.
 */
package com.syvalio.discovery.activity.collections;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.syvalio.discovery.BaseActivity;
import com.syvalio.discovery.R;
import com.syvalio.discovery.metrics.OpenFrom;
import com.syvalio.discovery.model.Collection;
import com.syvalio.discovery.model.CollectionProxy;
import com.syvalio.discovery.model.CollectionType;

/**
 * Hosts CollectionOfArticlesFragment for the collection whose id and name arrive as intent extras.
 * Started for a result under REQUEST_CODE_LIBRARY_REFRESH: a user collection handed back for
 * deletion comes back as RESULT_DELETE_COLLECTION with its id, and the caller deletes it with undo.
 */
public class CollectionOfArticlesActivity extends BaseActivity
    implements CollectionOfArticlesFragment.UserCollectionHostActivity {

  private static final String COLLECTION_ID = "collectionId";
  private static final String COLLECTION_NAME = "collectionName";
  private static final String IS_USER_COLLECTION = "isUserCollection";
  private static final String ARG_OPEN_FROM = "openFrom";
  /**
   * The request and result codes must match whatever reads the result, so changing either value
   * breaks that match.
   */
  private static final int REQUEST_CODE_LIBRARY_REFRESH = 19512;
  private static final int RESULT_DELETE_COLLECTION = 2190;

  @BindView(R.id.toolbar) Toolbar toolbar;

  /**
   * Without an openFrom extra the collection counts as opened from the user's collections.
   */
  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.collection_of_articles_activity_layout);
    ButterKnife.bind(this);

    setSupportActionBar(toolbar);
    ActionBar ab = getSupportActionBar();
    if (ab != null) {
      ab.setDisplayHomeAsUpEnabled(true);
      ab.setDisplayShowTitleEnabled(true);
    }
    setTitle(getIntent().getStringExtra(COLLECTION_NAME));

    // On recreation the fragment manager already restores the fragment, so it is added only on a
    // first creation; replacing it here again would throw away the restored one.
    if (savedInstanceState == null) {
      OpenFrom openFrom = getIntent().getParcelableExtra(ARG_OPEN_FROM);
      if (openFrom == null) {
        openFrom = OpenFrom.fromUserCollections();
      }
      // A missing ownership flag reads as false, so the collection is then treated as not the
      // user's.
      CollectionOfArticlesFragment fragment = CollectionOfArticlesFragment.newInstance(
          getIntent().getStringExtra(COLLECTION_ID),
          getIntent().getBooleanExtra(IS_USER_COLLECTION, false),
          openFrom);
      getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, fragment).commit();
    }
  }

  /**
   * The user's own collections are the editable ones.
   */
  public static Intent createIntent(Context context, Collection collection) {
    // Ownership comes from the collection's type here, whereas start takes it as an argument.
    return createIntent(context, collection.getId(), collection.getLocalizedName(),
        collection.type == CollectionType.USER);
  }

  private static Intent createIntent(Context context, String collectionId, String collectionName,
      boolean isUserCollection) {
    Intent intent = new Intent(context, CollectionOfArticlesActivity.class);
    intent.putExtra(COLLECTION_ID, collectionId);
    intent.putExtra(COLLECTION_NAME, collectionName);
    intent.putExtra(IS_USER_COLLECTION, isUserCollection);
    return intent;
  }

  /**
   * options carries the shared-element transition, or null.
   */
  public static void start(BaseActivity activity, Collection collection, OpenFrom openFrom,
      boolean isUserCollection, Bundle options) {
    // Both start paths add openFrom after building the base intent, so onCreate falls back to the
    // user's collections only when a caller passes null.
    Intent intent = createIntent(activity, collection.getId(), collection.getLocalizedName(), isUserCollection);
    intent.putExtra(ARG_OPEN_FROM, openFrom);
    activity.startActivityForResult(intent, REQUEST_CODE_LIBRARY_REFRESH, options);
  }

  /**
   * A collection shown as an item of another collection; it is never the user's own.
   */
  public static void start(BaseActivity activity, CollectionProxy proxy, OpenFrom openFrom, Bundle options) {
    Intent intent = createIntent(activity, proxy.collectionId, proxy.getLocalizedName(), false);
    intent.putExtra(ARG_OPEN_FROM, openFrom);
    activity.startActivityForResult(intent, REQUEST_CODE_LIBRARY_REFRESH, options);
  }

  @Override public void onEditCollection(String collectionId) {
    Intent data = new Intent();
    data.putExtra(COLLECTION_ID, collectionId);
    setResult(RESULT_DELETE_COLLECTION, data);
    finish();
  }
}
