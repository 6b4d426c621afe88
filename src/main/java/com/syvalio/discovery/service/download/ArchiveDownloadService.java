package com.syvalio.discovery.service.download;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;

import com.google.auto.value.AutoValue;
import com.google.common.collect.Lists;
import com.syvalio.discovery.ErrorCodes;
import com.syvalio.discovery.NimApplication;
import com.syvalio.discovery.NimEnv;
import com.syvalio.discovery.Property;
import com.syvalio.discovery.content.exception.ContentException;
import com.syvalio.discovery.content.exception.StorageException;
import com.syvalio.discovery.content.storage.Storage;
import com.syvalio.discovery.event.ArchiveDownloadEvents.DownloadCancelEvent;
import com.syvalio.discovery.event.ArchiveDownloadEvents.DownloadErrorEvent;
import com.syvalio.discovery.event.ArchiveDownloadEvents.DownloadMultiCancelEvent;
import com.syvalio.discovery.event.ArchiveDownloadEvents.DownloadProgressEvent;
import com.syvalio.discovery.event.ArchiveDownloadEvents.DownloadReadyEvent;
import com.syvalio.discovery.event.Events;
import com.syvalio.discovery.event.NetworkEvents.MobileDataDisabledEvent;
import com.syvalio.discovery.event.NetworkEvents.NetworkStateChangeEvent;
import com.syvalio.discovery.event.NetworkEvents.OutageThresholdReachedEvent;
import com.syvalio.discovery.metrics.DownloadPerformanceMetricTask;
import com.syvalio.discovery.model.Container.ContainerType;
import com.syvalio.discovery.utils.NetworkStateMonitor;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;

import timber.log.Timber;

/**
 * The Download Sequence Agent.
 * <p/>
 * This class captures the requests, for sequential processing with orchestration policies and and adaptive behaviors.
 */
public class ArchiveDownloadService implements DownloadJobListener {
	/**
	 * Single shared instance, so the sequencer, jobCalls and started state are shared by every
	 * caller of getInstance().
	 */
	private static final ArchiveDownloadService instance = new ArchiveDownloadService();

	public static ArchiveDownloadService getInstance() {
		return instance;
	}

	public volatile DownloadSequencer sequencer = new DownloadSequencer();
	volatile Handler handler;
	volatile OkHttpClient httpClient;
	final CellularDataPropertyListener cellularListener = new CellularDataPropertyListener();

	/**
	 * Keyed by job.uri.toString(), so two jobs with the same URI share one entry and a later put
	 * replaces the earlier call. It is a concurrent map because the Callback methods and the
	 * outage task on the AsyncTask pool change it off the main thread.
	 */
	public final Map<String, JobCall> jobCalls = new ConcurrentHashMap<String, JobCall>();

	@AutoValue
	abstract static class JobCall {
		public static JobCall create(DownloadJob job, Call call) {
			return new AutoValue_ArchiveDownloadService_JobCall(job, call);
		}

		public abstract DownloadJob getJob();

		public abstract Call getCall();
	}

	/**
	 * The Messenger handed to every job created by this service.
	 */
	private final Messenger messenger = new Messenger(new Handler());


	/**
	 * The key built from the request must equal the job.uri.toString() stored in dispatch(). With
	 * no entry, or with displayProgress off, the response is returned unchanged.
	 */
	private final Interceptor interceptor = new Interceptor() {
		@Override
		public final Response intercept(Chain chain) throws IOException {
			final Request request = chain.request();
			final Response response = chain.proceed(chain.request());

			final String key = request.url().toString();
			final JobCall jobCall = jobCalls.get(key);
			final DownloadJob job = jobCall != null ? jobCall.getJob() : null;

			if (job != null && job.displayProgress) {
				final ProgressResponseBody responseBody = new ProgressResponseBody(ArchiveDownloadService.this, response.body(),
						job);

				final Response.Builder builder = response.newBuilder();
				builder.body(responseBody);
				return builder.build();
			}

			return response;
		}
	};


