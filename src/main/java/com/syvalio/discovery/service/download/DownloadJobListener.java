package com.syvalio.discovery.service.download;

/**
 * ArchiveDownloadService implements this and passes itself to ProgressResponseBody together with
 * the job.
 */
public interface DownloadJobListener {
	/**
	 * Report the files download progress
	 * @param job is a DownloadJob that contains information about the download
	 * @param bytes is a long value that represents the bytes of the file downloaded so far
	 * @param totalBytes is a long value that represents the size of the file to be downloaded
	 */
	public void onProgress(DownloadJob job, long bytes, long totalBytes);
}
