package com.syvalio.discovery.service.download;

import android.net.Uri;
import android.os.Messenger;
import android.text.TextUtils;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.syvalio.discovery.NimApplication;
import com.syvalio.discovery.model.Container.ContainerType;

import java.io.File;
import java.io.IOException;
import java.util.EnumSet;

import timber.log.Timber;

/**
 * Defines the properties of a download job.
 */
public class DownloadJob implements Comparable {
	/**
	 * The default download location using internal storage.
	 */
	File outputFile = null;

	/**
	 * True when the download has finished and the outputFile is ready; see error, otherwise.
	 */
	public boolean completed = false;

	/**
	 * The error that prevented the download from finishing.
	 */
	Throwable error = null;

	/**
	 * The number of times the processing of this job was re-attempted.
	 */
	int retryCount = 0;

	/**
	 * To compute download progress we will store the total bytes.
	 */
	long totalBytes = 0;

	/**
	 * Identity is uri only. equals also requires the same class, so a TargetedDownloadJob never
	 * equals a DownloadJob with the same uri.
	 */
	public final Uri uri;

	@ContainerType
	final int containerType;

	public EnumSet<NetworkType> defaultNetworks = EnumSet.of(NetworkType.WIFI, NetworkType.MOBILE3G);
	/**
	 * Empty until setNetworkTypes. That method stores a copy, so later changes to the caller's set
	 * do not reach the job.
	 */
	EnumSet<NetworkType>networkTypes = EnumSet.noneOf(NetworkType.class);


	/**
	 * The Messenger that receives replies for this job.
	 */
	Messenger replyTo;
	boolean displayProgress;
	final Priority priority;

	/**
	 * Compares by priority.
	 *
	 * @param another the other job.
	 */
	@Override
	public int compareTo(Object another) {
		DownloadJob job = (DownloadJob) another;
		// Orders by priority alone, so two jobs can compare as 0 without being equal. A
		// non-DownloadJob argument throws ClassCastException.
		return priority.compareValue((job).priority);
	}

	public DownloadJob(final Uri uri, @ContainerType int containerType, final Messenger replyTo, boolean displayProgress, final Priority priority) {
		// A uri without a host fails this check.
		Preconditions.checkArgument(!TextUtils.isEmpty(uri.getHost()), "Specify a host: " + uri);
		this.uri = uri;
		this.containerType = containerType;
		this.replyTo = replyTo;
		this.displayProgress = displayProgress;

		this.priority = priority;
	}

	public final File getOutputFile() {
		// Created once on first use and reused afterwards. An unset target means a temp file.
		if (outputFile == null) {
			outputFile = createOutputFile();
		}

		return outputFile;
	}

	@Override
	public boolean equals(final Object o) {
		if (o == null) {
			return false;
		} else if (this == o) {
			return true;
		} else if (getClass() != o.getClass()) {
			return false;
		}

		final DownloadJob other = (DownloadJob) o;
		return uri.equals(other.uri);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(uri);
	}


	/**
	 * Creates and returns a temp file that can be used for output.
	 *
	 * @return the default temp file to use for download output.
	 */
	protected File createOutputFile() {
		try {
			// The temp file lives in the cache dir and is marked for delete on exit. A creation
			// failure surfaces as IllegalStateException.
			final File file = File.createTempFile("job", ".job", NimApplication.getInstance().getCacheDir());
			file.deleteOnExit();
			return file;
		} catch (IOException e) {
			Timber.d(e);
			throw new IllegalStateException("Cannot create download target file", e);
		}
	}

	@Override
	public String toString() {
		return String.format("Job [ %s URI: ...%s display_progress=\"%s\" output_file=\"%s\" ]",
				priority.toString(), uri.toString(), displayProgress, (outputFile == null ? "null" : outputFile.getPath()));
	}

	public final void incrementRetryCount() {
		retryCount++;
	}

	public final void setNetworkTypes(EnumSet<NetworkType> types) {
		this.networkTypes = EnumSet.copyOf(types);
	}

	/**
	 * Returns True if this job is allowed to retry; returns false if it should give-up and notify the caller of the error.
	 */
	public boolean canRetry() {
		// Always true here.
		return true;
	}
}