	final AtomicBoolean started = new AtomicBoolean(false);

	/**
	 * Only the first caller since construction, or since idleCheckTask reset started, does the
	 * setup. Later calls return at once.
	 */
	private void start() {
		if (started.getAndSet(true)) {
			return;
		}

		sequencer.setPolicy(createPolicy());
		httpClient = new OkHttpClient.Builder().addInterceptor(interceptor).build();
		// The handler must exist before dispatch() posts idleCheckTask. It stays null until this
		// runs and again after an idle shutdown.
		handler = new Handler(Looper.getMainLooper());

		Property.registerListener(NimApplication.getInstance(), cellularListener);

		// subscribe to network state events.
		Events.register(this);

		started.set(true);
	}


	/**
	 * Sends the given URI to the download service.
	 *
	 * @param uri the URI to add to the work queue.
	 */
	public final void enqueue(String uri, String target, @ContainerType int containerType, boolean cellEnabled, Priority priority) {
		// An empty target gives a temp-file job and a non-empty one a TargetedDownloadJob.
		// Progress display is always off on this path.
		final Uri resource = Uri.parse(uri);

		final DownloadJob job;
		if (TextUtils.isEmpty(target)) {
			job = new DownloadJob(resource, containerType, messenger, false, priority);
		} else {
			job = new TargetedDownloadJob(resource, containerType, messenger, new File(target), false, priority);
		}

		// Without cellEnabled, networkTypes stays empty. With it, a copy of defaultNetworks (WIFI
		// and MOBILE3G) is used.
		if (cellEnabled) {
			job.setNetworkTypes(EnumSet.copyOf(job.defaultNetworks));
		}

		enqueueJob(job);
	}

	public final void enqueue(String uri, String target, Priority priority) {
		// Uses containerType 0 with cellular off.
		enqueue(uri, target, 0, false, priority);
	}


	/**
	 * Creates a download job for each URL, submits all of them and then dispatches.
	 *
	 * @param urls the download URLs.
	 */
	public final void enqueueAll(final List<String> urls, final List<String> outputFiles,
								 @ContainerType int containerType, boolean cellularEnabled, Priority priority,
								 boolean displayProgress) {

		// Every job is submitted before the single dispatch, so the sequencer sees the whole batch
		// before choosing.
		for (final DownloadJob job : createJobs(urls, outputFiles, containerType, cellularEnabled, priority,
				displayProgress)) {
			submit(job);
		}

		dispatch();
	}


	final void enqueueJob(DownloadJob job) {
		submit(job);

		dispatch();
	}


	/**
	 * A step in processing multiple download requests that pulls out the creation of jobs so it can be tested/verified
	 * separately.
	 *
	 * @param urls         the URL for each job to download.
	 * @param outputFiles  the optional output file paths for each job.  If this list is null or smaller than the list of
	 *                     URLs, a temporary file is reserved.
	 * @return the list of DownloadJob instances created from the provided input parameters.
	 */
	public final List<DownloadJob> createJobs(final List<String> urls, final List<String> outputFiles,
											  @ContainerType int containerType, boolean cellularEnabled, Priority priority,
											  boolean displayProgress) {

		final List<DownloadJob> jobs;

		// A null url list yields an empty list, and nothing is enqueued.
		if (urls == null) {
			Timber.e("Malformed multi-intent: no URIs");
			return Collections.emptyList();
		}

		// apply the expected output file list, and the value of allCellularEnabled.
		Iterator<String> outputs = (outputFiles == null ? Collections.<String>emptyList() : outputFiles).iterator();

		// Outputs pair with urls by position. Extra outputs are ignored, and once they run out the
		// remaining urls get temp files. For example, 3 urls and 1 output give one targeted job
		// and two temp-file jobs.
		jobs = Lists.newArrayListWithCapacity(urls.size());
		File outputFile;
		DownloadJob job;
		for (String uri : urls) {
			final Uri resource = Uri.parse(uri);

			if (outputs.hasNext()) {
				outputFile = new File(outputs.next());

				job = new TargetedDownloadJob(resource, containerType, messenger, outputFile, displayProgress, priority);
			} else {
				job = new DownloadJob(resource, containerType, messenger, displayProgress, priority);
			}

			if (cellularEnabled) {
				job.setNetworkTypes(EnumSet.copyOf(job.defaultNetworks));
			}

			jobs.add(job);
		}

		return jobs;
	}


