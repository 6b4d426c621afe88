package com.syvalio.discovery.activity.reader;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.SeekBar;

import com.syvalio.discovery.R;
import com.syvalio.discovery.activity.reader.PageController.Mode;
import com.syvalio.discovery.activity.reader.action.BrowsePageEvent;
import com.syvalio.discovery.activity.reader.view.ScrubberBar;
import com.syvalio.discovery.activity.reader.view.SectionWheel;
import com.syvalio.discovery.activity.reader.view.SectionWheelAdapter;
import com.syvalio.discovery.content.model.MagazineModel;
import com.syvalio.discovery.content.model.PageIndex;
import com.syvalio.discovery.metrics.UserAction;
import com.syvalio.discovery.metrics.UserAnalytics;
import com.syvalio.discovery.model.Container;
import com.syvalio.discovery.utils.StringUtil;
import com.squareup.otto.Subscribe;

/**
 * Chrome fragment which is stacked above the NIMReader.  It shows the scrubber bar and the
 * section wheel used to navigate the issue.
 */
public class IssueChromeFragment extends AbsChromeFragment implements AdapterView.OnItemClickListener {
    /**
     * A logging id specific to this class.
     */
    static final String TAG = StringUtil.buildLogTag(IssueChromeFragment.class);

    /**
     * Scrubber progress bar.
     */
    private ScrubberBar scrubberBar;

    /**
     * View that holds the issue chrome fragment.
     */
    private View rootView;

    /**
     * Page controller instance
     */
    PageController pageController;
    /**
     * Maximum page number.
     */
    private int maxPage = 0;
    /**
     * The section wheel.
     */
    SectionWheel sectionWheel;
    /***
     * Currently selected section.
     */
    int selectedPosition = -1;

    /**
     * Default bottom padding of scrubber bar.
     */
    private int bottomPadding = 0;

    /**
     * Creates a new instance of {@link IssueChromeFragment}.
     *
     * @return a new {@link IssueChromeFragment} instance.
     */
    public static IssueChromeFragment newInstance(Container magazine) {
        // Only the container id goes into the arguments. The model itself arrives later through
        // onModelAvailable.
        IssueChromeFragment fragment = new IssueChromeFragment();

        Bundle args = new Bundle();
        args.putString("issueId", magazine.getContainerId());
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host activity must be a NIMReader. The fragment registers on its bus here and
        // unregisters in onDestroyView.
        rootView = inflater.inflate(R.layout.fragment_nim_reader_out, container, false);

        scrubberBar = (ScrubberBar) rootView.findViewById(R.id.scrubber_bar);
        String issueId = getArguments().getString("issueId");
        scrubberBar.setIssueId(issueId);

        sectionWheel = (SectionWheel) rootView.findViewById(R.id.section_wheel);
        sectionWheel.setIssueId(issueId);

        ((NIMReader) getActivity()).registerBus(this);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // pageController is set only by onModelAvailable, so it is still null if the view goes
        // away first.
        if (pageController != null) {
            pageController.unregister(sectionWheel);
            pageController.unregister(scrubberBar);
            pageController.unregister(this);
        }
        ((NIMReader) getActivity()).unregisterBus(this);
        super.onDestroyView();
    }

