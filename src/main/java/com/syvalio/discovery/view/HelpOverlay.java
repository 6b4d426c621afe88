/*
 * Shows a help layer inside a given FrameLayout. A round snapshot of the view with id help_anchor,
 * the spotlight, is laid exactly over that view, and the message and close button are aligned to
 * it. show inflates the layer, then a Handler on the calling thread waits 100 ms before capturing
 * the anchor and positioning everything. On Lollipop and later the layer opens with a circular
 * reveal from the anchor and close runs the reverse reveal before dismiss. Earlier versions fade
 * the text in and close calls dismiss directly.
 */
package com.syvalio.discovery.view;

import com.syvalio.discovery.R;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvalio.discovery.NimApplication;

public class HelpOverlay {
	private final FrameLayout container;
	private final View overlayView;
	private final TextView messageView;
	private final ImageView spotlight;
	private final int anchorId;
	private View anchorView;
	private DialogInterface.OnDismissListener dismissListener;
	/**
	 * Holds the reverse (closing) reveal built during opening. hide starts it once and then nulls
	 * it. It stays null before Lollipop or if no anchor is found.
	 */
	private Animator revealAnimator = null;

	private HelpOverlay(FrameLayout container, float elevation, DialogInterface.OnDismissListener dismissListener) {
		this.container = container;
		anchorId = R.id.help_anchor;
		this.dismissListener = dismissListener;

		View.inflate(container.getContext(), R.layout.help_overlay, container);
		overlayView = container.findViewById(R.id.help_overlay);
		// Consumes every touch, so views under the overlay cannot be touched while it is visible.
		overlayView.setOnTouchListener(new EmptyOnTouchListener());

		messageView = overlayView.findViewById(R.id.help_message);
		messageView.setText(R.string.help_overlay_message);

		// Added after the overlay with the same elevation, so it draws on top of it.
		spotlight = new ImageView(container.getContext());
		container.addView(spotlight);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			overlayView.setElevation(elevation);
			spotlight.setElevation(elevation);
		}

		// The delay lets layout finish, so the anchor has a size and a window position.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				anchorView = container.findViewById(anchorId);
				if (anchorView != null) {
					// The drawing cache is switched on just to take the snapshot, and the original
					// flag is restored afterwards.
					boolean isDrawingCacheEnabled = anchorView.isDrawingCacheEnabled();
					anchorView.setDrawingCacheEnabled(true);
					Bitmap cache = anchorView.getDrawingCache();
					if (cache != null) {
						// The cached bitmap is copied before the cache flag is restored.
						Bitmap bmp = Bitmap.createBitmap(cache);
						Bitmap roundedBmp = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), bmp.getConfig());
						Canvas canvas = new Canvas(roundedBmp);
						// The white fill shows through transparent parts of the snapshot inside
						// the circle.
						canvas.drawColor(Color.WHITE);
						canvas.drawBitmap(bmp, 0, 0, null);

