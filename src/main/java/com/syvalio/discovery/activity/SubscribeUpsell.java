/*
 * Modal upsell screen offering a trial. The launch methods check connectivity, record plan
 * analytics, and pass the thumbnail URL plus, when started from a URLHandler, its title and deep
 * link; the screen is then started for a result. onCreate shows either the thumbnail over a dimmed
 * background or the background alone. Continue opens the trial URL and finishes. Not now, back, or
 * a touch outside the wrapper also close the screen, and when a deep link was passed
 * incrementCreatedCount first opens that destination.
 */
package com.syvalio.discovery.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.syvalio.discovery.BaseActivity;
import com.syvalio.discovery.Library;
import com.syvalio.discovery.NimApplication;
import com.syvalio.discovery.NimEnv;
import com.syvalio.discovery.Property;
import com.syvalio.discovery.R;
import com.syvalio.discovery.activity.library.IssuesActivity;
import com.syvalio.discovery.activity.url.URLHandler;
import com.syvalio.discovery.api.request.EntitlementsWebserviceRequest;
import com.syvalio.discovery.appboy.CustomEvents;
import com.syvalio.discovery.dialog.OfflineDialog;
import com.syvalio.discovery.event.NetworkEvents;
import com.syvalio.discovery.metrics.UserAction;
import com.syvalio.discovery.metrics.UserAnalytics;
import com.syvalio.discovery.model.Title;
import com.syvalio.discovery.utils.NetworkStateMonitor;
import com.syvalio.discovery.utils.UrlUtil;
import com.squareup.otto.Subscribe;

import timber.log.Timber;

public class SubscribeUpsell extends BaseActivity {

    /**
     * Both views are assigned by ButterKnife.bind in onCreate and stay null before that call.
     */
    @BindView(R.id.subscribe_upsell_thumbnail) ImageView thumbnail;
    @BindView(R.id.subscribe_upsell_thumbnail_background) ImageView thumbnailBackground;

    /**
     * Filled only when the screen was launched from a URLHandler; otherwise null, which makes
     * incrementCreatedCount do nothing.
     */
    private String deeplink;
    private Title title;

    public static void launch(Activity context) {
        launchWithPlanAndThumbnail(context, null, null);
    }

    public static void launchWithPlan(Activity context, String planType) {
        launchWithPlanAndThumbnail(context, planType, null);
    }

    public static void launchWithPlanAndThumbnail(Activity context, String planType, String thumbUrl) {
        boolean networkConnected = NetworkStateMonitor.isNetworkConnected();
        if (networkConnected) {
            Intent intent = new Intent(context, SubscribeUpsell.class);
            // The plan click is tracked only when a plan type was given and a user is logged in.
            if (!TextUtils.isEmpty(planType) && NimApplication.isLoggedIn()) {
                UserAnalytics.getInstance().trackLabelEvent(UserAction.START_PLAN_CLICK, planType);
            }

            if (!TextUtils.isEmpty(thumbUrl)) {
                intent.putExtra("thumbnail", thumbUrl);
            }

            if (context instanceof URLHandler) {
                URLHandler activity = (URLHandler) context;
                // The cast selects the Parcelable overload of putExtra, matching
                // getParcelableExtra in onCreate.
                intent.putExtra("title", (Parcelable) activity.title);
                intent.putExtra("deeplink", activity.urlWrapper.url);
            }

            context.startActivityForResult(intent, 99);
            CustomEvents.startAndroidPurchase.log(NimApplication.getInstance());
        } else {
            // With no network the screen is never started; a toast is shown on whichever activity
            // is current.
            BaseActivity.showMessage(BaseActivity.getCurrentActivity(), R.string.toast_network_not_reachable);
        }
    }

    @Override
    protected final boolean isOfflineDialogEnabled() {
        return true;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_subscribe_upsell);