	/**
	 * The concurrency limit comes from NimEnv. Any network type other than OFFLINE, WIFI or
	 * MOBILE3G throws.
	 */
	private static SequencerPolicy createPolicy() {
		NetworkType policyType = NetworkType.fromNetworkInfo(NetworkStateMonitor.getCurrentNetworkInfo());
		Timber.e("Sequencer policy changed to %s", policyType);

		switch (policyType) {
			case OFFLINE:
				return new OfflinePolicy();
			case WIFI:
				return new WifiPolicy(NimEnv.getConcurrentDownloads());
			case MOBILE3G:
				return new Mobile3GPolicy(NimEnv.getConcurrentDownloads());
			default:
				throw new IllegalStateException("Can't happen: Unknown network type!  " + policyType);
		}
	}

	/**
	 * Dispatching right after the swap lets queued jobs start under the new policy.
	 */
	private void refreshPolicy() {
		sequencer.setPolicy(createPolicy());
		dispatch();
	}


	private void handleFailure(final DownloadJob job, final Exception e) {
		job.completed = false;
		job.error = e;

		// Adds getDownloadAttempts() to job's retry count. For example, with 3 attempts a fresh
		// job goes from 0 to 3, so the retry check below is never passed for it and the error is
		// posted.
		if (e instanceof StorageException) {
			// storage errors use up all attempts, so the job is not re-queued.
			for (int i = 0; i < NimEnv.getDownloadAttempts(); i++) {
				job.incrementRetryCount();
			}
		}

		Set<DownloadJob> siblings = sequencer.resolveJobs(job);
		jobCalls.remove(job.uri.toString());

		// When resolveJobs returns null, nothing is re-queued or posted.
		if (siblings != null) {
			for (DownloadJob j : siblings) {
				if (!job.getOutputFile().delete()) {
					Timber.d("Could not clean up file fragment %s", job.getOutputFile());
				}

				j.incrementRetryCount();
				if (j.retryCount < NimEnv.getDownloadAttempts()) {
					Timber.d("Re-queuing failed job: %s", j);

					enqueueJob(j);
				} else {
					// error
					postResult(job);
				}
			}

			dispatch();
		}
	}


