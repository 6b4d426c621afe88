/*
 * Shows a bottom sheet offering the installed apps that can receive a share, plus a print tile,
 * for one page image and its article metadata. start packs every value into intent extras, and the
 * listener reads them back later under the same keys. onCreate sizes the window, turns the image
 * path into a FileProvider content URI, and adds one tile per share target that SharingProvider
 * recognises. A tap runs ShareOnClickListener, which prints or launches the provider's intent,
 * sends an analytics event, and slides the sheet away. slideOut animates the content downward and
 * finishes the activity when the animation ends or is cancelled.
 */
package com.syvalio.discovery.activity;

import android.animation.Animator;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.print.PrintHelper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayout;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.syvalio.discovery.R;
import com.syvalio.discovery.content.model.PageStack;
import com.syvalio.discovery.metrics.ItemEventData;
import com.syvalio.discovery.metrics.UserAction;
import com.syvalio.discovery.metrics.UserAnalytics;
import com.syvalio.discovery.sharing.SharingProvider;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

import org.json.JSONException;

import timber.log.Timber;

public class CustomShareActivity extends AppCompatActivity {

    /**
     * Window height fixed in onCreate; slideOut reuses it as the distance to move the content when
     * the panel is expanded.
     */
    private int expandedHeight;
    /**
     * Stays null if the image path is missing or FileProvider rejects it.
     */
    private Uri imageUri;
    private SlidingUpPanelLayout slidingPanel;

    /**
     * Creates intent to this activity for all share versus print flows.
     */
    public static void start(Activity activity, String titleKey, String coverDate, String riUUID,
                              String imagePath, String title, long titleId, String formattedCoverDate, String articleAuthor,
                              String articleExcerpt, String articleName, String pageThumbnailUrl, String issueId,
                              int pageNumber, PageStack.Orientation orientation, String itemType) {
        // The extra keys written here must match the keys read in onCreate and
        // ShareOnClickListener.
        Intent intent = new Intent(activity, CustomShareActivity.class);
        intent.putExtra("tkc", titleKey);
        intent.putExtra("coverDate", coverDate);
        intent.putExtra("riuuid", riUUID);
        intent.putExtra("image", imagePath);
        intent.putExtra("title", title);
        intent.putExtra("title_id", titleId);
        intent.putExtra("formattedCoverDate", formattedCoverDate);
        intent.putExtra("author", articleAuthor);
        intent.putExtra("description", articleExcerpt);
        intent.putExtra("articleName", articleName);
        intent.putExtra("pageThumbnailUrl", pageThumbnailUrl);
        intent.putExtra("issueId", issueId);
        intent.putExtra("page", pageNumber);
        // orientation must be non-null, since its osVal is read directly.
        intent.putExtra("orientation", orientation.osVal);
        intent.putExtra("itemType", itemType);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.share_activity_layout);

        Rect rectangle = new Rect();
        Window window = getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        getWindowManager().getDefaultDisplay().getRectSize(rectangle);
        // Multiplication runs before the integer division, e.g. a 1920-px display gives 1920 * 9 =
        // 17280, then 17280 / 10 = 1728 px.
        expandedHeight = rectangle.height() * 9/10;
        layoutParams.height = expandedHeight;
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        // Bottom gravity with the reduced height anchors the window as a sheet along the lower
        // edge.
        layoutParams.gravity = Gravity.BOTTOM;
        window.setAttributes(layoutParams);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        slidingPanel = findViewById(R.id.share_sliding_container);

        String imagePath = getIntent().getStringExtra("image");
        try {
            // A null path makes new File throw, and getUriForFile throws IllegalArgumentException
            // for a file outside the provider's configured roots; the broad catch covers both,
            // leaving imageUri null.
            File imageFile = new File(imagePath);
            imageUri = FileProvider.getUriForFile(this,
                    getString(R.string.file_provider_authority),
                    imageFile);
        } catch (Exception e) {
            Timber.d(e, "Error getting image.");
        }

        findViewById(R.id.share_close).setOnClickListener((View v) -> onCloseClicked());

        GridLayout grid = findViewById(R.id.share_grid);
        Intent shareIntent = SharingProvider.createShareIntent();
        // Every activity matching the generic share intent is listed, but a tile is added only
        // where SharingProvider maps the activity to a provider, because that provider builds the
        // real intent on click.
        List<ResolveInfo> infos = getPackageManager().queryIntentActivities(shareIntent, 0);
        for(ResolveInfo info : infos) {
            if(info.activityInfo != null) {
                if (SharingProvider.fromActivityInfo(info.activityInfo) != null) {
                    TextView view = (TextView) getLayoutInflater().
                            inflate(R.layout.share_icon, grid, false);
                    view.setText(info.loadLabel(getPackageManager()));
                    Drawable drawable = info.loadIcon(getPackageManager());
                    int iconSize = getResources().getDimensionPixelSize(R.dimen.share_icon_size);
                    // setCompoundDrawables draws the drawable at its current bounds, so the bounds
                    // must be set first or the icon would not be sized as intended.
                    drawable.setBounds(0, 0, iconSize, iconSize);
                    view.setCompoundDrawables(null, drawable, null, null);
                    view.setOnClickListener(new ShareOnClickListener(info));
                    grid.addView(view);
                }
            }
        }

