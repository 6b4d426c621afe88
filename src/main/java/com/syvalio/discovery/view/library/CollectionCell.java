/*
 * Library card that shows a thumbnail, title, link, read time, status flag, note marker and
 * overflow menu for one item. The constructor picks one of two layouts from a styled attribute,
 * binds the views with ButterKnife and tints the opening spinner. bind fills everything for the
 * item and may be called again when the cell is reused. While attached, the cell is registered on
 * the Events bus. Its spinner is set from OpeningManager for the bound itemId on bind and on
 * attach, and is cleared by an OpenCompleteEvent that carries the same id.
 */
package com.syvalio.discovery.view.library;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.bumptech.glide.request.transition.Transition;
import com.syvalio.discovery.NimEnv;
import com.syvalio.discovery.OpeningManager;
import com.syvalio.discovery.R;
import com.syvalio.discovery.event.Events;
import com.syvalio.discovery.event.OpenCompleteEvent;
import com.syvalio.discovery.model.Collection;
import com.squareup.otto.Subscribe;

public class CollectionCell extends FrameLayout {

    @BindView(R.id.image)
    ImageView imageView;
    @BindView(R.id.overlay)
    View overlay;
    @BindView(R.id.title)
    TextView collectionTitleView;
    @BindView(R.id.link)
    TextView linkView;
    @BindView(R.id.bottom_left)
    View bottomLeftView;
    @BindView(R.id.read_time)
    TextView readTimeView;
    @BindView(R.id.dogear)
    ImageView dogear;
    @BindView(R.id.menu)
    View menu;
    @BindView(R.id.flag)
    TextView flag;
    @BindView(R.id.titleName)
    TextView titleName;
    @BindView(R.id.flag_background)
    FrameLayout flagBackground;
    @BindView(R.id.clickContent)
    FrameLayout clickContent;
    @BindView(R.id.openingProgress)
    View openingProgress;
    @BindView(R.id.noteLayout)
    View noteLayout;
    @BindView(R.id.noteText)
    TextView noteText;
    @BindView(R.id.imageGradientOverlay)
    View imageGradientOverlay;

    /**
     * One static instance serves every cell; its disk cache key is the class name, so all cells
     * share cached thumbnails.
     */
    private static final BitmapTransformation thumbnailTransformation = new CollectionCellThumbnailTransformation();

    /**
     * Starts empty and bind never loads an empty URL, so the first non-empty URL always loads, and
     * the same URL given again on rebind is skipped.
     */
    private String currentThumbnailUrl = "";
    /**
     * Guards against registering twice, or unregistering a cell that is not registered, on the
     * Events bus.
     */
    private boolean registeredForEvents = false;
    /**
     * Compared with OpeningManager and with OpenCompleteEvent.containerId to decide whether the
     * opening spinner shows.
     */
    private String itemId;

    /**
     * Glide target that sets the drawable on the image view and then toggles the gradient overlay
     * from the loaded image's shape.
     */
    public class ImageViewTarget extends DrawableImageViewTarget {

        ImageViewTarget(ImageView view) {
            super(view);
        }

        @Override
        public final void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
            Drawable drawable = (Drawable) resource;
            super.onResourceReady(drawable, transition);