	/**
	 * Dispatch the next file download.
	 */
	public final synchronized void dispatch() {
		// With no network, this returns before start(). Queued jobs wait until a
		// NetworkStateChangeEvent calls refreshPolicy().
		if (!NetworkStateMonitor.isNetworkConnected()) return;

		start();

		// Removing the callback first keeps at most one idle check pending.
		handler.removeCallbacks(idleCheckTask);

		if (!sequencer.shouldDownloadNext()) {
			// Nothing to take now, so the idle shutdown is checked 5 seconds later.
			handler.postDelayed(idleCheckTask, 5000l);
			return;
		}

		while (sequencer.shouldDownloadNext()) {
			final DownloadJob job = sequencer.takeNext();
			if (job == null) {
				return;
			}

			start();

			final Request request = new Request.Builder().url(job.uri.toString())
					.header("Host", job.uri.getHost())
					.header("Connection", "close")
					.header("Referer", NimEnv.getReferrerUrl())
					.header("User-Agent", NimEnv.getArtifactId())
					.build();

			final Call call = httpClient.newCall(request);
			final JobCall jobCall = JobCall.create(job, call);
			// The entry is stored before the call starts, so the interceptor can find the job.
			jobCalls.put(job.uri.toString(), jobCall);

			call.enqueue(new Callback() {
				@Override
				public void onFailure(Call call, IOException e) {
					if (!call.isCanceled()) handleFailure(job, e);
					jobCalls.values().remove(jobCall);
				}

				@Override
				public void onResponse(Call call, Response response) {
					if (response.isSuccessful()) {
						BufferedSink sink = null;
						try {
							job.totalBytes = response.body().contentLength();
							// The storage cap is checked against the declared length before any
							// bytes are written.
							Storage.checkStorageCap(job.containerType, response.body().contentLength());

							File outFile = job.getOutputFile();
							// Creates missing directories for targeted output paths.
							outFile.getParentFile().mkdirs();

							// stream the response body into the job's output file
							sink = Okio.buffer(Okio.sink(outFile));

							sink.writeAll(response.body().source());
							sink.flush();

							job.completed = true;
							// The result is posted and the next job dispatched only when
							// resolveJobs returns non-null.
							final Set<DownloadJob> siblings = sequencer.resolveJobs(job);
							if (siblings != null) {
								postResult(job);

								dispatch();
							}

						} catch (IOException | StorageException | IllegalStateException e) {
							Timber.d(e);
							if (!call.isCanceled()) handleFailure(job, e);
						} finally {
							if (sink != null) {
								try {
									sink.close();
								} catch (IOException e) {
									Timber.d(e, "unable to close sink");
								}
							}
						}
					} else {
						handleFailure(job, new IOException("Unexpected response code " + response.code()));
					}

					// Whatever the branch, the body is closed and the jobCalls entry dropped.
					response.body().close();
					jobCalls.values().remove(jobCall);
				}
			});
		}
	}

	/**
	 * <p/>
	 * Notify the user on the progress of the download by generating a progress event
	 *
	 * @param job          a DownloadJob that contains information about the download
	 * @param bytes        a long value that represents the bytes of the file downloaded so far
	 * @param totalBytes   a long value that represents the size of the file to be downloaded
	 */
	@Override
	public final void onProgress(DownloadJob job, long bytes, long totalBytes) {
		// Bytes are recorded for metrics before the event is posted to the main thread.
		DownloadPerformanceMetricTask.recordBytes(bytes);
		Events.postOnMainThread(new DownloadProgressEvent(job, bytes, totalBytes));
	}

	/**
	 * Posts a ready event for a completed job, or an error event otherwise.
	 *
	 * @param job the Job to use when creating a response.
	 */
	static void postResult(DownloadJob job) {
		if (job.completed) {
			Events.postOnMainThread(new DownloadReadyEvent(job));
		} else {
			Throwable e = job.error;

			// The error code falls back to GENERIC_ERROR when the error is null or is not a
			// ContentException.
			int errorCode = ErrorCodes.GENERIC_ERROR.code;
			if (e != null) {
				errorCode = (e instanceof ContentException) ? ((ContentException) e).getErrorCode() : ErrorCodes.GENERIC_ERROR
						.code;
			}
			Events.postOnMainThread(new DownloadErrorEvent(job, errorCode));
		}
	}

	/**
	 * Null jobs are skipped. The event carries each job's URI string.
	 */
	public static void postMultiCancel(Set<DownloadJob> canceledJobs, boolean isRunning) {
		// aggregate the canceled job ids into a single event
		final ArrayList<String> jobIds = Lists.newArrayListWithCapacity(canceledJobs.size());
		for (DownloadJob job : canceledJobs) {
			if (job != null) {
				jobIds.add(job.uri.toString());
			}
		}
		Events.postOnMainThread(new DownloadMultiCancelEvent(jobIds, isRunning));
	}

