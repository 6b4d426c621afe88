/*
 * Screen for editing the note attached to one item of a collection. start passes the item's ids,
 * collection version, note, names and thumbnail as intent extras, and onCreate reads them back.
 * onCreate shows the item in a non-interactive cell and fills the editor with the current note.
 * The save menu item is enabled only while the text differs from the note it opened with. Save, or
 * an editor action, sends the text through CollectionApiManager. The screen closes on the first
 * result, or shows a snackbar if the request fails.
 */
package com.syvalio.discovery.activity.reader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.syvalio.discovery.BaseActivity;
import com.syvalio.discovery.NimApplication;
import com.syvalio.discovery.R;
import com.syvalio.discovery.api.AuthenticationFailedEvent;
import com.syvalio.discovery.api.CollectionApiManager;
import com.syvalio.discovery.model.CollectionArticle;
import com.syvalio.discovery.utils.NetworkStateMonitor;
import com.syvalio.discovery.view.library.CollectionCell;
import com.squareup.otto.Subscribe;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import timber.log.Timber;

public class CollectionItemEditActivity extends BaseActivity {

  @BindView(R.id.articleCell) CollectionCell articleCell;
  @BindView(R.id.noteEdit) EditText noteEdit;

  /**
   * All of these come from intent extras in onCreate, under the keys written in start. For
   * example, thumbnailUrl is read from the "thumbnail" extra.
   */
  String thumbnailUrl;
  String itemId;
  String itemName;
  String magazineTitle;
  String collectionId;
  String collectionVersion;
  String initialNote;

  MenuItem saveMenuItem;

  /**
   * Empties the editor. The text watcher then re-checks the save state, so clearing a non-empty
   * original note enables Save.
   */
  @OnClick(R.id.btnClear) public void onClick() {
    noteEdit.setText("");
  }

  /**
   * Launches only while the network is connected. Otherwise it shows a message by casting context
   * to Activity, so callers in that case must pass an Activity.
   */
  public static void start(Context context, CollectionArticle collectionArticle, String collectionVersion) {
    if (NetworkStateMonitor.isNetworkConnected()) {
      Intent intent = new Intent(context, CollectionItemEditActivity.class);
      intent.putExtra("itemId", collectionArticle.itemId);
      intent.putExtra("collectionId", collectionArticle.itemColId);
      intent.putExtra("collectionVersion", collectionVersion);
      intent.putExtra("initialNote", collectionArticle.note);
      intent.putExtra("magazineTitle", collectionArticle.article.titleName);
      intent.putExtra("itemName", collectionArticle.name);
      intent.putExtra("thumbnail", collectionArticle.getThumbnailUrl());
      context.startActivity(intent);
    }
    else {
        showMessage((Activity) context, R.string.notification_no_network);
    }
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_collection_item_edit);
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    thumbnailUrl = getIntent().getStringExtra("thumbnail");
    itemId = getIntent().getStringExtra("itemId");
    itemName = getIntent().getStringExtra("itemName");
    collectionId = getIntent().getStringExtra("collectionId");
    collectionVersion = getIntent().getStringExtra("collectionVersion");
    magazineTitle = getIntent().getStringExtra("magazineTitle");
    initialNote = getIntent().getStringExtra("initialNote");

    // setSupportActionBar just above installed the toolbar, which is what gives these calls an
    // action bar to configure.
    getDelegate().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getDelegate().getSupportActionBar().setHomeAsUpIndicator(R.drawable.nav_bar_close);
    getDelegate().getSupportActionBar().setDisplayShowTitleEnabled(true);
    getDelegate().getSupportActionBar().setTitle(R.string.collection_edit_title);
    // Fills articleCell and noteEdit, so it must come before either is used below.
    ButterKnife.bind(this);

    // Only the thumbnail, item name and magazine title are passed; the remaining arguments are
    // null, false, 0 or an empty string.
    articleCell.bind(thumbnailUrl, itemName, magazineTitle, null, false, null, 0, null, "",
      null, null);
    articleCell.setMenuVisible(false);

    // The initial note is set before the watcher is added, so filling the editor does not go
    // through afterTextChanged.
    noteEdit.setText(initialNote);
    noteEdit.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override public void afterTextChanged(Editable s) {
        // saveMenuItem stays null until onCreateOptionsMenu runs, and edits made before then
        // change nothing here.
        if (saveMenuItem != null) {
          // Example: with an initial note "abc", typing "abcd" enables Save, and deleting back to
          // "abc" disables it. If no note extra was given, initialNote is null and every edit
          // counts as a change.
          boolean hasContent = !s.toString().equals(initialNote);
          setNetworkMenuVisible(hasContent);
          saveMenuItem.setEnabled(hasContent);
        }
      }
    });
    // Any editor action sends the current text, even when it matches the initial note. Returning
    // false leaves the action to the editor's default handling.
    noteEdit.setOnEditorActionListener((textView, actionId, event) -> {
      deleteCollection(textView.getText().toString());
      return false;
    });
    noteEdit.requestFocus();
  }

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.collection_edit, menu);
    saveMenuItem = menu.findItem(R.id.save);
    // Recomputed here because the text may already have changed before the menu existed.
    boolean hasContent = !noteEdit.getText().toString().equals(initialNote);
    setNetworkMenuVisible(hasContent);
    saveMenuItem.setEnabled(hasContent);
    return true;
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();

    switch (id) {
      case android.R.id.home: {
        onBackPressed();
        return true;
      }
      case R.id.save: {
        deleteCollection(noteEdit.getText().toString());
        return true;
      }
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Sends the note as the item's new note, identified by collection id, item id and collection
   * version. The request runs on AsyncTask's thread pool and its results arrive on the main
   * thread. The subscription is registered through addDisposable.
   */
  final void deleteCollection(String note) {
    addDisposable(CollectionApiManager.getInstance().updateCollectionItemNote(collectionId, itemId,
      collectionVersion, note).subscribeOn(Schedulers
      .from(AsyncTask.THREAD_POOL_EXECUTOR)).observeOn(
      AndroidSchedulers.mainThread()).subscribeWith(new DisposableObserver() {

      @Override public void onError(Throwable e) {
        Timber.d(e, "failed save note");
        showSnackbarFromResource(CollectionItemEditActivity.this, R.string.collection_warning_save_fail);
      }

      // The activity finishes on the first emitted value. onComplete does nothing, so a stream
      // that completes without emitting leaves the screen open.
      @Override public void onNext(Object o) {
        finish();
      }

      @Override public void onComplete() {

      }
    }));
  }

  /**
   * Tints the save icon to show its state, but only below Lollipop. On Lollipop and later this
   * method does nothing.
   */
  final void setNetworkMenuVisible(boolean visible) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      int enabledColor = ContextCompat.getColor(this, visible ? R.color.magazine_control_button_color : R.color.magazine_control_button_disabled_color);
      DrawableCompat.setTint(DrawableCompat.wrap(saveMenuItem.getIcon()), enabledColor);
    }
  }

  /**
   * When authentication fails, the app leaves this screen for the library.
   */
  @Subscribe public void onAuthenticationFailedEvent(final AuthenticationFailedEvent event) {
    NimApplication.openLibrary(this);
  }
}