            // Hide the image gradient overlay for portrait images and show it for landscape ones.
            boolean shouldToggleGradientOverlay = drawable.getIntrinsicHeight() >= drawable.getIntrinsicWidth();
            imageGradientOverlay.setVisibility(shouldToggleGradientOverlay ? View.GONE : View.VISIBLE);
        }
    }
    /**
     * Reused for every load into this cell, so Glide replaces the request attached to this target.
     */
    private ImageViewTarget imageTarget;

    public CollectionCell(Context context) {
        this(context, null);
    }

    public CollectionCell(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CollectionCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.CollectionCell, defStyleAttr, 0);
        // Reads the attribute at index 2 of the CollectionCell styleable; true inflates
        // view_more_cell instead of view_collection_cell. The TypedArray is recycled before
        // inflating because it is no longer needed.
        boolean compact = ta.getBoolean(2, false);
        ta.recycle();
        if (compact) {
            inflate(context, R.layout.view_more_cell, this);
        } else {
            inflate(context, R.layout.view_collection_cell, this);
        }
        // Binding must follow inflation, and the image target must follow binding, because
        // imageView is null until then.
        ButterKnife.bind(this);

        imageTarget = new ImageViewTarget(imageView);

        setBackgroundResource(R.drawable.rounded_square);

        ProgressBar openingProgressBar = (ProgressBar) openingProgress.findViewById(R.id.progressBar);
        // SRC_ATOP tints the spinner's drawable with the progress_spinner color while keeping its
        // shape.
        openingProgressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.progress_spinner), PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Binds the cell's content.
     *
     * @param flagVisibility If not empty, a flag is shown: "PREMIUM" and "BASIC" get their own labels,
     *                       any other value is shown by its localized collection name.
     */
    public final void bind(final String thumbnailUrl, final String titleHtml, final String link, final String readTime,
                           final boolean read, final OnClickListener clickListener, final int menuResId,
                           final PopupMenu.OnMenuItemClickListener menuClickListener, final String note,
                           final String flagVisibility, final String itemId) {
        // A null titleHtml gives a null title, which hides the title view below.
        Spanned title = titleHtml == null ? null : Html.fromHtml(titleHtml);
        // Reset on every bind; ImageViewTarget shows it again only when a newly loaded image is
        // wider than it is tall.
        imageGradientOverlay.setVisibility(View.GONE);
        this.itemId = itemId;

        // Example: a cell bound to a.jpg and then rebound to a.jpg loads nothing the second time;
        // rebinding to b.jpg loads it, and a null or empty URL leaves the current image in place.
        if (!currentThumbnailUrl.equals(thumbnailUrl) && !TextUtils.isEmpty(thumbnailUrl)) {
            currentThumbnailUrl = thumbnailUrl;
            // The GlideUrl carries NimEnv.getHeaders(), so the image request is sent with those
            // headers.
            GlideUrl glideUrl = new GlideUrl(currentThumbnailUrl, NimEnv.getHeaders());
            Glide.with(getContext())
                .load(glideUrl)
                .apply(RequestOptions.bitmapTransform(thumbnailTransformation))
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(imageTarget);
        }

        // Show the title view only when there is a title
        if (title == null) {
            collectionTitleView.setVisibility(View.GONE);
        } else {
            collectionTitleView.setText(title);
            collectionTitleView.setVisibility(View.VISIBLE);
        }
        if (TextUtils.isEmpty(link)) {
            linkView.setVisibility(View.GONE);
            if (titleName != null) {
                titleName.setVisibility(View.VISIBLE);
                titleName.setText(link);
            }
        } else {
            linkView.setText(link);
            linkView.setVisibility(View.VISIBLE);
        }

        if (TextUtils.isEmpty(readTime)) {
            bottomLeftView.setVisibility(View.GONE);
        } else {
            readTimeView.setText(readTime);
            bottomLeftView.setVisibility(View.VISIBLE);
        }

        // The flag is made INVISIBLE rather than GONE when there is no flag value, so it keeps its
        // space in the layout.
        if (!TextUtils.isEmpty(flagVisibility)) {
            if (flagVisibility.equals("PREMIUM")) {
                flag.setText(R.string.premium);
                flagBackground.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.orange_rounded_label));
            } else if (flagVisibility.equals("BASIC")) {
                flag.setText(R.string.basic);
                flagBackground.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.green_rounded_label));
            } else {
                // Any value other than PREMIUM or BASIC is shown through
                // Collection.getLocalizedName on a blue label.
                String flagText = Collection.getLocalizedName(flagVisibility);
                flag.setText(flagText);
                flagBackground.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.blue_rounded_label));
            }

            flag.setVisibility(View.VISIBLE);
            flagBackground.setVisibility(View.VISIBLE);
        } else {
            flag.setVisibility(View.INVISIBLE);
            flagBackground.setVisibility(View.INVISIBLE);
        }

        // noteLayout and noteText are checked for null before use, and the note marker shows only
        // for a non-empty note.
        if (noteLayout != null) {
            // Make the note icon layout visible if the note is not empty
            if (TextUtils.isEmpty(note)) {
                noteLayout.setVisibility(View.GONE);
            } else {
                noteLayout.setVisibility(View.VISIBLE);
            }
        }

        if (note != null && noteText != null) {
            noteText.setText(note);
            noteText.setVisibility(View.VISIBLE);
        }

        // Setup the dogear
        dogear.setVisibility(View.VISIBLE);
        overlay.setVisibility(View.GONE);

        if (clickListener != null) {
            clickContent.setOnClickListener(clickListener);
            clickContent.setClickable(true);
        }

        if (menuClickListener == null) {
            menu.setVisibility(View.GONE);
        } else {
            menu.setVisibility(View.VISIBLE);
            // The popup is built on each tap from menuResId; when there is no note, the notes item
            // is retitled with the add-note string.
            menu.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    PopupMenu popupMenu = new PopupMenu(getContext(), view);
                    popupMenu.getMenuInflater().inflate(menuResId, popupMenu.getMenu());

                    MenuItem noteItem = popupMenu.getMenu().findItem(R.id.notes);
                    if (TextUtils.isEmpty(note) && noteItem != null) {
                        noteItem.setTitle(R.string.add_collection_note);
                    }

                    popupMenu.setOnMenuItemClickListener(menuClickListener);
                    popupMenu.show();
                }
            });
        }

        setRead(read);
        // Sets the read styling and the opening spinner so a reused cell reflects the new item
        // rather than the previous one.
        setOpening(OpeningManager.isOpeningFor(itemId));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (!registeredForEvents) {
            Events.register(this);
            registeredForEvents = true;
        }

        // Checked again on attach because OpenCompleteEvent is not received while the cell is
        // detached and unregistered.
        setOpening(OpeningManager.isOpeningFor(itemId));
    }

    @Override
    protected void onDetachedFromWindow() {
        if (registeredForEvents) {
            Events.unregister(this);
            registeredForEvents = false;
        }

        super.onDetachedFromWindow();
    }

    @Subscribe
    public void onOpenCompleteEvent(OpenCompleteEvent event) {
        // Only the event for this cell's item clears the spinner; a null containerId or a
        // different id is ignored.
        if (event.containerId != null && event.containerId.equals(itemId)) {
            setOpening(false);
        }
    }

    public void setRead(boolean read) {
        // A read item shows its image at 25 percent opacity and its title in the secondary text
        // color.
        if (read) {
            imageView.setAlpha(0.25f);
            collectionTitleView.setTextColor(getResources().getColor(R.color.NimTextSecondary));
        } else {
            imageView.setAlpha(1f);
            collectionTitleView.setTextColor(getResources().getColor(R.color.NimIntro));
        }
    }

    public void setOpening(boolean opening) {
        openingProgress.setVisibility(opening ? View.VISIBLE : View.GONE);
    }

    public View getOpeningProgress() {
        return openingProgress;
    }

    public void setMenuVisible(boolean visible) {
        menu.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
