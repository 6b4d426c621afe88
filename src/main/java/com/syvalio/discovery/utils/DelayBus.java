/*
 * An Otto Bus that also subscribes to itself to schedule events. A DelayedEvent is held on a
 * main-looper Handler and reposted after its delay. A ListEvent posts its events in order, pausing
 * at any DelayedEvent that wraps a ContinueListEvent, which later resumes the list at the saved
 * position. Leaving or destroying a page removes every scheduled post, which also drops the rest
 * of any paused list.
 */
package com.syvalio.discovery.utils;

import android.os.Handler;
import android.os.Looper;

import com.syvalio.discovery.activity.reader.action.ContinueListEvent;
import com.syvalio.discovery.activity.reader.action.DelayedEvent;
import com.syvalio.discovery.activity.reader.action.DestroyPageEvent;
import com.syvalio.discovery.activity.reader.action.Event;
import com.syvalio.discovery.activity.reader.action.LeavePageEvent;
import com.syvalio.discovery.activity.reader.action.ListEvent;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.squareup.otto.ThreadEnforcer;

import java.util.ArrayList;
import java.util.List;

/**
 * Allows posting events to the Otto event bus
 * after some specified delay interval.
 *
 */
public class DelayBus extends Bus {

	private Handler handler;

	public DelayBus() {
		super();
		init();
	}

	public DelayBus(ThreadEnforcer enforcer, String identifier) {
		super(enforcer, identifier);
		init();
	}

	private void init() {
		handler = new Handler(Looper.getMainLooper());
		// Registering itself routes DelayedEvent, ListEvent and the page events to the handlers
		// below; without it those events would reach only other subscribers.
		register(this);
	}

	// When leaving the page, just kill all pending events.
	@Subscribe
	public void onLeavePageEvent(LeavePageEvent event) {
		handler.removeCallbacksAndMessages(null);
	}

	// Posts the events of the list in order: once it sees a DelayedEvent carrying a
	// ContinueListEvent, it stashes the remainder of the unprocessed events and
	// continues once that delay expires.
	@Subscribe
	public void onListEvent(ListEvent listEvent) {
		postEvents(listEvent.getEvents(), 0);
	}

	// Continues posting the remaining events from a list.
	@Subscribe
	public void onContinueListEvent(ContinueListEvent listEvent) {
		// The stored list is copied so the resumed pass works on a list of its own.
		postEvents(new ArrayList<>(listEvent.events), listEvent.position);
	}

	/**
	 * Example: [A, Delayed(500, Continue), B] posts A, stores position 2 and a copy of the list in
	 * the Continue, posts the Delayed and stops. 500 ms later the Continue is posted, and B
	 * follows. A DelayedEvent wrapping anything else is posted and the loop carries on.
	 */
	private void postEvents(List<Event> events, int position) {
		if (events != null) {
			for (int i = position; i < events.size(); i++) {
				Event e = events.get(i);
				if (e instanceof DelayedEvent) { // suspend event posting until this event is relayed
					DelayedEvent de = (DelayedEvent) e;
					if (de.event instanceof ContinueListEvent) {
						ContinueListEvent cle = (ContinueListEvent) de.event;
						cle.position = i + 1;
						cle.events = new ArrayList<>(events);
						post(e);
						return;
					}
				}
				post(e);
			}
		}
	}

	@Subscribe
	public void onDestroyPageEvent(DestroyPageEvent destroyPageEvent) {
		handler.removeCallbacksAndMessages(null);
	}

	@Subscribe
	public void onDelayedEvent(DelayedEvent delayedEvent) {
		Event event = delayedEvent.event;
		long delayMillis = delayedEvent.delayMillis;
		PostEventRunnable postEventRunnable = new PostEventRunnable(event);
		// The delay counts from now on the main looper; removeCallbacksAndMessages(null) in the
		// page handlers cancels these runnables.
		handler.postDelayed(postEventRunnable, delayMillis);
	}

	private class PostEventRunnable implements Runnable {

		private Object event;

		PostEventRunnable(Object event) {
			this.event = event;
		}

		@Override
		public void run() {
			post(event);
		}
	}
}
