/*
 * Plays a video URL full screen over the reader and, when it goes away, tells the reader's current
 * page it is visible again. onCreateView wires the close button, the optional end-of-video
 * listener and the touch handling. onResume loads and starts the video, and onPause stops it. Both
 * exits pop the back stack, twice when the video was opened from the web view fragment.
 */
package com.syvalio.discovery.activity.reader;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.syvalio.discovery.R;
import com.syvalio.discovery.activity.reader.action.PageVisibleEvent;
import com.syvalio.discovery.activity.reader.view.NIMMediaController;
import com.syvalio.discovery.activity.reader.view.NIMVideoView;
import com.syvalio.discovery.activity.reader.view.NIMVideoViewOnClickListener;
import com.syvalio.discovery.content.model.PageIndex;
import com.syvalio.discovery.utils.StringUtil;

public class NavigationVideoViewFragment extends Fragment {
	public static final String TAG = StringUtil.buildLogTag(NavigationVideoViewFragment.class);
	
	private NIMVideoView videoView;
	private NIMMediaController mediaController;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// ダイアログが出た時に背景黒になるのを防ぐ
		WindowManager.LayoutParams params =  getActivity().getWindow().getAttributes();
		// Zero dim leaves the window behind fully visible instead of darkened.
		params.dimAmount = 0.0f;
		getActivity().getWindow().setAttributes(params);
		
		View view = inflater.inflate(R.layout.fragment_video_view, null);
		videoView = (NIMVideoView) view.findViewById(R.id.my_video_view);
		View close = view.findViewById(R.id.closeButton);
		mediaController = new NIMMediaController(getActivity(), (byte) 0);

		// Both flags default to false, because newInstance puts only "key_url" into the arguments.
		// Callers must add these flags themselves.
		final boolean fromWebView = getArguments().getBoolean("fromWebView", false);
		boolean hideWhenFinish = getArguments().getBoolean("hideWhenFinish", false);
		
		// Closing stops playback, hides the controller and pops this fragment. When fromWebView is
		// set, a second pop also removes the web view page that opened the video. The null check
		// covers clicks that arrive after onDestroyView has cleared the fields.
		View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (videoView != null) {
					videoView.stopPlayback();
					mediaController.hide();
				}
				if (getFragmentManager() != null) {
					getFragmentManager().popBackStack();
					if(fromWebView) {
						getFragmentManager().popBackStack();
					}
				}
			}
		};
		
		// Without this listener the last frame stays on screen after playback ends. With it,
		// finishing the video closes the fragment exactly as the close button does.
		if (hideWhenFinish) {
			videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				
				@Override
				public void onCompletion(MediaPlayer mp) {
					if (videoView != null) {
						videoView.stopPlayback();
						mediaController.hide();
					}
					if (getFragmentManager() != null) {
						getFragmentManager().popBackStack();
						if(fromWebView) {
							getFragmentManager().popBackStack();
						}
					}
				}
			});
		}
		
		close.setOnClickListener(onClickListener);
		videoView.setMediaController(mediaController);

		NIMVideoViewOnClickListener onClickListenerVV = new NIMVideoViewOnClickListener(videoView, mediaController);
		// The same listener is set on the root view below, so touches anywhere on the screen reach
		// one handler, which toggles the shared controller.
		videoView.setOnTouchListener(onClickListenerVV);

		
		/* videoViewの下にviewを置いてタッチイベントを受け取るようにする
		 */
		
		view.setOnTouchListener(onClickListenerVV);
		
		return view;
	}
	
	@Override
	public void onDestroyView() {
		// Cleared here so the listeners above skip the stop and hide calls once the view is gone.
		videoView = null;
		mediaController = null;
		super.onDestroyView();
	}

	public static NavigationVideoViewFragment newInstance(String url) {
		NavigationVideoViewFragment fragment = new NavigationVideoViewFragment();
		Bundle args = new Bundle();
		args.putString("key_url", url);
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The URI is set again on every resume, and onPause stops playback. A paused video
		// therefore restarts from the beginning.
		videoView.setVideoURI(Uri.parse(getArguments().getString("key_url")));
		videoView.start();
	}
	
	@Override
	public void onPause() {
		videoView.stopPlayback();
		mediaController.hide();
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		// pageController へのページ訪問情報を送信する
		NIMReader reader = (NIMReader) this.getActivity();
		// The cast assumes the host activity is NIMReader, and any other host throws
		// ClassCastException. The event goes only to the current page, and only in READ mode.
		PageController pageController = reader.pageController;
		PageIndex pageIndex = PageIndex.of(pageController.getPageNumber(), pageController.getOrientation());
		if (pageController.getMode() == PageController.Mode.READ) {
			PageVisibleEvent pagevisibleEvent = new PageVisibleEvent(pageIndex, pageController.getCurrentPage());
			pageController.postToPage(pageIndex, pagevisibleEvent);
		}
		
		super.onDestroy();
	}
}
