/*
 * A flipbook whose frames follow a MediaPlayer: the frame index is the playback position divided
 * by flipInterval. The first flip is delayed by the position's remainder within a frame.
 * setMediaPlayer must be called before playback becomes active or syncPageToPlayback runs, since
 * both read the player. Taps, swipes and autoplay are all turned off.
 */
package com.syvalio.discovery.activity.reader.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Message;

public class AudioImageSequenceView extends AbstractImageSequenceView
{

	@SuppressWarnings("UnusedDeclaration")
	private static final String TAG = AudioImageSequenceView.class.getSimpleName();
	private MediaPlayer mediaPlayer;

	public AudioImageSequenceView(final Context context)
	{

		super(context);
	}

	public void setMediaPlayer(final MediaPlayer mediaPlayer)
	{

		this.mediaPlayer = mediaPlayer;
	}

	@Override
	protected final void updatePlayback()
	{
		final boolean shouldBeRunning = visible && started && screenOn;

		if (shouldBeRunning != running)
		{
			if (shouldBeRunning)
			{
				// 1: flip frame, 2: snap to audio position
				Message msg = handler.obtainMessage(1);
				// Example: position 1000 ms with interval 66 gives 1000 % 66 - 1 = 9 ms.
				int delay = mediaPlayer.getCurrentPosition() % flipInterval - 1;
				handler.sendMessageDelayed(msg, delay);
			}
			else
			{
				handler.removeMessages(1);
				// Stopping also cancels a pending snap.
				handler.removeMessages(2);
			}
			running = shouldBeRunning;
		}
	}

	public final void syncPageToPlayback()
	{

		Message msg = handler.obtainMessage(2);
		// Example: position 1000 ms with interval 66 selects frame 15, which the snap message then
		// shows through wrapIndex.
		queuedIndex = mediaPlayer.getCurrentPosition() / flipInterval;
		handler.sendMessage(msg);
	}

	@Override
	public final boolean isTapToPlay()
	{

		return false;
	}

	@Override
	public final boolean isSwipeEnabled()
	{

		return false;
	}

	@Override
	public final boolean isAutoPlayEnabled()
	{

		return false;
	}
}
