/*
 * Background service that unpacks a downloaded zip archive into content storage. handleIntent
 * reads the arguments packed by createIntent and skips the work when the provider already marks
 * the archive READY. Otherwise it sets PROCESSING, checks the digest, then streams every entry
 * through unpackArchive, unpackZip, unpackEntry and copyStream, summing the bytes written. The
 * per-request fields archiveId, storageLocation, containerType and presentationClass are set at
 * the start of handleIntent and read by unpackEntry to pick the Storage, so they must be assigned
 * before any unpacking. The outcome is reported as a ready or error event posted on the main
 * thread.
 */
package com.syvalio.discovery.content.archive;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.util.TimingLogger;

import com.syvalio.discovery.ErrorCodes;
import com.syvalio.discovery.content.exception.ArchiveUnpackingException;
import com.syvalio.discovery.content.exception.ContentException;
import com.syvalio.discovery.content.exception.DigestVerificationException;
import com.syvalio.discovery.content.exception.StorageException;
import com.syvalio.discovery.content.model.PresentationClass;
import com.syvalio.discovery.content.storage.Storage;
import com.syvalio.discovery.event.ArchiveUnpackEvents;
import com.syvalio.discovery.event.Events;
import com.syvalio.discovery.model.Container;
import com.syvalio.discovery.provider.IssueContract;
import com.syvalio.discovery.service.PriorityIntentService;
import com.syvalio.discovery.utils.DigestUtil;
import com.syvalio.discovery.utils.StringUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

import timber.log.Timber;

public class UnpackingService extends PriorityIntentService {
    private static final String TAG = StringUtil.buildLogTag(UnpackingService.class);

    private static final String ARG_ARCHIVE_LOCATION = "archive_loc";
    private static final String ARG_ARCHIVE_DESCRIPTOR = "archive_desc";
    private static final String ARG_EXPANSION_LOCATION = "storage_location";
    private static final String ARG_CONTAINER_TYPE = "container_type";
    private static final String ARG_PRESENTATION_CLASS = "presentation_class";

    /**
     * Request state copied from the intent in handleIntent and read in unpackEntry when resolving
     * Storage; each new request overwrites it.
     */
    String archiveId;
    private String storageLocation;

    @Container.ContainerType
    int containerType;
    PresentationClass presentationClass;

    /**
     * Packs the unpack arguments into an intent for this service. The presentation class goes in
     * as its enum name and the container as its int type, and handleIntent decodes both.
     */
    public static Intent createIntent(
            Context context,
            ArchiveDescriptor archiveDesc,
            String archiveLocation,
            String storageLocation,
            Container container,
            PresentationClass presentationClass) {
        Intent intent = new Intent(context, UnpackingService.class);

        intent.putExtra(ARG_ARCHIVE_DESCRIPTOR, archiveDesc);
        intent.putExtra(ARG_EXPANSION_LOCATION, storageLocation);
        intent.putExtra(ARG_ARCHIVE_LOCATION, archiveLocation);
        intent.putExtra(ARG_CONTAINER_TYPE, container.getContainerType());
        intent.putExtra(ARG_PRESENTATION_CLASS, presentationClass.name());

        return intent;
    }

    public UnpackingService() {
        super(TAG);
    }