        // The print tile gets a listener with a null ResolveInfo, which is how
        // ShareOnClickListener tells printing apart from sharing.
        if (PrintHelper.systemSupportsPrint()) {
            // Add printer
            TextView view = (TextView) getLayoutInflater().
                    inflate(R.layout.share_icon, grid, false);
            view.setText(R.string.share_item_print);
            Drawable drawable = ResourcesCompat.getDrawable(getResources(),
                    R.drawable.ic_social_share_icon_print, null);
            // getDrawable may return null; setCompoundDrawables accepts null, so the tile then
            // shows its label only.
            if (drawable != null) {
                int iconSize = getResources().getDimensionPixelSize(R.dimen.share_icon_size);
                drawable.setBounds(0, 0, iconSize, iconSize);
            }
            view.setCompoundDrawables(null, drawable, null, null);
            grid.addView(view);
            view.setOnClickListener(new ShareOnClickListener(null));
        }
    }

    final void onCloseClicked() {
        slideOut();
    }

    /**
     * Back does not finish at once; it runs the same slide-out animation as the close button.
     */
    @Override
    public void onBackPressed() {
        slideOut();
    }

    protected final void slideOut() {
        // When expanded, the content moves down by the full window height (1728 px in the example
        // above); otherwise it moves by the panel's collapsed height.
        int translateYby = slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED ?
                expandedHeight :
                slidingPanel.getPanelHeight();

        findViewById(android.R.id.content).animate()
                .translationYBy(translateYby)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        // finish runs when the animation ends and also when it is cancelled, so
                        // the activity closes even if the animation is interrupted.
                        finish();
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                        finish();
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                })
                .start();
    }

    /**
     * Handles one tile; a null resolveInfo means the print tile, any other value is the share
     * target that tile was built for.
     */
    private class ShareOnClickListener implements View.OnClickListener {

        private final ResolveInfo resolveInfo;

        ShareOnClickListener(ResolveInfo resolveInfo) {
            this.resolveInfo = resolveInfo;
        }

        @Override
        public void onClick(View view) {
            String title = getIntent().getStringExtra("title");

            UserAction action;
            if (resolveInfo == null) {
                action = UserAction.PRINT_PAGE;

                PrintHelper p = new PrintHelper(CustomShareActivity.this);
                p.setScaleMode(PrintHelper.SCALE_MODE_FIT);
                p.setColorMode(PrintHelper.COLOR_MODE_COLOR);

                try {
                    // slideOut is the print-finished callback, so the sheet closes only after the
                    // print flow returns. If the URI cannot be opened, the exception is logged and
                    // the sheet stays open.
                    p.printBitmap(title, imageUri, CustomShareActivity.this::slideOut);
                } catch (FileNotFoundException e) {
                    Timber.d(e);
                }
            } else {
                // Tiles exist only for activities where fromActivityInfo returned a provider in
                // onCreate, and the same ActivityInfo is looked up again here.
                Intent intent = SharingProvider.fromActivityInfo(resolveInfo.activityInfo)
                        .createIntent(resolveInfo.activityInfo,
                                imageUri,
                                getIntent().getStringExtra("tkc"),
                                getIntent().getStringExtra("coverDate"),
                                getIntent().getStringExtra("riuuid"),
                                title,
                                getIntent().getStringExtra("formattedCoverDate"),
                                getIntent().getStringExtra("description"),
                                getIntent().getStringExtra("author"),
                                getIntent().getStringExtra("articleName"),
                                getIntent().getStringExtra("pageThumbnailUrl"));
                // The result is recorded now and delivered to the caller when slideOut finishes
                // this activity.
                setResult(RESULT_OK, intent);
                startActivity(intent);
                action = UserAction.SHARE_STORY;
            }

            // Print events carry a null package name.
            String packageName = resolveInfo == null ? null : resolveInfo.activityInfo.packageName;
            try {
                UserAnalytics.getInstance().sendEvent(action,
                        ItemEventData.buildItemJson(getIntent().getStringExtra("itemType"),
                                getIntent().getStringExtra("riuuid"),
                                getIntent().getStringExtra("issueId"),
                                getIntent().getLongExtra("title_id", 0),
                                packageName));
            } catch (JSONException e) {
                Timber.d(e);
            }

            // Printing skips this because its callback already slides the sheet out.
            if (action != UserAction.PRINT_PAGE) {
                slideOut();
            }
        }
    }
}
