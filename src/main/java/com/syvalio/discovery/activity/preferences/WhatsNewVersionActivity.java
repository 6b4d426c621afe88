/*
 * Shows the What's New image. onCreate sets up the toolbar and title, binds the image view with
 * ButterKnife, then has Glide load the bundled drawable into it.
 */
package com.syvalio.discovery.activity.preferences;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.syvalio.discovery.BaseActivity;
import com.syvalio.discovery.R;

public class WhatsNewVersionActivity extends BaseActivity {

    /**
     * Filled in by ButterKnife.bind and null before that call.
     */
    @BindView(R.id.image) ImageView view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.whats_new_version_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.whats_new_action_bar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getDelegate().getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            // Unlike the other screens, the banner is shown only when an action bar exists.
            showBanner();
        }
        setTitle(R.string.whats_new_version_title);

        // Binding must follow setContentView, because R.id.image is looked up in the inflated
        // layout.
        ButterKnife.bind(this);

        // centerInside scales the image to fit without cropping, and DiskCacheStrategy.NONE keeps
        // it out of Glide's disk cache.
        Glide.with(this)
                .asDrawable()
                .apply(RequestOptions.centerInsideTransform())
                .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
                .load(Integer.valueOf(R.drawable.whats_new_version))
                .into(view);
    }
}
