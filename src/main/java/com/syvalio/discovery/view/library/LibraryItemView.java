/*
 * Shows one issue as a card: a cover area with a height of four thirds of its width, above a text
 * area with a label, a progress bar and an action button. bind stores the issue, its favorite flag
 * and its label, then calls refreshState. refreshState also runs each time the view is attached.
 * It picks the button icon and the progress display from the issue's content status and download
 * command. While a download is in progress, the view subscribes to that container's status
 * updates. The subscription is disposed when the issue changes, the download stops or the view is
 * detached. Event-bus registration follows attach and detach.
 */
package com.syvalio.discovery.view.library;

import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v7.widget.CardView;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.syvalio.discovery.NimEnv;
import com.syvalio.discovery.R;
import com.syvalio.discovery.event.Events;
import com.syvalio.discovery.model.ContentStatus;
import com.syvalio.discovery.model.Issue;
import com.syvalio.discovery.service.issue.DownloadCommand;
import com.syvalio.discovery.utils.NetworkStateMonitor;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class LibraryItemView extends CardView {
    @BindView(R.id.action_menu)
    protected ImageView actionButton;
    @BindView(R.id.image_overlay)
    protected View imageOverlay;
    /**
     * Set by bind and read by refreshState and bindFavorite.
     */
    protected boolean favorited;
    protected Issue issue;
    private Spanned label;
    /**
     * Id of the issue that the current subscription follows; it is set together with the
     * subscription and cleared on dispose.
     */
    String issueId;
    @BindView(R.id.library_item_download_progress)
    ProgressBar downloadBar;
    @BindView(R.id.library_download)
    TextView downloadTextView;
    @BindView(R.id.library_item_download_wrapper)
    ViewGroup downloadingFlag;
    @BindView(R.id.library_item_text)
    TextView itemLabel;
    @BindView(R.id.library_item_image_overlap)
    View remainderParent;
    @BindView(R.id.library_item_image)
    View imageParent;
    @BindView(R.id.library_item_thumbnail)
    ImageView thumbnailView;

    /**
     * Non-null only while a status update subscription is active for an in-progress download.
     */
    Disposable subscription;
    /**
     * Keeps Events registration to a single register and a single unregister per attach and detach
     * cycle.
     */
    private boolean attached = false;

    public void setStackedIssues(boolean stackedIssues) {
        this.stacked = stackedIssues;
    }

    /**
     * When true, refreshState ends by showing the favorite star on the action button in place of
     * the download icons.
     */
    public boolean stacked;


    public LibraryItemView(Context context) {
        super(context, null, 0);
        inflate(context, R.layout.view_library_item_vertical, this);
        ButterKnife.bind(this);
        // On API 21 and 22 only, the action icon is stretched to fit the button.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1) {
            actionButton.setScaleType(ImageView.ScaleType.FIT_XY);
        }
        TypedValue outValue = new TypedValue();
        // Resolves the theme's selectableItemBackground so its drawable can serve as the card's
        // touch-feedback foreground.
        getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
        setFocusable(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setForeground(getContext().getDrawable(outValue.resourceId));
            // Moves the ripple hotspot to the touch point. Returning false lets the event continue
            // to normal touch and click handling.
            setOnTouchListener(new View.OnTouchListener() {
                @TargetApi(21)
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    getForeground().setHotspot(event.getX(), event.getY());
                    return false;
                }
            });
        } else {
            // Before API 21, the older getDrawable call is used, and corner-overlap padding is
            // turned off.
            setForeground(getContext().getResources().getDrawable(outValue.resourceId));
            setPreventCornerOverlap(false);
        }
        // The spinner is looked up directly rather than bound, and its indeterminate drawable is
        // tinted with the download_text color.
        ProgressBar downloadProgress = (ProgressBar) findViewById(R.id.library_item_spinner);
        downloadProgress.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.download_text), PorterDuff.Mode.SRC_ATOP);

    }


    public LibraryItemView(Context context, boolean isStacked) {
        this(context);
        this.setStackedIssues(isStacked);
    }

    public void setActionOnClickListener(OnClickListener onClickListener) {
        actionButton.setOnClickListener(onClickListener);
        // The button is clickable only while a listener is set; passing null disables clicks.
        actionButton.setClickable(onClickListener != null);
    }

    @Override
    public void setSelected(boolean selected) {
        // Selection is shown as the activated state, together with card and overlay colors.
        setActivated(selected);
        setCardBackgroundColor(getContext().getResources().getColor(selected ? R.color.library_card_select_background : R.color.library_card_background));
        imageOverlay.setBackgroundColor(getContext().getResources().getColor(selected ? R.color.select_filter_icon : R.color.unselect_filter_icon));
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // The width is taken from the spec whatever its mode. Before API 21 the horizontal padding
        // is subtracted; for example, width 300 with 8 px padding on each side leaves 284, and the
        // image height becomes 4 × 284 / 3 = 378.
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int margin = w;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

            margin -= getPaddingLeft() + getPaddingRight(); // Padding on system
        }
        int imgHeight = (4 * margin) / 3; // Aspect ratio
        imageParent.measure(MeasureSpec.makeMeasureSpec(margin, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(imgHeight, MeasureSpec.EXACTLY));
        // A mode of 0 is MeasureSpec.UNSPECIFIED, so the text area picks its own height at the
        // fixed width.
        remainderParent.measure(MeasureSpec.makeMeasureSpec(margin, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, 0));


        // The total height is the image plus the measured text area, with vertical padding added
        // back before API 21.
        int h = imgHeight + remainderParent.getMeasuredHeight();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            h += (getPaddingTop() + getPaddingBottom());
        }

        setMeasuredDimension(w, h);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

        // Repeats the onMeasure arithmetic so each child is placed exactly where it was measured;
        // the text area starts right below the image.
        int margin = right - left;
        int pTop = 0;
        int pLeft = 0;

        // Take into account the padding on older devices with no native support,
        // where we added it manually.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            margin -= getPaddingLeft() + getPaddingRight(); // Padding on system
            pLeft = getPaddingLeft();
            pTop = getPaddingTop();
        }

        // Image height is 4/3 of its width
        int imgHeight = (4 * margin) / 3;

        imageParent.layout(pLeft, pTop, pLeft + margin, pTop + imgHeight);
        remainderParent.layout(pLeft, pTop + imgHeight, pLeft + margin, pTop + imgHeight + remainderParent.getMeasuredHeight());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touch handling is left entirely to CardView.
        boolean res = super.onTouchEvent(event);
        event.getAction();
        return res;


    }


    public ImageView getThumbnailView() {
        return thumbnailView;
    }

    public void bind(Issue issue, boolean favorited, Spanned label) {
        this.issue = issue;
        this.favorited = favorited;
        this.label = label;
        refreshState();
    }

    /**
     * Expects bind to have set issue, since issue is read without a null check; onAttachedToWindow
     * calls this method too.
     */
    public void refreshState() {
        int stackedIcon = R.drawable.ic_folder_none, downloadDrawable;
        // Offline, the downloading flag is hidden and no icon is chosen here; the offline icon is
        // set at the end for non-stacked cards.
        if (!NetworkStateMonitor.isNetworkConnected()) {
            downloadingFlag.setVisibility(View.GONE);
        } else {


            // Online, there are three cases: a complete download shows a check, no download
            // command shows a download icon, and an active command shows a pause icon with the
            // flag and status text visible.
            if (issue.getContentStatus().getState() == ContentStatus.State.COMPLETE) {
                downloadDrawable = stacked ? stackedIcon : R.drawable.ic_check;
                actionButton.setImageResource(downloadDrawable);
                downloadingFlag.setVisibility(View.GONE);
                actionButton.setContentDescription("remove");
            } else if (issue.getDownloadCommand() == null) {
                downloadDrawable = stacked ? stackedIcon : R.drawable.ic_action_download;
                actionButton.setImageResource(downloadDrawable);
                downloadingFlag.setVisibility(View.GONE);
                actionButton.setContentDescription("download");
            } else {
                downloadDrawable = stacked ? stackedIcon : R.drawable.ic_action_pause;
                actionButton.setImageResource(downloadDrawable);
                downloadingFlag.setVisibility(View.VISIBLE);
                downloadTextView.setText(issue.getDownloadCommand().status.statusStringResId);
                actionButton.setContentDescription("pause");
            }
        }
        // A complete issue shows a full bar of 1/1. Partial or processing content shows its
        // normalized progress, or a reset bar at 0 when that progress is 0. In other states the
        // bar is hidden when there is no command, and reset otherwise.
        switch (issue.getContentStatus().getState()) {
            case COMPLETE:
                downloadBar.setVisibility(View.VISIBLE);
                downloadBar.setProgress(1);
                downloadBar.setMax(1);
                break;
            case PARTIAL:
            case PROCESSING:
                int progress = issue.getContentStatus().getNormalizedProgress(false, null);
                if (progress > 0) {
                    downloadBar.setVisibility(View.VISIBLE);
                    downloadBar.setMax(issue.getContentStatus().getNormalizedProgressMax());
                    downloadBar.setProgress(progress);
                } else {
                    resetProgress();
                }
                break;
            default:
                if (issue.getDownloadCommand() == null) {
                    downloadBar.setVisibility(View.INVISIBLE);
                } else {
                    resetProgress();
                }
                break;
        }


        // Status updates are followed only while the command is INPROG; any other case disposes
        // the subscription below.
        if (issue.getDownloadCommand() != null && issue.getDownloadCommand().status == DownloadCommand.DownloadStatus.INPROG) {
            // A recycled view may still hold a subscription for a different issue, so that one is
            // disposed before subscribing again.
            if (subscription != null && !issueId.equals(issue.getIssueId())) {
                disposeSubscription();
            }
            if (subscription == null) {
                issueId = issue.getIssueId();
                // Status loading runs on AsyncTask's serial executor, and results are delivered on
                // the main thread, where the views are changed.
                subscription = ContentStatus.getById(issue.getContainerId()).subscribeOn(Schedulers.from(AsyncTask.SERIAL_EXECUTOR))
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(status -> {
                                    // Each update is stored on the issue, so a later refreshState
                                    // reads the latest state.
                                    issue.setContentStatus(status);
                                    int progress = status.getNormalizedProgress(false, null);
                                    if (progress > 0) {
                                        // On a phone outside portrait orientation, the progress is
                                        // set directly; otherwise it animates over 100 ms with
                                        // deceleration.
                                        if ((getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT && NimEnv.isPhone())) {
                                            downloadBar.setProgress(progress);
                                        } else {
                                            ObjectAnimator animation = ObjectAnimator.ofInt(downloadBar, "progress", progress); // animate towards the new progress value
                                            animation.setDuration(100); //in milliseconds
                                            animation.setInterpolator(new DecelerateInterpolator());
                                            animation.start();
                                        }

                                    } else
                                        resetProgress();
                                    downloadBar.setContentDescription(Integer.toString(progress));

                                }
                        );
            }
        } else {
            disposeSubscription();
        }
        itemLabel.setText(label);

        // Stacked cards replace whatever icon was chosen above with the favorite star, and skip
        // the offline icon choice.
        if (stacked) {
            bindFavorite();
            itemLabel.setText(label);
            return;
        } else {

            // Offline, the icon is a check for complete content and a file-download icon for
            // anything else.
            if (!NetworkStateMonitor.isNetworkConnected()) {
                switch (issue.getContentStatus().getState()) {
                    case COMPLETE:
                        actionButton.setImageResource(R.drawable.ic_check);
                        break;
                    default:
                        actionButton.setImageResource(R.drawable.ic_action_file_download);
                        break;
                }
            }
        }
    }

    /**
     * Sets favorite drawable
     */
    protected final void bindFavorite() {
        int vis = this.favorited ? R.drawable.ic_action_rating_important : R.drawable.ic_action_rating_not_important;
        actionButton.setContentDescription(this.favorited ? "favorited" : "unfavorited");
        actionButton.setImageResource(vis);
        actionButton.setVisibility(View.VISIBLE);
    }


    /**
     * Shows an empty bar on a scale of 1000, the state used when a download exists but has no
     * measurable progress yet.
     */
    private void resetProgress() {
        downloadBar.setVisibility(View.VISIBLE);
        downloadBar.setProgress(0);
        downloadBar.setMax(1000);
    }

    /**
     * Safe to call repeatedly: it does nothing when there is no subscription, and it clears
     * issueId along with it.
     */
    public final void disposeSubscription() {
        if (subscription != null) {
            subscription.dispose();
            subscription = null;
            issueId = null;
        }
    }

    public final void unregisterEvents() {
        if (attached) {
            Events.unregister(this);
            attached = false;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        disposeSubscription();
        unregisterEvents();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registers only once per attach, then refreshes the view so that status changes made
        // while detached are shown.
        if (!this.attached) {
            Events.register(this);
            this.attached = true;
        }
        refreshState();
    }

    /**
     * Reads the bound issue rather than the issueId field, which is null whenever no subscription
     * is active.
     */
    public String getIssueId() {
        return this.issue.getIssueId();
    }

    /**
     * Returns its argument unchanged.
     */
    public static int identity(int value) {
        return value;
    }
}
