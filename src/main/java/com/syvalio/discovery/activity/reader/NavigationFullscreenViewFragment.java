/*
 * Hosts a WebView's fullscreen custom view. newInstance stores the view and its callback, and
 * onCreateView puts the view in a frame with a close button and a root that swallows touches.
 * Orientation is locked while the fragment lives, and the callback is told once, on pause or
 * destroy, that the view was hidden. customViewHidden records whether it has been told, and a
 * fragment without a view pops itself on resume.
 */
package com.syvalio.discovery.activity.reader;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

import com.syvalio.discovery.R;
import com.syvalio.discovery.utils.ActivityUtil;
import com.syvalio.discovery.utils.StringUtil;

/**
 * 全屏目录视图
 */
public class NavigationFullscreenViewFragment extends Fragment {
    public static final String fragmentTag = StringUtil.buildLogTag(NavigationFullscreenViewFragment.class);

    private View customView;
    private WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * True once the callback has been notified or when there was no view to show.
     */
    private boolean customViewHidden;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WindowManager.LayoutParams params = getActivity().getWindow().getAttributes();
        // Zero dim so the window behind is not darkened.
        params.dimAmount = 0;
        getActivity().getWindow().setAttributes(params);

        View rootView = inflater.inflate(R.layout.fragment_custom_video_view, null);
        FrameLayout frameLayout = (FrameLayout) rootView.findViewById(R.id.custom_video_view_frame);
        // The fields are set only by newInstance, so a fragment recreated by the framework has no
        // view; it renders nothing and onResume pops it.
        if (customView == null) {
            customViewHidden = true;
            return null;
        }
        frameLayout.addView(customView);

        View closeImage = rootView.findViewById(R.id.custom_video_view_close);
        closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getFragmentManager().popBackStack();
            }
        });

        // Consumes all touches so they do not reach views beneath the fullscreen layer.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ActivityUtil.lockOrientation(getActivity());
    }

    public static NavigationFullscreenViewFragment newInstance(View viewToAdd, WebChromeClient.CustomViewCallback callback) {
        NavigationFullscreenViewFragment fragment = new NavigationFullscreenViewFragment();
        fragment.customView = viewToAdd;
        fragment.customViewCallback = callback;
        return fragment;
    }

    @Override
    public void onPause() {
        // The flag keeps onCustomViewHidden from being called again in onDestroy.
        if (!customViewHidden) {
            customViewCallback.onCustomViewHidden();
            customViewHidden = true;
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        // Pops the fragment when resumed after its view was hidden, or when it never had one.
        if (customViewHidden) {
            getFragmentManager().popBackStack();
        }
        super.onResume();
    }

    @Override
    public void onDestroy() {
        if (!customViewHidden) {
            customViewCallback.onCustomViewHidden();
        }
        ActivityUtil.unlockOrientation(getActivity());
        super.onDestroy();
    }


}
