/*
 * Shows one first-time help image and, when the user taps the finish button in the toolbar, clears
 * the upgrade and first-open flags and then opens either the favorites picker or the library
 * before finishing itself. Whether the user already has favorites comes from the launching
 * intent's "hasFavorites" extra. If that extra is absent, a background count of favorite titles
 * writes the answer into a shared AtomicBoolean, which the click handler reads later. The
 * "signInFrom" and "libraryCategory" extras are kept only to be passed on to the library screen.
 */
package com.syvalio.discovery.activity.help;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.syvalio.discovery.Library;
import com.syvalio.discovery.Property;
import com.syvalio.discovery.R;
import com.syvalio.discovery.activity.firstTimePicker.FirstTimePickerActivity;
import com.syvalio.discovery.db.EntitlementDatabase;
import com.syvalio.discovery.db.tables.TitleTable;
import com.syvalio.discovery.model.Title;

import java.util.concurrent.atomic.AtomicBoolean;

public class FirstTimeOpenActivity extends AppCompatActivity {

    /**
     * Filled by ButterKnife.bind in onCreate, so it is null before that call.
     */
    @BindView(R.id.first_open_fragment)
    ImageView view;

    /**
     * Category id forwarded to the library; it is -1 when the launching intent carried none.
     */
    private long libraryCategory;
    private String signInFrom;
    /**
     * Starts true, so the finish button goes to the library unless the extra or the finished
     * background count sets it to false. It is written from a pool thread and read on the main
     * thread.
     */
    private final AtomicBoolean hasFavorites = new AtomicBoolean(true);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An explicit extra wins. Only without it is the database counted, on a pool thread, so
        // onCreate never waits on the query.
        if (getIntent().hasExtra("hasFavorites")) {
            hasFavorites.set(getIntent().getBooleanExtra("hasFavorites", true));
        } else {
            AsyncTask.THREAD_POOL_EXECUTOR.execute(new HasFavoritesRunnable(hasFavorites));
        }

        signInFrom = getIntent().getStringExtra("signInFrom");
        libraryCategory = getIntent().getLongExtra("libraryCategory", -1);

        // Must run before findViewById and ButterKnife.bind, which look up views in this layout.
        setContentView(R.layout.first_open_activity);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(R.string.app_short_name);
        ButterKnife.bind(this);

        // Loads the local drawable without disk caching and scales it to fit inside the view
        // without cropping.
        Glide.with(this)
                .asDrawable()
                .apply(RequestOptions.centerInsideTransform())
                .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
                .load( R.drawable.first_time_browsing)
                .into(view);


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.help_menu, menu);
        // Inflated with no parent and then installed as the action view of the action_finish item,
        // so the button itself receives the tap.
        final Button finishButton = (Button) LayoutInflater.from(this).inflate(R.layout.button_finish_help, null);
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both flags are written false before navigating, whichever screen opens next.
                Property.APP_UPGRADE.putBoolean(getApplicationContext(), false);
                Property.FIRST_TIME_APP_OPEN.putBoolean(getApplicationContext(), false);
                // The picker opens only when there are no favorites and shouldShowPicker
                // returns true; otherwise the library opens.
                if (!hasFavorites.get() && FirstTimePickerActivity.shouldShowPicker()) {
                    Intent firstTimePickerIntent = new Intent(FirstTimeOpenActivity.this,
                            FirstTimePickerActivity.class);
                    // CLEAR_TASK with NEW_TASK empties the current task, so the picker becomes its
                    // root and back cannot return to this screen; the library branch below does
                    // the same.
                    firstTimePickerIntent.setFlags(
                            Intent.FLAG_ACTIVITY_CLEAR_TASK |
                                    Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(firstTimePickerIntent);
                } else {
                    Intent libraryIntent = new Intent(FirstTimeOpenActivity.this,
                            Library.class);
                    libraryIntent.putExtra("libraryCategory", libraryCategory);
                    libraryIntent.putExtra("signInFrom", signInFrom);
                    libraryIntent.setFlags(
                            Intent.FLAG_ACTIVITY_CLEAR_TASK |
                                    Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(libraryIntent);
                }
                // Runs after either startActivity, so this activity always closes once the button
                // is tapped.
                finish();
            }
        });

        MenuItem item = menu.findItem(R.id.action_finish);
        item.setActionView(finishButton);
        return true;
    }

    /**
     * Static, so it holds no reference to the activity; the only state it shares is the
     * AtomicBoolean passed in.
     */
    private static class HasFavoritesRunnable implements Runnable {
        final AtomicBoolean hasFavorites;

        HasFavoritesRunnable(AtomicBoolean hasFavorites) {
            this.hasFavorites = hasFavorites;
        }

        @Override
        public void run() {
            // Matches rows whose favorite column equals either bound value, FAVORITE or
            // FAVORITE_PENDING, so pending favorites count as well.
            String selection = TitleTable.Columns.favorite.name() + "=? OR " +
                    TitleTable.Columns.favorite.name() + "=?";
            int titleCount = EntitlementDatabase
                    .getInstance()
                    .countRows("title", selection, new String[]{
                            Title.FavoritedState.FAVORITE.name(),
                            Title.FavoritedState.FAVORITE_PENDING.name()});
            // A count of 0 sets false, which lets the picker open; a count of 3 sets true, which
            // sends the user to the library.
            hasFavorites.set(titleCount > 0);
        }
    }
}
