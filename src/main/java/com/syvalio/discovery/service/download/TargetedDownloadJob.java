package com.syvalio.discovery.service.download;

import android.net.Uri;
import android.os.Messenger;

import com.syvalio.discovery.model.Container;

import java.io.File;

/**
 * The caller fixes the output file at construction.
 */
public class TargetedDownloadJob extends DownloadJob {
    /**
     * A convenience constructor for when the outputFile should not change between rechecks
     *
     * @param srcUri        Source URI
     * @param replyTo       - A reference back to the client app
     */
    public TargetedDownloadJob(Uri srcUri, @Container.ContainerType int containerType, Messenger replyTo, File outputFile, boolean displayProgress,  Priority priority) {
        super(srcUri, containerType ,replyTo, displayProgress, priority);
        this.outputFile = outputFile;
    }

    @Override
    protected final File createOutputFile() {
        return null;
    }

    @Override
    public final boolean canRetry() {
        // Returning false here means Clump.addJob never replaces this job's outputFile with
        // another job's file.
        return false;
    }
}
