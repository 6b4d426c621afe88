/*
 * Keeps AsyncTasks in a synchronized Hashtable under names so they can be cancelled by name; an
 * unknown name gives false.
 */
package com.syvalio.discovery.utils;

import android.os.AsyncTask;

import java.util.Hashtable;
import java.util.Map;

public class AsyncTaskWatcher {

	public Map<String, AsyncTask<?, ?, ?>> tasks = new Hashtable<String, AsyncTask<?, ?, ?>>();

	public final boolean cancelTask(String name) {
		boolean result = false;
		if (tasks.containsKey(name)) {
			// cancel(false) does not interrupt a running task; the entry is removed whatever
			// cancel returns.
			result = tasks.get(name).cancel(false);
			tasks.remove(name);
		}
		return result;
	}
}
