/*
 * Shows an upsell screen for a library mode: the filter type from the arguments selects one index,
 * and both an image array and a string array are read at that index. The sign-in buttons are
 * hidden for logged-in users, and the start-trial button gets an UpsellClickListener.
 */
package com.syvalio.discovery;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.flexbox.FlexboxLayout;
import com.syvalio.discovery.view.library.IssueFilterType;

public class LibraryUpsellFragment extends Fragment {
    @BindView(R.id.upsell_sign_in_layout)
    FlexboxLayout signInLayout;
    @BindView(R.id.upsell_start_trial)
    Button startTrial;
    @BindView(R.id.upsell_text)
    TextView text;

    public static Fragment newInstance(IssueFilterType issueFilterType) {
        Fragment fragment = new LibraryUpsellFragment();
        Bundle args = new Bundle();
        args.putSerializable("filterType", issueFilterType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_library_upsell, container, false);
        // ButterKnife fills signInLayout, startTrial and text, which are all used below.
        ButterKnife.bind(this, view);
        ImageView image = (ImageView) view.findViewById(R.id.image);
        // This relies on newInstance having set the arguments bundle.
        Bundle init = getArguments();
        IssueFilterType pick;
        if (init.containsKey("filterType")) {
            pick = (IssueFilterType) init.getSerializable("filterType");
        } else {
            pick = IssueFilterType.NONE;
        }
        // For example, DOWNLOADED gives index 2 in both arrays; if an entry there is missing, the
        // browse drawable and string are used instead.
        int imageId = resolveResourceId(R.array.browse_upsell_images_drawable, imageIndexFor(pick), R.drawable.image_upsellbrowse);
        int textId = resolveResourceId(R.array.browse_upsell_images_string, imageIndexFor(pick), R.string.upsell_browse);
        if (image != null) {
            image.setImageResource(imageId);
        }
        this.text.setText(textId);
        if (NimApplication.isLoggedIn()) {
            // 8 is View.GONE, so the sign-in layout takes no space.
            this.signInLayout.setVisibility(8);
        }
        this.startTrial.setOnClickListener(new UpsellClickListener(this));
        return view;
    }

    /**
     * DOWNLOADED maps to 2, FAVORITES to 1 and every other type to 0.
     */
    private static int imageIndexFor(IssueFilterType filterType) {
        switch (filterType) {
            case DOWNLOADED:
                return 2;
            case FAVORITES:
                return 1;
            default:
                return 0;
        }
    }

    private int resolveResourceId(int resource, int pos, int fallback) {
        TypedArray imageResourceIds = getResources().obtainTypedArray(resource);
        int imageId = imageResourceIds.getResourceId(pos, fallback);
        // The TypedArray is recycled right after the single read, and the fallback covers a
        // position with no resource.
        imageResourceIds.recycle();
        return imageId;
    }
}
