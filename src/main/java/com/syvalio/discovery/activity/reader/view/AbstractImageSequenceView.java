/*
 * Plays a list of image paths as a flipbook on the main looper, loading each frame through
 * ThumbnailLoader. Frames advance only while the view is visible, started and the screen is on.
 * updatePlayback compares that with running and posts or removes the flip message, and the handler
 * reschedules itself every flipInterval ms until the last frame or the loop limit. Only one frame
 * load is in flight at a time; later requests wait in queuedIndex until the receiver delivers its
 * drawable. Taps can toggle playback, and horizontal drags scrub through frames.
 */
package com.syvalio.discovery.activity.reader.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.widget.AppCompatImageView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.syvalio.discovery.service.image.ThumbnailLoader;

import java.lang.ref.WeakReference;
import java.util.List;

import timber.log.Timber;

public abstract class AbstractImageSequenceView extends AppCompatImageView
{
	private GestureDetector gestureDetector;
	private int gestureStartIndex = 0;
	/**
	 * Last frame requested, set before its drawable arrives; -1 makes the next showPage load
	 * whatever is asked.
	 */
	private int currentIndex = 0;
	private boolean awaitingDown = true;
	/**
	 * Frame requested while another load was in flight; -1 means none, and a newer request
	 * overwrites an older one.
	 */
	protected int queuedIndex = -1;

	protected List<String> imageResources;
	private ThumbnailReceiver thumbnailReceiver = null;

	protected int flipInterval = 66; // delay between frames in milliseconds

	private boolean tapToPlay = false;
	private boolean autoPlayEnabled = false;
	private boolean swipeEnabled = false;
	public boolean stopOnLastFrame = true;
	private boolean wrapToFirstFrame = true;
	/**
	 * Zero or less means no loop limit; see the flip handler.
	 */
	private int loopCount = 1;

	/**
	 * running says whether flip messages are actually scheduled, while started records the
	 * caller's request. The two differ while the view is hidden or the screen is off.
	 */
	protected boolean running = false;
	protected boolean started = false;
	protected boolean visible = false;
	protected boolean screenOn = true;
	protected int loopsCompleted = 0;

