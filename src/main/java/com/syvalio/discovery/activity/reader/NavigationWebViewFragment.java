/*
 * Shows a linked URL inside the reader in a WebView with JavaScript, zoom and storage enabled. The
 * URL is loaded on each onStart and replaced by an empty document on onStop. On destroy, the
 * reader's current page is told it is visible again. Links the page follows are routed by
 * ReaderWebViewClient: video URLs go to the reader's content fragment, and everything else loads
 * in place.
 */
package com.syvalio.discovery.activity.reader;

import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syvalio.discovery.R;
import com.syvalio.discovery.activity.reader.action.PageVisibleEvent;
import com.syvalio.discovery.content.model.PageIndex;
import com.syvalio.discovery.utils.StringUtil;

public class NavigationWebViewFragment extends Fragment {
	public static final String TAG = StringUtil.buildLogTag(NavigationWebViewFragment.class);

	private WebView webView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_webview, container, false);

		webView = (WebView) view.findViewById(R.id.my_webview);
		View close = view.findViewById(R.id.closeButton);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The immediate pop removes this fragment synchronously, before the click handler
				// returns.
				getFragmentManager().popBackStackImmediate();
			}
		});

		WebSettings s = webView.getSettings();
		s.setJavaScriptEnabled(true);
		// Pinch zoom stays available, while setDisplayZoomControls(false) hides the on-screen zoom
		// buttons.
		s.setBuiltInZoomControls(true);
		// A wide viewport together with overview mode fits pages wider than the screen to its
		// width.
		s.setUseWideViewPort(true);
		s.setLoadWithOverviewMode(true);
		s.setDisplayZoomControls(false);
		s.setJavaScriptCanOpenWindowsAutomatically (false);
		s.setPluginState(WebSettings.PluginState.ON);
		// This setting exists only from API level 16 (JELLY_BEAN), hence the version check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			s.setAllowUniversalAccessFromFileURLs(true);
		}
		s.setDatabaseEnabled(true);
		s.setDomStorageEnabled(true);
		s.setAppCacheEnabled(true);
		s.setGeolocationEnabled(true);
		s.setLoadsImagesAutomatically(true);

		webView.setWebViewClient(new ReaderWebViewClient());
        webView.setWebChromeClient(new NIMWebChromeClient(getActivity()));
		// Mixed content modes exist only from API level 21 (LOLLIPOP), hence the version check.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
		}

		return view;
	}
	
	public static NavigationWebViewFragment newInstance(String url) {
		NavigationWebViewFragment fragment = new NavigationWebViewFragment();
		Bundle args = new Bundle();
		args.putString("key_url", url);
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Loading here rather than in onCreateView means each return from a stop reloads the page
		// from the start.
		webView.loadUrl(getArguments().getString("key_url"));
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Forwards the lifecycle so the WebView resumes the timers and media it suspended in
		// onPause.
		webView.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		webView.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
		//stop webview video playing
		webView.loadData("","text/html", null);
	}
	
	@Override
	public void onDestroy() {
		// pageController へのページ訪問情報を送信する
		NIMReader reader = (NIMReader) this.getActivity();
		PageController pageController = reader.pageController;
		PageIndex pageIndex = PageIndex.of(pageController.getPageNumber(), pageController.getOrientation());
		// Same page-visible notification as in the video fragment, sent only in READ mode.
		if (pageController.getMode() == PageController.Mode.READ) {
			PageVisibleEvent pagevisibleEvent = new PageVisibleEvent(pageIndex, pageController.getCurrentPage());
			pageController.postToPage(pageIndex, pagevisibleEvent);
		}
		
		// Destroyed after the event is posted, and last because nothing may use the WebView
		// afterwards.
		webView.destroy();
		super.onDestroy();
	}
	
	protected class ReaderWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView webView, String url) {
			NIMReader reader = (NIMReader) getActivity();
			// Returning true tells the WebView that the reader's content fragment has taken over
			// the video URL.
			if (NIMReaderContentFragment.isVideoUrl(url)) {
				reader.contentFragment.openUrl(url, true, false);
				return true;
			} else {
				webView.loadUrl(url);
				return false;
			}
		}

		@Override
		public void onReceivedSslError(WebView webView, SslErrorHandler handler, SslError error) {
			Log.w(TAG, "SSL Error: " + error);
			// The default WebViewClient cancels the load, so SSL errors are logged and then
			// refused.
			super.onReceivedSslError(webView, handler, error);
		}
	}
}