	class CellularDataPropertyListener implements SharedPreferences.OnSharedPreferenceChangeListener {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			// Only the CELLULAR_DATA_ENABLED key triggers a policy refresh.
			if (key.equals(Property.CELLULAR_DATA_ENABLED.name())) {
				Timber.i("Cellular data preference changed, tickling network monitor (if present)");
				refreshPolicy();
			}
		}
	}

	/**
	 * Validates the job and hands it to the sequencer; an invalid job is reported back to its messenger.
	 *
	 * @param job the job to validate.
	 */
	private void submit(DownloadJob job) {
		try {
			// A job with no replyTo or no priority is never enqueued. It is reported to its
			// messenger as a Message with arg1 = 1 and obj set to the exception.
			if ((job == null) || (job.replyTo == null) || (job.priority == null)) {
				throw new InvalidDownloadJobException();
			}
		} catch (InvalidDownloadJobException e) {
			final Message message = Message.obtain();
			message.arg1 = 1;
			message.obj = e;

			try {
				job.replyTo.send(message);
			} catch (RemoteException f) {
				Timber.d(f);
			}

			return;
		}

		sequencer.enqueue(job);
	}

	/**
	 * Jobs without replyTo are dropped. Each messenger's list is created on first use.
	 */
	public static void groupByMessenger(Map<Messenger, List<DownloadJob>> groupedJobs, DownloadJob job) {
		if ((job == null) || (job.replyTo == null)) return;

		final Messenger messenger = job.replyTo;
		if (!groupedJobs.containsKey(messenger)) {
			groupedJobs.put(messenger, new ArrayList<DownloadJob>());
		}

		groupedJobs.get(messenger).add(job);
	}


	@Subscribe
	public void onNetworkStateChange(final NetworkStateChangeEvent nsce) {
		refreshPolicy();
	}

	@Subscribe
	public void onMobileDataDisabled(final MobileDataDisabledEvent mdde) {
		sequencer.postponeNext();
	}

	@Subscribe
	public void onOutageThresholdReached(final OutageThresholdReachedEvent ortr) {
		// Runs off the main thread. A job with no call is resolved and its siblings get cancel
		// events. A running job has c() called on its call and its partial file deleted. Every
		// running job is then resolved and re-queued.
		Timber.e("Network is out.  SHUT DOWN EVERYTHING.");

		// cancel every tracked job, then re-queue the running ones
		AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {

				for (JobCall jobCall : jobCalls.values()) {
					final DownloadJob job = jobCall.getJob();
					Call call = getCall(job);

					if (call == null) {
						Timber.i("CANCEL pending download request: %s", job);

						Set<DownloadJob> siblings = sequencer.resolveJobs(job);
						jobCalls.remove(job.uri.toString());

						if (siblings != null) {
							for (DownloadJob pendingJob : siblings) {
								Events.postOnMainThread(new DownloadCancelEvent(pendingJob));
							}

							Timber.i("%s cancellation complete.", job);
						}
						dispatch();
						continue;
					} else {
						Timber.i("CANCEL running download request: %s", job);
						call.cancel();

						// We can clean up the fragment right away.  Any in-progress download will also fail.
						if (job.getOutputFile().exists()) {
							job.getOutputFile().delete();
						}
					}

					// there should be no sibling jobs, if the job in progress gets killed.
					sequencer.resolveJobs(job);
					// so we can use enqueueJob, to submit and dispatch
					enqueueJob(job);
				}

			}
		});
	}


	/**
	 * Returns the call tracked for the given job, or {@code null} if there is none.
	 *
	 * @param job the job to look up.  may not be {@code null}.
	 */
	public final Call getCall(DownloadJob job) {
		// Returns null when no entry is stored under the job's URI string.
		JobCall jobCall = jobCalls.get(job.uri.toString());
		if (jobCall == null) return null;

		return jobCall.getCall();
	}

	/**
	 * Shuts the service down once there is nothing left to download.
	 */
	private Runnable idleCheckTask = new Runnable() {
		@Override
		public void run() {
			// Tears down only when a client exists and nothing is left to download.
			// getAndSet(false) lets a single run unregister. The next dispatch() calls start()
			// again, rebuilding the client and handler.
			synchronized (ArchiveDownloadService.this) {
				if (httpClient != null && !sequencer.shouldDownloadNext()) {
					if (started.getAndSet(false)) {
						Events.unregister(ArchiveDownloadService.this);
						Property.unregisterListener(NimApplication.getInstance(), cellularListener);
						httpClient = null;
						handler = null;
					}
				}
			}
		}
	};
}