	protected final BroadcastReceiver screenReceiver = new BroadcastReceiver()
	{

		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();

			if (Intent.ACTION_SCREEN_OFF.equals(action))
			{
				screenOn = false;
				updatePlayback();
			}
			else if (Intent.ACTION_USER_PRESENT.equals(action))
			{
				// Playback resumes on USER_PRESENT, which comes after unlock, not merely when the
				// screen turns on.
				screenOn = true;
				updatePlayback();
			}
		}
	};
	protected final Handler handler = new ImageSequenceHandler(this, Looper.getMainLooper());

	public AbstractImageSequenceView(final Context context)
	{
		super(context);

		initGestures(context);
	}

	public final void initGestures(final Context context)
	{

		gestureDetector = new GestureDetector(context, new GestureListener());
	}


	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();

		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_USER_PRESENT);

		getContext().registerReceiver(screenReceiver, filter);
		if (isAutoPlayEnabled())
			start();
	}

	@Override
	protected void onDetachedFromWindow()
	{

		super.onDetachedFromWindow();
		// Clearing visible before updatePlayback removes pending flips, so a detached view
		// schedules no more frames.
		visible = false;
		getContext().unregisterReceiver(screenReceiver);
		updatePlayback();
	}

	@Override
	protected void onWindowVisibilityChanged(final int visibility)
	{

		super.onWindowVisibilityChanged(visibility);
		visible = (visibility == VISIBLE);
		updatePlayback();
	}

	public void setFlipInterval(final int flipInterval)
	{

		// Zero or negative values fall back to the 66 ms default.
		this.flipInterval = (flipInterval > 0) ? flipInterval : 66;
	}

	public final void start()
	{
		started = true;
		// Resetting the count lets a finished sequence play its full loopCount again.
		loopsCompleted = 0;
		updatePlayback();
	}

	public final void stop()
	{

		if (started)
		{
			started = false;
			updatePlayback();
			// Dropping the receiver makes onResult ignore a load still in flight and lets the next
			// showPage start a new one.
			thumbnailReceiver = null;
		}
	}

	@Override
	public void onInitializeAccessibilityEvent(AccessibilityEvent event)
	{
		super.onInitializeAccessibilityEvent(event);
		event.setClassName(AbstractImageSequenceView.class.getName());
	}

	@Override
	public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info)
	{
		super.onInitializeAccessibilityNodeInfo(info);
		info.setClassName(AbstractImageSequenceView.class.getName());
	}

	protected void updatePlayback()
	{
		final boolean shouldBeRunning = visible && started && screenOn;

		if (shouldBeRunning != running)
		{
			if (shouldBeRunning)
			{
				Message msg = handler.obtainMessage(ImageSequenceHandler.MSG_FLIP_FRAME);
				handler.sendMessage(msg);
			}
			else
			{
				handler.removeMessages(ImageSequenceHandler.MSG_FLIP_FRAME);
			}
			running = shouldBeRunning;
		}
	}

	public final boolean isStarted()
	{

		return started;
	}

	public void setTapToPlay(final boolean tapToPlay)
	{

		this.tapToPlay = tapToPlay;
	}

	protected boolean isTapToPlay()
	{

		return tapToPlay;
	}

	public boolean isSwipeEnabled()
	{

		return swipeEnabled;
	}

	public void setSwipeEnabled(final boolean swipeEnabled)
	{

		this.swipeEnabled = swipeEnabled;
	}

	public void setStopOnLastFrame(final boolean stopOnLastFrame)
	{

		this.stopOnLastFrame = stopOnLastFrame;
	}

	public void setWrapToFirstFrame(final boolean wrapToFirstFrame)
	{

		this.wrapToFirstFrame = wrapToFirstFrame;
	}

	public int getLoopCount()
	{

		return loopCount;
	}

	public void setLoopCount(final int loopCount)
	{

		this.loopCount = loopCount;
	}

	public boolean isAutoPlayEnabled()
	{

		return autoPlayEnabled;
	}

	public void setImageResources(final List<String> imageResources)
	{

		this.imageResources = imageResources;
		gestureStartIndex = 0;
		currentIndex = 0;
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event)
	{
		// If no ACTION_DOWN was seen since the last ACTION_UP, the first following event of a swipe-enabled
		// sequence is turned into an ACTION_DOWN so that the gesture detector can start tracking.
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
		{
			awaitingDown = false;
		}
		else if (awaitingDown && event.getActionMasked() != MotionEvent.ACTION_UP && isSwipeEnabled())
		{
			event.setAction(MotionEvent.ACTION_DOWN);
			awaitingDown = false;
		}
		else if (event.getActionMasked() == MotionEvent.ACTION_UP)
		{
			awaitingDown = true;
		}

		if (super.onTouchEvent(event)) return true;
		return (isTapToPlay() || isSwipeEnabled()) && gestureDetector.onTouchEvent(event);
	}

	@Override
	public boolean canScrollHorizontally(final int direction)
	{

		return isSwipeEnabled();
	}

	public void setDisplayedChild(final int virtualIndex)
	{

		stopForNewFrame();
		showPage(virtualIndex);
	}

	/**
	 * stop() drops a load still in flight, so its frame is requested afresh.
	 */
	private void stopForNewFrame()
	{
		if (started && thumbnailReceiver != null) currentIndex = -1;
		stop();
	}


	private void showPage(final int virtualIndex)
	{

		// Asking for the frame already requested also cancels any queued one.
		if (currentIndex == virtualIndex)
		{
			queuedIndex = -1;
			return;
		}
		if (thumbnailReceiver == null)
		{
			thumbnailReceiver = new ThumbnailReceiver(handler);
			ThumbnailLoader.getInstance().loadFile(imageResources.get(virtualIndex), thumbnailReceiver, getLayoutParams());
			// Updated as soon as the load starts, so the flip handler advances from the requested
			// frame before it is drawn.
			currentIndex = virtualIndex;
			queuedIndex = -1;
		}
		else
		{
			queuedIndex = virtualIndex;
		}
	}

	private int wrapIndex(final int i)
	{

		int size = imageResources.size();
		if (size == 0) return 0;

		if (wrapToFirstFrame)
		{
			// Wraps in both directions. For example, with size 10, i = -3 gives (-3 + 10) % 10 =
			// 7, and i = 12 gives 2.
			return ((i % size) + size) % size;
		}
		else
		{
			// Clamps instead: with size 10, i = 12 gives 9 and i = -3 gives 0.
			int normalized = (i < size) ? i : size - 1;
			return (normalized < 0) ? 0 : normalized;
		}
	}

	private static class ImageSequenceHandler extends Handler
	{

		public static final int MSG_FLIP_FRAME = 1;
		public static final int MSG_SNAP_TO_AUDIO = 2;
		/**
		 * Held weakly, so queued messages do not keep the view reachable; if the view has been
		 * collected, a message does nothing.
		 */
		private final WeakReference<AbstractImageSequenceView> viewRef;

		public ImageSequenceHandler(final AbstractImageSequenceView view, final Looper looper)
		{

			super(looper);
			viewRef = new WeakReference<AbstractImageSequenceView>(view);
		}

		@Override
		public void handleMessage(final Message msg)
		{

			AbstractImageSequenceView view = viewRef.get();
			if (view == null)
			{
				Timber.d("View reference must have been garbage collected; bailing out!");
				return;
			}
			if (msg.what == MSG_FLIP_FRAME)
			{
				if (view.running)
				{
					//Use the queued index if possible:
					int idx = (view.queuedIndex != -1) ? view.queuedIndex + 1 : view.currentIndex + 1;
					// Stepping one past the end counts a loop. Example with 4 frames, current 3
					// and nothing queued: idx becomes 4 and loopsCompleted becomes 1. With
					// stopOnLastFrame, frame 3 stays and playback stops. Otherwise a loopCount of
					// 1 stops and shows frame 0, while a loopCount of 0 wraps around.
					if (idx == view.imageResources.size())
					{
						view.loopsCompleted++;
						if (view.stopOnLastFrame)
						{
							view.setDisplayedChild(idx - 1);
							return;
						}
						if (view.loopCount > 0 && view.loopsCompleted >= view.loopCount)
						{
							view.stop();
							if (!view.stopOnLastFrame) view.showPage(0);
							return;
						}
					}
					view.showPage(view.wrapIndex(idx));
					// Rescheduling happens only on this path, so each return above ends the flip
					// chain until updatePlayback posts a new message.
					sendMessageDelayed(obtainMessage(MSG_FLIP_FRAME), view.flipInterval);
				}
			}
			else if (msg.what == MSG_SNAP_TO_AUDIO)
			{
				// Shows the frame that syncPageToPlayback stored in queuedIndex, through the same
				// single-load path.
				int index = (view.queuedIndex != -1) ? view.queuedIndex : view.currentIndex;
				view.showPage(view.wrapIndex(index));
			}
			else
			{
				Timber.d("Got unrecognized message type: %s", msg.what);
			}
		}
	}

	private class ThumbnailReceiver extends ThumbnailLoader.ThumbnailReceiver
	{

		public ThumbnailReceiver(final Handler handler)
		{

			super(handler);
		}

		@Override
		protected final void onResult(final Drawable result)
		{

			// Results for a receiver that was replaced, or cleared by stop(), are discarded.
			if (thumbnailReceiver == this)
			{
				// Calls the inherited setter directly, which bypasses any setImageDrawable
				// override in this hierarchy.
				AbstractImageSequenceView.super.setImageDrawable(result);
				if (result == null) Timber.d("Thumbnail retrieval got a null result!");
				thumbnailReceiver = null;
				if (queuedIndex != -1)
				{
					showPage(queuedIndex);
				}
			}
		}
	}

	private final class GestureListener extends GestureDetector.SimpleOnGestureListener
	{

		@Override
		public final boolean onDown(final MotionEvent e)
		{

			gestureStartIndex = currentIndex;
			// Returning true makes onTouchEvent report the down event as consumed, so the rest of
			// the gesture reaches this view.
			return true;
		}

		@Override
		public final boolean onSingleTapUp(final MotionEvent e)
		{

			if (isTapToPlay())
			{
				if (isStarted())
				{
					stop();
				}
				else
				{
					start();
				}
			}
			return true;
		}

		@Override
		public final boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX, final float distanceY)
		{

			if (isSwipeEnabled())
			{
				// Stops any playback while the user scrubs.
				stopForNewFrame();
				// Each frame spans width/size pixels of drag. For example, width 1000 with 20
				// frames is 50 px per frame, so dragging 175 px right from frame 3 gives 3 + 3 =
				// 6. The int cast truncates toward zero.
				int index = gestureStartIndex + ((int) ((e2.getX() - e1.getX()) / ((float) getWidth() / imageResources.size())));
				index = wrapIndex(index);
				showPage(index);
			}
			return true;
		}
	}

}