						RoundedBitmapDrawable rounded = RoundedBitmapDrawableFactory.create(
								NimApplication.getInstance().getResources(), roundedBmp);
						// A radius of half the width turns a square snapshot into a circle; a 96
						// px snapshot gets radius 48.
						rounded.setCornerRadius((float) bmp.getWidth() / 2);
						rounded.setAntiAlias(true);
						spotlight.setImageDrawable(rounded);
					}
					anchorView.setDrawingCacheEnabled(isDrawingCacheEnabled);
					final int[] elementPosition = new int[2];
					anchorView.getLocationInWindow(elementPosition);
					// Centre in window coordinates. Subtracting the container's window origin
					// converts it to container coordinates. Example: a 96×96 anchor at (800, 300)
					// has its centre at (848, 348); with the container at (0, 72), the margins
					// become left 800 and top 276.
					int cx = elementPosition[0] + anchorView.getWidth() / 2;
					int cy = elementPosition[1] + anchorView.getHeight() / 2;
					container.getLocationInWindow(elementPosition);
					int ox = elementPosition[0];
					int oy = elementPosition[1];
					FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(anchorView.getWidth(), anchorView.getHeight());
					layoutParams.leftMargin = (int) (cx - layoutParams.width / 2 - ox);
					layoutParams.topMargin = (int) (cy - layoutParams.height / 2 - oy);
					spotlight.setLayoutParams(layoutParams);

					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) messageView.getLayoutParams();
					// Equals the container width minus the spotlight's left edge minus its width,
					// which is the gap from the spotlight's right edge to the container's right
					// edge. This aligns the message's right edge with the spotlight's. Example:
					// 1080 − 800 − 96 = 184.
					params.rightMargin = ((ViewGroup) spotlight.getParent()).getWidth() - (cx - anchorView.getWidth() / 2) + ox
							- anchorView.getWidth();
					messageView.setLayoutParams(params);

					View closeButton = overlayView.findViewById(R.id.help_close);
					LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) closeButton.getLayoutParams();
					params2.rightMargin = params.rightMargin;
					closeButton.setLayoutParams(params2);

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						// Distance from the centre to the farthest container corner, so the reveal
						// covers the whole layer. Example: centre (848, 348) in a 1080×1920
						// container gives hypot(848, 1572) ≈ 1786.
						float radius = (float) Math.hypot(Math.max(cx, container.getWidth() - cx), Math.max(cy, container.getHeight() - cy));
						Animator animator = ViewAnimationUtils.createCircularReveal(overlayView,
								(int) (cx - ox), (int) (cy - oy), anchorView.getWidth() / 2.0f, radius);
						animator.setDuration(400);
						// Same centre as the opening reveal, but shrinking from the full radius
						// back to the anchor's radius. It is started later by hide.
						revealAnimator = ViewAnimationUtils.createCircularReveal(overlayView,
								(int) (cx - ox), (int) (cy - oy), radius, anchorView.getWidth() / 2.0f);
						animator.addListener(new RevealListener());
						animator.start();
					} else {
						// Close calls dismiss directly here because revealAnimator stays null, so
						// hide would return without doing anything.
						fadeIn(messageView, closeButton);
						closeButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dismiss();
							}
						});
					}
				}
			}
		}, 100);
	}

	public static HelpOverlay show(FrameLayout container, float elevation, DialogInterface.OnDismissListener dismissListener) {
		return new HelpOverlay(container, elevation, dismissListener);
	}

	/**
	 * Fades both views from 0.2 alpha to fully opaque over 100 ms.
	 */
	private static void fadeIn(View messageView, View closeButton) {
		messageView.setAlpha(0.2f);
		messageView.animate().alpha(1f).setDuration(100).start();
		closeButton.setAlpha(0.2f);
		closeButton.animate().alpha(1f).setDuration(100).start();
	}

	public final void hide() {
		if (revealAnimator == null) {
			return;
		}
		// dismiss runs only when the reverse reveal ends. Nulling the field makes later hide calls
		// return at once. The spotlight fades out alongside the reveal.
		revealAnimator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				dismiss();
			}
		});
		revealAnimator.start();
		revealAnimator = null;
		spotlight.animate().alpha(0).start();
	}

	/**
	 * Hides the views but leaves them in the container. The listener receives null for the dialog
	 * and is then cleared, so it fires at most once.
	 */
	public final void dismiss() {
		overlayView.setVisibility(View.GONE);
		spotlight.setVisibility(View.GONE);
		if (dismissListener != null)
			dismissListener.onDismiss(null);
		dismissListener = null;
	}

	private static class EmptyOnTouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return true;
		}
	}

	/**
	 * Runs after the opening reveal: fades in the text and wires the close button to hide.
	 */
	private class RevealListener extends AnimatorListenerAdapter {
		@Override
		public void onAnimationEnd(Animator animation) {
			View closeButton = overlayView.findViewById(R.id.help_close);
			fadeIn(overlayView.findViewById(R.id.help_message), closeButton);
			closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hide();
				}
			});
		}
	}
}