    @Override
    public final void setModel(final MagazineModel model) {
        super.setModel(model);

        // because we're overlaying the page content, we'll bump the scrubber above the
        // currently displaying page.
        bottomPadding = scrubberBar.getPaddingBottom();
        scrubberBar.setPadding(scrubberBar.getPaddingLeft(),
                scrubberBar.getPaddingTop(), scrubberBar.getPaddingRight(), bottomPadding + page);
        scrubberBar.setPageController(pageController);
        scrubberBar.setMax(maxPage);
        scrubberBar.setOnSeekBarChangeListener(new OnReadScrubberChangeListener());
        scrubberBar.setOnThumbClickedListener(new ScrubberBar.OnThumbClickedListener() {
            @Override
            public void onThumbClicked() {
                // The thumb toggles between READ and BROWSE. An unknown mode falls back to READ.
                Mode newMode;
                switch (pageController.getMode()) {
                    case READ:
                        newMode = Mode.BROWSE;
                        break;
                    case BROWSE:
                        newMode = Mode.READ;
                        break;
                    default:
                        Log.wtf(TAG, "Invalid mode from page controller!");
                        newMode = Mode.READ;
                }
                pageController.setMode(newMode);
            }
        });

        sectionWheel.setAdapter(new SectionWheelAdapter(this.model));
        sectionWheel.setPageController(pageController);
        sectionWheel.setOnItemClickListener(this);
        sectionWheel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // The first selection callback is ignored. Only later selections move the wheel.
            private boolean skipInitial = true;

            @Override
            public void onItemSelected(AdapterView<?> adapterView, final View view,
                                       final int pos, long l) {
                if (skipInitial) {
                    skipInitial = false;
                    return;
                }
                // Any selection clears the position remembered by the last click.
                if (-1 != selectedPosition) {
                    selectedPosition = -1;
                }
                final MagazineModel.IndexEntry indexEntry = (MagazineModel.IndexEntry) sectionWheel.getItemAtPosition(pos);
                if (null == indexEntry) {
                    Log.w(TAG, "SECTION WHEEL no index found");
                    return;
                }
                // An entry maps to a page per orientation. It is null when the section has no page
                // in the current orientation.
                PageIndex targetIndex = indexEntry.getIndex(IssueChromeFragment.this.model.orientation);
                if (null == targetIndex) {
                    Log.w(TAG, "SECTION WHEEL no navNode found");
                    return;
                }
                final int pageNumber = targetIndex.getIndex();
                sectionWheel.onPositionSelected(pageNumber);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        if (sectionWheel == null) {
            Log.w(TAG, "man what?  Section wheel is null.");
        } else {
            SectionWheelAdapter ad = (SectionWheelAdapter) sectionWheel.getAdapter();
            ad.setMagazine(this.model);
        }

        if (scrubberBar == null) {
            Log.w(TAG, "man what?  Scrubber bar is null.");
        } else {
            // The scrubber runs from 0 to pageCount - 1. For example, 40 pages give a max of 39.
            maxPage = model.getCurrentPageCount() - 1;
            scrubberBar.setMax(maxPage);
        }
    }

    @Override
    public final void setPage(int page) {
        super.setPage(page);

        // because we're overlaying the page content, we'll bump the scrubber above the
        // currently displaying page. See above.
        if (null != scrubberBar) {
            scrubberBar.setPadding(scrubberBar.getPaddingLeft(),
                    scrubberBar.getPaddingTop(), scrubberBar.getPaddingRight(), bottomPadding + this.page);
            scrubberBar.requestLayout();
        }
    }

    /**
     * Callback method to be invoked when an item in this AdapterView has been selected via touch.
     * The item is selected by clicking on it.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, final View view, final int pos, long id) {
        // Tapping the item that is already selected toggles the mode. Tapping another item jumps
        // to its page in READ, or moves the wheel in BROWSE.
        selectedPosition = pos;
        MagazineModel.IndexEntry indexEntry = (MagazineModel.IndexEntry) adapterView
                .getItemAtPosition(pos);
        if (null == indexEntry) {
            Log.w(TAG, "SECTION WHEEL no index found");
            return;
        }
        PageIndex targetIndex = indexEntry.getIndex(model.orientation);
        if (null == targetIndex) {
            Log.w(TAG, "SECTION WHEEL no navNode found");
            return;
        }
        final int pageNumber = targetIndex.getIndex();

        Mode newMode = null;
        // Current mode at time of touch event.
        switch (pageController.getMode()) {
            case READ:
                if (((AdapterView) adapterView).getSelectedItemPosition() == pos) {
                    newMode = Mode.BROWSE;
                } else {
                    // A jump in READ mode also notifies chromeClient, even though the mode itself
                    // is unchanged.
                    pageController.setPage(pageNumber);
                    chromeClient.onChromeChanged();
                }
                break;
            case BROWSE:
                if (((AdapterView) adapterView).getSelectedItemPosition() == pos) {
                    newMode = Mode.READ;
                } else {
                    ((SectionWheel) adapterView).onPositionSelected(pageNumber);
                }
                break;
            default:
                Log.wtf(TAG, "Invalid page controller mode!");
                break;
        }

        if (null != newMode) {
            pageController.setMode(newMode);
        }
        UserAnalytics.getInstance().trackPageEvent(UserAction.ON_CLICK_WHEEL, 0L, model.container.getContainerId(), PageIndex.of(pos, pageController.getOrientation()));
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    @Subscribe()
    public void onModelAvailable(MagazineModel model) {
        pageController = ((NIMReader) getActivity()).pageController;
        // A failed registration is logged and the fragment carries on.
        try {
            pageController.register(this);
            pageController.register(scrubberBar);
            pageController.register(sectionWheel);
        } catch (Exception e) {
            Log.w(TAG, "Failed to register for chrome fragment components: " + e.getMessage(), e);
        }
        // setModel runs only once the controller has a magazine.
        if (pageController.getMagazine() != null) {
            setModel(pageController.getMagazine());
        }

    }

    /**
     * Handles updates of scrubber.
     */
    protected class OnReadScrubberChangeListener implements SeekBar.OnSeekBarChangeListener {
        /**
         * Current mode of the PageController at time of touch event.
         * If Non-null, a touch-event is being handled.
         */
        private Mode modeAtTouch;

        /**
         * Whether a browse event is currently being sent.
         */
        private boolean eventSent = false;

        /**
         * Notification that the progress level has changed. Clients can use the fromUser parameter
         * to distinguish user-initiated changes from those that occurred programmatically.
         */
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags navigate. Programmatic progress updates are ignored.
            if (!fromUser) return;
            switch (pageController.getMode()) {
                case BROWSE:
                    // eventSent stops a nested call made while the event is being posted from
                    // sending a second one. It is cleared right after.
                    if (!eventSent) {
                        eventSent = true;
                        pageController.post(new BrowsePageEvent(PageIndex.of(progress, pageController.getOrientation()),
                                pageController.getGroupStartPage(progress)));
                    }
                    eventSent = false;
                    break;
                case READ:
                    // In READ mode, dragging (modeAtTouch set) switches to BROWSE. Progress is
                    // used directly as the page number.
                    if (null != modeAtTouch) {
                        pageController.setMode(Mode.BROWSE);
                    }
                    pageController.setPage(progress);
                    break;
                default:
                    Log.wtf(TAG, "Can't Happen: onProgressChanged: Unknown Mode-" +
                            pageController.getMode());
                    break;
            }
        }

        /**
         * Notification that the user has started a touch gesture. Clients may want to use this to
         * disable advancing the seekbar.
         */
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Set for the duration of a touch gesture and cleared when it ends, so non-null means
            // a drag is in progress.
            modeAtTouch = pageController.getMode();
        }

        /**
         * Notification that the user has finished a touch gesture. Clients may want to use this to
         * re-enable advancing the seekbar.
         */
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            modeAtTouch = null;
        }
    }
}
