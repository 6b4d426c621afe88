package com.syvalio.discovery.service.download;

import com.google.common.base.Preconditions;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;

/**
 * Monitor throughput of a response body and periodically update the caller
 */
public class ProgressResponseBody extends ResponseBody {

    protected final DownloadJobListener listener;
    protected final DownloadJob job;

    long bytesRead = 0;
    long pendingBytes = 0;
    /**
     * Size of a buffer we accumulate before emitting progress
     */
    private static final long DEFAULT_BUFFER = 1024 * 1024;
    private final ResponseBody wrappedBody;
    private BufferedSource bufferedSource;

    /**
     * Setup body object for progress output
     */
    public ProgressResponseBody(DownloadJobListener listener, ResponseBody wrappedBody, DownloadJob job) {
        Preconditions.checkNotNull(listener);
        Preconditions.checkNotNull(wrappedBody);
        Preconditions.checkNotNull(job);

        this.listener = listener;
        this.wrappedBody = wrappedBody;
        this.job = job;
    }

    /**
     * Pass through method; return unwrapped body's media type
     */
    @Override
    public MediaType contentType() {
        return wrappedBody.contentType();
    }

    /**
     * Pass through method; return unwrapped body's content length
     */
    @Override
    public long contentLength() {
        return wrappedBody.contentLength();
    }

    /**
     * Wrap base method and maintain local count of bytes output
     */
    @Override
    public BufferedSource source() {
        // Built once, so repeated calls share one source and bytes are not counted twice.
        if (bufferedSource == null) {
            BufferedSource unwrapped = wrappedBody.source();
            bufferedSource = Okio.buffer(new ForwardingSource(unwrapped) {
                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    // This local shadows the field, so the field is qualified below.
                    long bytesRead = super.read(sink, byteCount);

                    // read() returns -1 when stream is finished
                    ProgressResponseBody.this.bytesRead += (bytesRead > -1) ? bytesRead : 0;
                    pendingBytes += (bytesRead > -1) ? bytesRead : 0;
                    // Reports at 1 MiB or at end of stream. For example, 128 reads of 8192 bytes
                    // reach 1,048,576 and trigger a report.
                    onProgress(pendingBytes >= DEFAULT_BUFFER || bytesRead < 0);

                    return bytesRead;
                }
            });
        }

        return bufferedSource;
    }

    /**
     * Report accumulated progress to the listener and reset the pending count
     *
     * @param consumed True if progress should be reported now
     */
    private void onProgress(boolean consumed) {
        if (consumed) {
            // The listener gets bytes since the last report and the running total. The final
            // report may carry 0 pending bytes.
            listener.onProgress(job, pendingBytes, bytesRead);
            pendingBytes = 0;
        }
    }
}
