package com.syvalio.discovery.service;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.syvalio.discovery.NIMIntent;
import com.syvalio.discovery.NimApplication;
import com.syvalio.discovery.api.request.CategoriesWebserviceRequest;
import com.syvalio.discovery.api.request.CollectionByIdWebserviceRequest;
import com.syvalio.discovery.api.request.CollectionsByChannelWebserviceRequest;
import com.syvalio.discovery.api.request.IssueByIdWebserviceRequest;
import com.syvalio.discovery.api.request.IssuesWebserviceRequest;
import com.syvalio.discovery.api.request.MyCollectionsWebserviceRequest;
import com.syvalio.discovery.api.request.NewsstandWebserviceRequest;
import com.syvalio.discovery.api.request.PostFavoritesWebserviceRequest;
import com.syvalio.discovery.api.request.WebserviceRequest;
import com.syvalio.discovery.db.EntitlementDatabase;
import com.syvalio.discovery.event.Events;
import com.syvalio.discovery.event.FavoriteChangedEvent;
import com.syvalio.discovery.event.NetworkEvents;
import com.syvalio.discovery.event.SyncEvent;
import com.syvalio.discovery.metrics.AutoDownloadEventData;
import com.syvalio.discovery.metrics.UserAction;
import com.syvalio.discovery.metrics.UserAnalytics;
import com.syvalio.discovery.model.CollectionChannel;
import com.syvalio.discovery.model.Title;
import com.syvalio.discovery.provider.IssueContract;
import com.syvalio.discovery.utils.NetworkStateMonitor;
import com.squareup.otto.Subscribe;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Queue;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Runs queued LibraryRequests one at a time on its own looper thread. The queue is static, so it
 * can be filled before the service exists and outlives any one instance, but not the process. Each
 * enqueued request starts the service once, and each start posts one message that runs one
 * request.
 */
public class LibraryService extends Service {
	/**
	 * This queue is used by the service to manage requested tasks.
	 * All operations on the queue should be synchronized.
	 */
	private static final Queue<LibraryRequest> requestQueue = new ArrayDeque<>();
	
	private Looper looper;
	private ServiceHandler handler;
	/**
	 * stopSelf(-1) stops the service regardless of newer start ids, the same as stopSelf().
	 */
	private static int lastStartId = -1;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// A single dedicated looper keeps webservice calls off the main thread and means requests
		// never run concurrently.
		HandlerThread thread = new HandlerThread("LibraryService");
		thread.start();
		
		looper = thread.getLooper();
		handler = new ServiceHandler(looper);
		