        if (NimEnv.isPhone()) {
            Toolbar toolbar = findViewById(R.id.toolbar_dark);
            toolbar.setTitleTextColor(getResources().getColor(R.color.toolbar_tv_text));
            setSupportActionBar(toolbar);
            if (getDelegate().getSupportActionBar() != null) {
                getDelegate().getSupportActionBar().setDisplayShowTitleEnabled(true);
                getDelegate().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getDelegate().getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_toolbar_close_to_white);
            }
        }
        // Must follow setContentView so the bound views exist in the layout.
        ButterKnife.bind(this);
        String thumbUrl = getIntent().getStringExtra("thumbnail");
        title = getIntent().getParcelableExtra("title");
        deeplink = getIntent().getStringExtra("deeplink");

        if (TextUtils.isEmpty(thumbUrl)) {
            // Without a thumbnail the background is fully opaque (255); with one it drops to 80 of
            // 255 so the loaded image stands out.
            thumbnailBackground.getDrawable().setAlpha(255);
            thumbnail.setVisibility(View.GONE);
        } else {
            thumbnailBackground.getDrawable().setAlpha(80);
            // GlideUrl attaches NimEnv's headers to the image request, and DiskCacheStrategy.ALL
            // caches both the original and the transformed image.
            GlideUrl glideUrl = new GlideUrl(thumbUrl, NimEnv.getHeaders());
            Glide.with(this)
                    .load(glideUrl)
                    .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL))
                    .transition(DrawableTransitionOptions.withCrossFade()).into(thumbnail);
        }
    }

    @OnClick(R.id.subscribe_upsell_continue)
    public void onClickStartTrial(View view) {
        new EntitlementsWebserviceRequest().clearLastUpdate();
        try {
            Uri uri = UrlUtil.INSTANCE.buildUrl(Property.START_TRIAL_URL.getDefaultString(NimApplication.getInstance()));
            Intent intent = new Intent();
            intent.setData(uri);
            intent.setAction(Intent.ACTION_VIEW);
            startActivity(intent);
            CustomEvents.upsellAndroidContinue.log(NimApplication.getInstance());

            if (NimApplication.isLoggedIn()) {
                UserAnalytics.getInstance().trackLabelEvent(UserAction.START_PLAN_CLICK, "OVERLAY");
            }

            // finish is posted to run about 10 ms later rather than immediately after
            // startActivity.
            new Handler().postDelayed(SubscribeUpsell.this::finish, 10);
        } catch (ActivityNotFoundException | NullPointerException e) {
            Timber.e(e);
        }
    }

    @OnClick(R.id.subscribe_upsell_not_now)
    public void onClickNotNow(View view) {
        incrementCreatedCount();
        setResult(-2);
        finish();
    }

    @Override
    @Subscribe
    public void onNetworkStateChange(NetworkEvents.NetworkStateChangeEvent networkStatusEvent) {
        // Only events flagged as connected are handled, and the monitor is asked again. The
        // offline dialog is shown if the monitor still reports no network and dismissed if it
        // reports one while the dialog is up; disconnect events are ignored here.
        if (networkStatusEvent.connected) {
            if (!NetworkStateMonitor.isNetworkConnected()) {
                OfflineDialog.showIfAbsent(this);
            }

            if (NetworkStateMonitor.isNetworkConnected() && OfflineDialog.isShowing(this)) {
                OfflineDialog.dismissIfShowing(this);
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        Rect outRect = new Rect();
        View v = findViewById(R.id.subscribe_upsell_wrapper);

        if (v != null) {
            // Every touch event, not only the first press, is checked against the wrapper's
            // visible rectangle; one landing outside closes the screen and is consumed. If the
            // wrapper is not found, dispatch proceeds normally.
            v.getGlobalVisibleRect(outRect);

            if (!outRect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                incrementCreatedCount();
                finish();
                return true;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void finish() {
        super.finish();
        // Disabling the exit animation here covers every path that closes the screen, since they
        // all go through finish.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onBackPressed() {
        incrementCreatedCount();
        super.onBackPressed();
    }

    /**
     * Opens the deep-link destination before the screen closes. With a title it uses
     * IssuesActivity's deep-link intent; without one it restarts the Library in a cleared task.
     * With no deep link it does nothing.
     */
    private void incrementCreatedCount() {
        if (deeplink == null) {
            return;
        }

        Intent intent;
        if (title != null) {
            intent = IssuesActivity.createDeepLinkIntent(this, title, deeplink);
        } else {
            intent = new Intent(this, Library.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        startActivity(intent);
    }
}