    @Override
    protected final void handleIntent(Intent intent) {
        ArchiveDescriptor descriptor = intent.getParcelableExtra(ARG_ARCHIVE_DESCRIPTOR);
        TimingLogger timings = new TimingLogger(TAG, "Unpack");

        archiveId = descriptor.getContainerId();

        storageLocation = intent.getStringExtra(ARG_EXPANSION_LOCATION);
        // A missing container type falls back to 0.
        containerType = intent.getIntExtra(ARG_CONTAINER_TYPE, 0);
        // valueOf throws if the extra is missing or is not the name of an enum constant.
        presentationClass = PresentationClass.valueOf(intent.getStringExtra(ARG_PRESENTATION_CLASS));

        String archiveLocation = intent.getStringExtra(ARG_ARCHIVE_LOCATION);
        File archiveFile = new File(archiveLocation);
        // A missing or unreadable file is only logged; processing continues to the provider lookup
        // and the digest check.
        if (!archiveFile.exists()) {
            Timber.e("archiveFile \"%s\" doesn't exist", archiveFile.getAbsolutePath());
        } else if (!archiveFile.canRead()) {
            Timber.e("archiveFile \"%s\" exists but can't be read", archiveFile.getAbsolutePath());
        }

        timings.addSplit("Preparing issue for unpack");

        // Reads only the archive state column for this container and archive path.
        Cursor cursor = getContentResolver().query(IssueContract.archiveUriWithPath(
                archiveId,
                descriptor.getPath()),
                new String[] { IssueContract.Archive.state },
                null, null, null);

        try {
            // If the archive is already unpacked, this reports ready and stops. The null check and
            // moveToFirst cover a missing provider result or an empty result, and in those cases
            // unpacking proceeds.
            if ((cursor != null)
                    && (cursor.moveToFirst())
                    && (cursor.getInt(cursor.getColumnIndex(IssueContract.Archive.state)) == ArchiveState.READY.value)) {

                Timber.d("Archive: %s has already been unpacked.", descriptor.getPath());

                notifyUnpackReady(descriptor);

                return; // No unpack needed.
            }
        } finally {
            // Closing in finally also covers the early return above.
            if (cursor != null) {
                cursor.close();
            }
        }

        // The archive is marked PROCESSING before the digest check and the unpack begin.
        ArchiveDescriptor.setState(descriptor, ArchiveState.PROCESSING);

        timings.addSplit("Fetching issue");

        try {
            boolean verified = DigestUtil.verifyDigest(descriptor, archiveFile);

            timings.addSplit("Verifying issue");

            // A false digest result marks the archive INVALID, while an exception from the check
            // marks it MISSING; both post an error event.
            if (verified) {
                try {
                    long contentLength = unpackArchive(descriptor, archiveFile);
                    // Stores the summed entry sizes together with the descriptor's current state.
                    ArchiveDescriptor.updateContentLength(
                            descriptor,
                            descriptor.getState(),
                            contentLength);

                    Timber.d("doUnpack %s", descriptor.getName());
                    notifyUnpackReady(descriptor);
                } catch (ArchiveUnpackingException exception) {
                    Timber.d(exception, "Exception while unpacking archive!");

                    notifyUnpackError(descriptor);
                }
            } else {
                ArchiveDescriptor.setState(descriptor, ArchiveState.INVALID);

                notifyUnpackError(descriptor);
            }

            timings.addSplit("Unpacking issue");
        } catch (DigestVerificationException exception) {
            Timber.e(exception, "Archive failed digest verification");

            ArchiveDescriptor.setState(descriptor, ArchiveState.MISSING);

            notifyUnpackError(descriptor);

            // This returns before dumpToLog, so timings are logged only when the archive was not
            // already READY and the digest check did not throw.
            return;
        }

        timings.dumpToLog();
    }

    /**
     * Unpacks the archive, then deletes the archive file only after a full unpack; a failed delete
     * is just logged. Any ContentException or IOException, including a ZipException from a
     * rejected entry name, is wrapped together with the descriptor.
     */
    private long unpackArchive(ArchiveDescriptor archiveDesc, File archiveFile)
            throws ArchiveUnpackingException {
        try {
            long contentLength = unpackZip(archiveFile);

            if (!archiveFile.delete()) {
                Timber.d("Could not delete archive container: %s", archiveFile);
            }

            return contentLength;
        } catch (ContentException | IOException ex) {
            throw new ArchiveUnpackingException(archiveDesc, ex);
        }
    }