		// Needed for onNetworkStateChange and balanced by unregister in onDestroy.
		Events.register(this);
	}
	
	@Override
	public void onDestroy() {
		Events.unregister(this);
		
		// Quitting drops pending handler messages. Requests still in the static queue remain there
		// and run after the next start.
		looper.quit();
		super.onDestroy();		
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		NIMIntent serviceIntent = NIMIntent.fromAction(intent.getAction());
		
		switch(serviceIntent)
		{
		case UPDATE_ENTITLEMENTS:
			if (NetworkStateMonitor.isNetworkConnected()){
				// Trigger async update
				NewsstandWebserviceRequest request = new NewsstandWebserviceRequest();
				request.trigger = Trigger.PUSH;
				// Forced, so it is queued even when the newsstand data is not stale.
				enqueueRequest(this, new SimpleLibraryRequest(true, request));
			}
			break;
		case HANDLE_LIBRARY_REQUEST:
			// Scheduled to run on looper thread
			Message msg = handler.obtainMessage();
			handler.sendMessage(msg);
			break;
		case SINGLE_LIBRARY_REQUEST:
			WebserviceRequest request = intent.getParcelableExtra("request");
			boolean force = intent.getBooleanExtra("forceUpdate", false);
			if (request != null)
				enqueueRequest(this, new SimpleLibraryRequest(force, request));
			break;
		default:
			Timber.d("Invalid service command: %s", intent.getAction());
			break;
		}
		
		// Not restarted after the process is killed, and the in-memory queue is lost with the
		// process.
		return START_NOT_STICKY;
	}

	
	/**
	 * Checks for a queued entitlements request.
	 * @return True if an equivalent request is already queued.
	 */
	public static boolean syncEntitlements()
	{
		// Only looks in the queue; nothing is enqueued.
		LibraryRequest request = createEntitlementRequest(false);
		
		return isQueued(request);
	}

	private static LibraryRequest createEntitlementRequest(boolean force) 
	{
		if (NimApplication.isLoggedIn())
			return new EntitlementLibraryRequest(force);
		else
			return new EntitlementLibraryRequestBrowse(force);
	}
	
	/**
	 * Checks for a queued request for collections by channel.
	 * @return True if an equivalent request is already queued.
	 */
	public static boolean syncCollectionsByChannel(CollectionChannel channel)
	{
		// Only looks in the queue. The force flag plays no part, because the lookup compares only
		// the wrapped request type.
		LibraryRequest request = new SimpleLibraryRequest(true, new CollectionsByChannelWebserviceRequest(channel));
		
		return isQueued(request);
	}
	
	/**
	 * Checks for a queued request for issues of a single title.
	 * @return True if an equivalent request is already queued.
	 */
	public static boolean syncIssues(long titleId)
	{
		LibraryRequest request = new SimpleLibraryRequest(false, new IssuesWebserviceRequest(titleId));
		
		return isQueued(request);
	}
	
	/**
	 * Creates the intent that requests a newsstand update.
	 */
	public static Intent getUpdateEntitlementsIntent(Context context) {
		return NIMIntent.UPDATE_ENTITLEMENTS.createIntent(context);
	}
	
	/**
	 * Asynchronous request for entitlements.
	 * Will post start and end sync events.
	 */
	public static void updateEntitlements(Context context, boolean force)
	{
		// Offline calls are dropped, not deferred. onNetworkStateChange asks again once connected.
		if(NetworkStateMonitor.isNetworkConnected()) {
			LibraryRequest request = createEntitlementRequest(force);
			
			enqueueRequest(context, request);
		}
	}
	
	/**
	 * Asynchronous request for issues of a single title.
	 * Will post start and end sync events.
	 */
	public static void enqueueIssues(Context context, long titleId, boolean force)
	{
		if(NetworkStateMonitor.isNetworkConnected()) {
			LibraryRequest request = new SimpleLibraryRequest(force, new IssuesWebserviceRequest(titleId));
			
			enqueueRequest(context, request);
		}
	}
	
	/**
	 * Asynchronous request for a single issue by id.
	 */
	public static void enqueueIssue(Context context, String issueId) {
		if(NetworkStateMonitor.isNetworkConnected()) {
			LibraryRequest request = new SimpleLibraryRequest(true, new IssueByIdWebserviceRequest(issueId));
			enqueueRequest(context, request);
		}
	}

	/**
	 * Asynchronous request for category lookup list
	 * Will post start and end sync events.
	 */
	public static void enqueueCategories(Context context)
	{
		if(NetworkStateMonitor.isNetworkConnected()) {
			LibraryRequest request =  new SimpleLibraryRequest(true, new CategoriesWebserviceRequest());
			enqueueRequest(context, request);
		}
	}
	
	/**
	 * Asynchronous request for collections by channel.
	 * Will post start and end sync events.
	 */
	public static void enqueueCollectionsByChannel(Context context, CollectionChannel channel, boolean force)
	{
		if(NetworkStateMonitor.isNetworkConnected()) {
			LibraryRequest request = new SimpleLibraryRequest(force, new CollectionsByChannelWebserviceRequest(channel));
			
			enqueueRequest(context, request);
		}
	}
	
	/**
	 * Asynchronous request for a single collection.
	 * Will post start and end sync events.
	 */
	public static void enqueueCollection(Context context, String collectionId)
	{
		if(NetworkStateMonitor.isNetworkConnected()) {
			LibraryRequest request = new SimpleLibraryRequest(false, new CollectionByIdWebserviceRequest(collectionId));
			
			enqueueRequest(context, request);
		}
	}
	
	/**
	 * Asynchronous request for the user's collections.
	 * Will post start and end sync events.
	 */
	public static void enqueueMyCollections(Context context, boolean force)
	{
		if(NetworkStateMonitor.isNetworkConnected()) {
			LibraryRequest request = new SimpleLibraryRequest(force, new MyCollectionsWebserviceRequest());
			enqueueRequest(context, request);
		}
	}

	/**
	 * Request to mark a set of titles as a favorite.
	 * @param titleIds Titles to mark
	 * @param favorite True to make a favorite, false to remove.
	 */
	public static void setFavoritedTitles(Context context, boolean favorite, Long ...titleIds) {
		setFavoritedTitlesWithAnalytics(context, favorite, true, titleIds);
	}

	/**
	 * Request to mark a set of titles as a favorite. With an option to toggle UserAnalytics.
	 * @param titleIds Titles to mark
	 * @param favorite True to make a favorite, false to remove.
	 * @param trackAnalytics True to send UserAnalytics, false to not include in reading metrics.
	 */
	public static void setFavoritedTitlesWithAnalytics(Context context, boolean favorite, boolean trackAnalytics, Long ...titleIds) {
		ContentValues values = new ContentValues();

		// Read once before the loop, so changes made inside the loop are not reread.
		List<Long> autoDownloadTitleIds = EntitlementDatabase.getInstance().getAutoDownloadTitleIds();

		// Each id is unboxed, so a null element throws NullPointerException. An empty list updates
		// no rows but still posts favorites when online.
		for (long titleId : titleIds) {
			Title.FavoritedState favoritedState = favorite ? Title.FavoritedState.FAVORITE_PENDING : Title.FavoritedState.UNFAVORITE_PENDING;
			// The row is only marked pending here; one server request for all titles follows after
			// the loop.
			values.put(IssueContract.Title.favorite, favoritedState.toString());

			context.getApplicationContext().getContentResolver().update(IssueContract.titleUri(titleId), values, null, null);

			//Signal UI update
			Events.postOnMainThread(new FavoriteChangedEvent(titleId, favoritedState));

			if(trackAnalytics){
				//Log metrics
				UserAnalytics analyticsInstance = UserAnalytics.getInstance();
				UserAction action = favorite ? UserAction.FAVORITE_ADD: UserAction.FAVORITE_DELETE;

				try {
					JSONObject jsonData = new JSONObject();
					jsonData.put("titleId", titleId);
					jsonData.put("articleId", "");
					jsonData.put("issueId", 0);

					analyticsInstance.sendEvent(action, jsonData.toString());
				} catch (JSONException e) {
					// A JSON failure skips only this title's analytics event. The row update and
					// UI event are already done.
					Timber.d(e);
				}
			}

			// Unfavoriting a title also turns off its auto-download
			if(!favorite && autoDownloadTitleIds.contains(titleId)) {
				Title.setAutoDownload(titleId, false);
				Title.sendAutoDownloadMetrics(AutoDownloadEventData.From.UNFAVORITE);
			}
		}

		// Only send favorite request to server if network is connected
		if (NetworkStateMonitor.isNetworkConnected()) {
			// Forced, so it runs even if not stale, and an already queued post gets the flag
			// instead of a duplicate. When offline, the rows stay pending.
			LibraryRequest request = new SimpleLibraryRequest(true, new PostFavoritesWebserviceRequest());
			enqueueRequest(context, request);
		}
	}
	
	
	private static void enqueueRequest(Context context, LibraryRequest request)
	{
		// Unforced requests whose data is still fresh are dropped here.
		if(request.forceSync || request.needsSync()) {
			boolean enqueued = false;
			// Add the request to the queue, replacing active requests if possible
			synchronized (requestQueue) {
				// findQueued takes the same lock again. Java monitors are reentrant, so the lookup
				// and the add happen as one step.
				LibraryRequest active = findQueued(request);
				// An unforced request is added even beside an equal queued one. It rechecks
				// staleness when it runs.
				if(active == null || !request.forceSync) {
					enqueued = true;
					requestQueue.add(request);
				} else {
					// Pass the force flag on to the request already in the queue
					active.setForceSync(request.forceSync);
				}
			}

			if(enqueued) {
				// Signal a sync is happening
				SyncEvent event = request.createSyncEvent(SyncEvent.SyncType.START, SyncEvent.SyncResult.SUCCESS);
				if (event != null)
					Events.postOnMainThread(event);
				
				// Start the service, which will actually do the request
				Intent intent = NIMIntent.HANDLE_LIBRARY_REQUEST.createIntent(NimApplication.getInstance());
				context.startService(intent);
			}
		}
	}
	

	@Subscribe
	public void onNetworkStateChange(final NetworkEvents.NetworkStateChangeEvent event) {
		// Requires both the monitor and the event to report a connection.
		if (NetworkStateMonitor.isNetworkConnected()) {

			if (event.connected) {
				// Use the application context
				updateEntitlements(NimApplication.getInstance(), false);
			}
		}
	}

	/**
	 * Determines if a request of the same type is found in the queue.
	 * @param request Request to look for.
	 * @return True if the queue already contains the request.
	 */
	static private boolean isQueued(LibraryRequest request)
	{
		return findQueued(request) != null;
	}
	
	static private LibraryRequest findQueued(LibraryRequest request)
	{
		LibraryRequest active = null;
		
		// See if the same request is already in the queue.
		synchronized (requestQueue)
		{						
			for(LibraryRequest otherRequest : requestQueue) {
				// Returns the first match in FIFO order.
				if (request.isSameRequestType(otherRequest)) {
					active = otherRequest;
					break;
				}
			}
		}
		
		return active;
	}
	
	private final class ServiceHandler extends Handler {

		public ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public final void handleMessage(Message msg)
		{
			LibraryRequest request = null;
			
			// Dequeue the request and run
			synchronized (requestQueue) {
				// A null poll means this message has no request, and only the stop check runs.
				request = requestQueue.poll();
			}
			
			if (request != null)
				request.sync();
			
			synchronized (requestQueue) {
				// The check holds the queue lock, so a concurrent add is either seen here or
				// followed by its own startService.
				if (requestQueue.isEmpty()) {
					stopSelf(lastStartId);
					lastStartId = -1;
				}
			}
		}
		
	}	
}