    /**
     * Walks the entries in order and sums the bytes each one writes; directories and
     * descriptor.xml add 0. Example: entries dir/, dir/a of 100 bytes and descriptor.xml give 100.
     * The stream is closed even when an entry throws.
     */
    private long unpackZip(File file) throws StorageException, IOException {
        ZipInputStream zis = null;
        long contentSize = 0;
        try {
            zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(file)));
            ZipEntry ze;
            while ((ze = zis.getNextEntry()) != null) {
                contentSize += unpackEntry(zis, ze);
            }
        } finally {
            if (zis != null) {
                zis.close();
            }
        }

        return contentSize;
    }

    @SuppressLint("WrongConstant")
    private long unpackEntry(ZipInputStream inputStream, ZipEntry zipEntry)
            throws StorageException, IOException {

        String filename;

        // Directories are created with mkdir, which makes only the last path level. A failure,
        // such as a directory that already exists, is logged and unpacking continues.
        if (zipEntry.isDirectory()) {
            Storage storage = Storage.getStorage(archiveId, presentationClass, storageLocation, containerType);
            filename = storage.resolvePath(checkEntryName(zipEntry.getName()));

            File dirs = new File(filename);
            if (dirs.mkdir()) {
                Timber.d("Created directory %s", dirs);
            } else {
                Timber.e("ERROR creating directory!! %s", dirs);
            }
        } else {
            // The match is exact, so only a root-level descriptor.xml is skipped; one in a
            // subfolder is written out.
            if (zipEntry.getName().equals("descriptor.xml")) {
                // The archive descriptor is not unpacked.
                return 0;
            }

            OutputStream outputStream = null;
            long fileSize;

            try {
                // The raw entry name is checked before Storage resolves it into a path.
                filename = checkEntryName(zipEntry.getName());
                // getSize returns -1 when the size is not recorded in the entry header.
                long expectedSize = zipEntry.getSize();
                Storage storage = Storage.getStorage(archiveId, presentationClass, storageLocation, containerType);

                // Space is trimmed for the entry's expected size before any bytes are written.
                storage.trimToSize(expectedSize);

                filename = storage.resolvePath(filename);

                File output = new File(filename);
                // Parent folders are made first because a file entry can arrive before, or
                // without, the entry for its directory.
                ensureParentDirectory(output);
                outputStream = new BufferedOutputStream(new FileOutputStream(output));
                // The zip stream is positioned at this entry, so copyStream reads only this
                // entry's data until it ends.
                fileSize = copyStream(inputStream, outputStream);

            } catch (IOException exception) {
                Timber.d(exception, "Error unpacking archive");

                throw exception;
            } finally {
                // Closes the output file but not the shared zip stream, which unpackZip keeps
                // reading.
                if (outputStream != null) {
                    outputStream.close();
                }
            }

            return fileSize;
        }

        return 0;
    }

    /**
     * Rejects names that start with a slash, are absolute on this platform, or contain a ..
     * segment, after first treating backslashes as slashes. Example: a\..\b becomes a/../b and is
     * rejected, while a/b..c passes. The original name is returned, not the normalized one.
     */
    private static String checkEntryName(String name) throws ZipException {
        String normalized = name.replace('\\', '/');
        if (normalized.startsWith("/") || new File(name).isAbsolute()) {
            throw new ZipException("Archive entry has an absolute path: " + name);
        }
        for (String segment : normalized.split("/")) {
            if (segment.equals("..")) {
                throw new ZipException("Archive entry points outside its folder: " + name);
            }
        }
        return name;
    }

    /**
     * Being static and synchronized, this serializes directory creation across all instances. The
     * result of mkdirs is ignored and isDirectory decides, so a folder that already exists passes.
     */
    private static synchronized void ensureParentDirectory(File file) throws StorageException {
        File dirs = file.getParentFile();
        dirs.mkdirs();
        if (!dirs.isDirectory()) {
            throw new StorageException("Could not create directory for archive data element: "
                                               + dirs.toString());
        }
    }

    /**
     * copyStream compares this against elapsed uptime in milliseconds, so it acts as a 10 ms
     * interval rather than a count of chunks.
     */
    private static final long YIELD_CHUNK_COUNT = 10;

    /**
     * Copies through channels using a 512-byte direct buffer and returns the total bytes read. A
     * read of -1 ends the copy, and a read of 0 loops again without writing.
     */
    private static long copyStream(InputStream inputStream, OutputStream outputStream)
            throws IOException {
        ByteBuffer buffer = ByteBuffer.allocateDirect(512);
        ReadableByteChannel inChannel = Channels.newChannel(inputStream);
        WritableByteChannel outChannel = Channels.newChannel(outputStream);

        long bytesCopied = 0;

        long start = SystemClock.uptimeMillis();

        while (true) {
            int count = inChannel.read(buffer);

            if (count == -1) {
                break;
            }

            // Don't let our IO thread starve other threads.
            if (SystemClock.uptimeMillis() - start > YIELD_CHUNK_COUNT) {
                Thread.yield();
                start = SystemClock.uptimeMillis();
            }

            if (count > 0) {
                ((Buffer) buffer).flip();

                // After the flip the limit equals the bytes just read, so only those bytes are
                // written.
                outChannel.write(buffer);

                bytesCopied += count;

                // Don't let our IO thread starve other threads.
                if (SystemClock.uptimeMillis() - start > YIELD_CHUNK_COUNT) {
                    Thread.yield();
                    start = SystemClock.uptimeMillis();
                }

                ((Buffer) buffer).clear();
            }
        }

        return bytesCopied;
    }

    private static void notifyUnpackReady(ArchiveDescriptor archiveDescriptor) {
        Events.postOnMainThread(new ArchiveUnpackEvents.UnpackReadyEvent(archiveDescriptor));
    }

    /**
     * Always sends the generic error code, whatever exception caused the failure.
     */
    private static void notifyUnpackError(ArchiveDescriptor archiveDescriptor) {
        Events.postOnMainThread(new ArchiveUnpackEvents.UnpackErrorEvent(
                archiveDescriptor,
                ErrorCodes.GENERIC_ERROR.code));
    }
}
