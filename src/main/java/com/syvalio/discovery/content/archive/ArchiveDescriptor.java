/*
 * Value object for one row of the archive_state table. It is built either from content-layout data
 * through the factory methods or from a cursor, and it is parceled between components. Its static
 * methods write state changes back through the content resolver: setState inserts a row when none
 * exists, updateState and markReady only update, and updateContentLength updates only if the
 * stored state still matches. The per-descriptor writers also set the in-memory state. Equality
 * uses only the container id, archive id and presentation class, so state and sizes do not affect
 * it.
 */
package com.syvalio.discovery.content.archive;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.Objects;
import com.syvalio.discovery.NimApplication;
import com.syvalio.discovery.content.loader.v4.ArchiveRef;
import com.syvalio.discovery.content.loader.v4.ContentFile;
import com.syvalio.discovery.content.model.PresentationClass;
import com.syvalio.discovery.db.DbUtil;
import com.syvalio.discovery.db.tables.ArchiveStateTable;
import com.syvalio.discovery.provider.IssueContract;

/**
 * Describes one downloadable archive (a bundle that is unpacked after download) or one unbundled
 * file of a container, as an archive_state row stores it. The archive id is the path relative to
 * the container's download root, and the uri is that root followed by the path. Rows are written
 * through the content provider.
 */
public class ArchiveDescriptor implements Parcelable {

    /**
     * Kept private and handed out only as a copy by projection, so callers cannot change it.
     */
    private static final String[] PROJECTION = {
            ArchiveStateTable.Columns.archive_id.name(),
            ArchiveStateTable.Columns.container_id.name(),
            ArchiveStateTable.Columns.presentation_class.name(),
            ArchiveStateTable.Columns.uri.name(),
            ArchiveStateTable.Columns.state.name(),
            ArchiveStateTable.Columns.compressed_size.name(),
            ArchiveStateTable.Columns.exploded_size.name(),
            ArchiveStateTable.Columns.preview_image.name(),
            ArchiveStateTable.Columns.digest.name(),
            ArchiveStateTable.Columns.digest_alg.name(),
            ArchiveStateTable.Columns.prefetch.name(),
            ArchiveStateTable.Columns.bundle.name() };

    /**
     * Together with archiveId and presentationClass, it forms the identity that equals and
     * hashCode use.
     */
    private final String containerId;
    /**
     * The path relative to the download root; getArchiveId, getPath and getKey all return it.
     */
    private final String archiveId;
    private final PresentationClass presentationClass;
    /**
     * Kept as a string so it can be parceled and stored directly; getUri parses it on each call.
     */
    private final String uri;
    private final long compressedSize;
    /**
     * Equal to compressedSize for plain files; 0 for archives until updateContentLength records
     * the unpacked size.
     */
    private final long explodedSize;
    /**
     * True for descriptors built by forFile and for rows stored that way; isPrioritized returns
     * it.
     */
    private final boolean previewImage;
    /**
     * Null from every factory method; only rows read by fromCursor can carry a value.
     */
    private final String digest;
    private final String digestAlg;
    private final boolean prefetch;
    private final boolean bundle;
    /**
     * The only mutable field; the static state writers change it after construction.
     */
    private ArchiveState state;

    private ArchiveDescriptor(final String containerId, final String archiveId, final PresentationClass presentationClass,
                              final String uri, final long compressedSize, final long explodedSize,
                              final boolean previewImage, final String digest, final String digestAlg,
                              final boolean prefetch, final boolean bundle, final ArchiveState state) {
        this.containerId = containerId;
        this.archiveId = archiveId;
        this.presentationClass = presentationClass;
        this.uri = uri;
        this.compressedSize = compressedSize;
        this.explodedSize = explodedSize;
        this.previewImage = previewImage;
        this.digest = digest;
        this.digestAlg = digestAlg;
        this.prefetch = prefetch;
        this.bundle = bundle;
        this.state = state;
    }

    /**
     * An unbundled file a page layout references. Its size is both the download size and the size
     * on disk.
     */
    public static ArchiveDescriptor fromFile(final String containerId, final PresentationClass presentationClass,
                                             final String downloadRoot, final ContentFile file) {
        // The root and the path are joined with no separator added, so a root ending in a slash
        // and the path img/a.jpg give the root followed by img/a.jpg. Every factory starts the
        // descriptor in the MISSING state.
        return new ArchiveDescriptor(containerId, file.path, presentationClass, downloadRoot + file.path,
                file.fileSize, file.fileSize, false, null, null, file.prefetch, file.isBundled(),
                ArchiveState.MISSING);
    }

    /**
     * An archive a page layout references. Its unpacked size is known only after unpacking.
     */
    public static ArchiveDescriptor fromArchive(final String containerId, final PresentationClass presentationClass,
                                                final String downloadRoot, final ArchiveRef archive) {
        // The exploded size stays 0 until updateContentLength records it.
        return new ArchiveDescriptor(containerId, archive.path, presentationClass, downloadRoot + archive.path,
                archive.fileSize, 0, false, null, null, archive.prefetch, archive.isBundled(),
                ArchiveState.MISSING);
    }

    /**
     * A preview image the metablock lists, fetched as an unbundled file.
     */
    public static ArchiveDescriptor forFile(final String containerId, final PresentationClass presentationClass,
                                            final String downloadRoot, final ContentFile file) {
        // Same as fromFile except that previewImage is true, which makes isPrioritized return
        // true.
        return new ArchiveDescriptor(containerId, file.path, presentationClass, downloadRoot + file.path,
                file.fileSize, file.fileSize, true, null, null, file.prefetch, file.isBundled(),
                ArchiveState.MISSING);
    }

    /**
     * Reads the current row of a cursor queried with {@link #projection()}.
     */
    public static ArchiveDescriptor fromCursor(final Cursor cursor) {
        // A null presentation class falls back to DFT; a name that matches no constant makes
        // valueOf throw IllegalArgumentException.
        final String presentationClass = DbUtil.getString(cursor, ArchiveStateTable.Columns.presentation_class.name());
        return new ArchiveDescriptor(
                DbUtil.getString(cursor, ArchiveStateTable.Columns.container_id.name()),
                DbUtil.getString(cursor, ArchiveStateTable.Columns.archive_id.name()),
                presentationClass == null ? PresentationClass.DFT : PresentationClass.valueOf(presentationClass),
                DbUtil.getString(cursor, ArchiveStateTable.Columns.uri.name()),
                DbUtil.getLong(cursor, ArchiveStateTable.Columns.compressed_size.name()),
                DbUtil.getLong(cursor, ArchiveStateTable.Columns.exploded_size.name()),
                DbUtil.getBoolean(cursor, ArchiveStateTable.Columns.preview_image.name()),
                DbUtil.getString(cursor, ArchiveStateTable.Columns.digest.name()),
                DbUtil.getString(cursor, ArchiveStateTable.Columns.digest_alg.name()),
                DbUtil.getBoolean(cursor, ArchiveStateTable.Columns.prefetch.name()),
                DbUtil.getBoolean(cursor, ArchiveStateTable.Columns.bundle.name()),
                ArchiveState.fromValue(DbUtil.getInt(cursor, ArchiveStateTable.Columns.state.name())));
    }

    /**
     * The archive_state columns fromCursor reads.
     */
    public static String[] projection() {
        // Returns a fresh copy on every call, so a caller may modify the array without affecting
        // later queries.
        return PROJECTION.clone();
    }


    /**
     * Sets the state of every archive of the container in the given presentation class.
     */
    public static void setState(final String containerId, final PresentationClass presentationClass,
                                final ArchiveState state) {
        // A bulk update over the container's rows of the given presentation class; it adds no rows
        // and changes no in-memory descriptor.
        final ContentValues values = new ContentValues();
        values.put(ArchiveStateTable.Columns.state.name(), state.value);
        resolver().update(IssueContract.archiveUri(containerId), values,
                ArchiveStateTable.Columns.presentation_class.name() + "=?",
                new String[] { presentationClass.name() });
    }

    /**
     * Stores the state for the descriptor's archive, adding its row when there is none yet.
     */
    public static void setState(final ArchiveDescriptor descriptor, final ArchiveState state) {
        // The in-memory state changes first, whether or not the write succeeds.
        descriptor.state = state;
        final ContentValues values = new ContentValues();
        values.put(ArchiveStateTable.Columns.state.name(), state.value);
        // Zero updated rows means the archive has no row yet, so the full row is inserted with the
        // state added, because toContentValues leaves the state out.
        if (updateRow(descriptor, values) == 0) {
            final ContentValues row = descriptor.toContentValues();
            row.put(ArchiveStateTable.Columns.state.name(), state.value);
            resolver().insert(IssueContract.archivesUri, row);
        }
    }

    /**
     * Stores the state for the descriptor's archive if it has a row.
     */
    public static void updateState(final ArchiveDescriptor descriptor, final ArchiveState state) {
        // Unlike setState, this inserts no row when none exists, but the in-memory state still
        // changes.
        descriptor.state = state;
        final ContentValues values = new ContentValues();
        values.put(ArchiveStateTable.Columns.state.name(), state.value);
        updateRow(descriptor, values);
    }

    /**
     * Marks a downloaded archive READY and records when it arrived.
     */
    public static void markReady(final ArchiveDescriptor descriptor) {
        descriptor.state = ArchiveState.READY;
        // One timestamp is used for both columns, so the download time and the touch time match
        // exactly.
        final long now = System.currentTimeMillis();
        final ContentValues values = new ContentValues();
        values.put(ArchiveStateTable.Columns.state.name(), ArchiveState.READY.value);
        values.put(ArchiveStateTable.Columns.download_date.name(), now);
        values.put(ArchiveStateTable.Columns.last_touched.name(), now);
        // Nothing is inserted here: a descriptor without a row stays without one, yet it reads
        // READY in memory.
        updateRow(descriptor, values);
    }

    /**
     * Records the unpacked size of an archive and marks it READY, provided its row is still in the
     * state the caller found it in. A row reset meanwhile (for example by clearArchives) is left
     * alone.
     */
    public static void updateContentLength(final ArchiveDescriptor descriptor, final ArchiveState expectedState,
                                           final long contentLength) {
        final long now = System.currentTimeMillis();
        final ContentValues values = new ContentValues();
        values.put(ArchiveStateTable.Columns.exploded_size.name(), contentLength);
        values.put(ArchiveStateTable.Columns.state.name(), ArchiveState.READY.value);
        values.put(ArchiveStateTable.Columns.download_date.name(), now);
        values.put(ArchiveStateTable.Columns.last_touched.name(), now);
        // The state condition makes this a compare-and-set. Example: if another writer changed the
        // row's state after the caller read expectedState, the WHERE clause matches nothing,
        // updated is 0, and both the row and this descriptor keep their current state.
        final int updated = resolver().update(IssueContract.archiveUri(descriptor.containerId), values,
                ArchiveStateTable.Columns.archive_id.name() + "=? AND " + ArchiveStateTable.Columns.state.name() + "=?",
                new String[] { descriptor.archiveId, Integer.toString(expectedState.value) });
        // The in-memory state follows the row only when the guarded update matched.
        if (updated > 0) {
            descriptor.state = ArchiveState.READY;
        }
    }

    private static int updateRow(final ArchiveDescriptor descriptor, final ContentValues values) {
        // The path-specific URI selects the single row, so no selection arguments are passed.
        return resolver().update(IssueContract.archiveUriWithPath(descriptor.containerId, descriptor.archiveId),
                values, null, null);
    }

    private static ContentResolver resolver() {
        // Uses the application's resolver, so these static methods need no Context argument.
        return NimApplication.getInstance().getContentResolver();
    }

    /**
     * The row values of this archive, without its state.
     */
    public final ContentValues toContentValues() {
        // The state is left out so that callers add it themselves; the booleans below are stored
        // as 1 or 0.
        final ContentValues values = new ContentValues();
        values.put(ArchiveStateTable.Columns.archive_id.name(), archiveId);
        values.put(ArchiveStateTable.Columns.container_id.name(), containerId);
        values.put(ArchiveStateTable.Columns.presentation_class.name(), presentationClass.name());
        values.put(ArchiveStateTable.Columns.uri.name(), uri);
        values.put(ArchiveStateTable.Columns.compressed_size.name(), compressedSize);
        values.put(ArchiveStateTable.Columns.exploded_size.name(), explodedSize);
        values.put(ArchiveStateTable.Columns.preview_image.name(), previewImage ? 1 : 0);
        values.put(ArchiveStateTable.Columns.digest.name(), digest);
        values.put(ArchiveStateTable.Columns.digest_alg.name(), digestAlg);
        values.put(ArchiveStateTable.Columns.prefetch.name(), prefetch ? 1 : 0);
        values.put(ArchiveStateTable.Columns.bundle.name(), bundle ? 1 : 0);
        return values;
    }

    /**
     * The download URI, which is also the id of the archive's download job.
     */
    public final Uri getUri() {
        // Parsed again on each call.
        return Uri.parse(uri);
    }

    public final String getContainerId() {
        return containerId;
    }

    public final String getArchiveId() {
        return archiveId;
    }

    /**
     * The path relative to the container's download root and storage.
     */
    public final String getPath() {
        return archiveId;
    }

    /**
     * The key unpack events carry for this archive: its archive id.
     */
    public final String getKey() {
        return archiveId;
    }

    /**
     * The file name of the archive, the last part of its path.
     */
    public final String getName() {
        // Example: "issue/pages/a.zip" gives "a.zip"; an id with no slash gives the whole id,
        // because lastIndexOf returns -1 and adding 1 gives 0.
        return archiveId.substring(archiveId.lastIndexOf('/') + 1);
    }

    /**
     * The container the archive belongs to, which unpack events name.
     */
    public final String getTitle() {
        return containerId;
    }

    public final ArchiveState getState() {
        return state;
    }

    public final String getDigest() {
        return digest;
    }

    public final String getDigestAlg() {
        return digestAlg;
    }

    public final boolean isBundled() {
        return bundle;
    }

    /**
     * Bundled archives are zips that are unpacked into storage after download; unbundled files are
     * downloaded straight to their path.
     */
    public final boolean needsUnpacking() {
        // Reads the same field as isBundled, under its unpacking meaning.
        return bundle;
    }

    /**
     * Preview images are fetched ahead of the other archives.
     */
    public final boolean isPrioritized() {
        return previewImage;
    }

    /**
     * Prefetched archives are left out of the byte progress, as the total archive size leaves them
     * out.
     */
    public final boolean isExcludedFromProgress() {
        // Reads the prefetch flag.
        return prefetch;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ArchiveDescriptor)) {
            return false;
        }
        final ArchiveDescriptor other = (ArchiveDescriptor) o;
        // State, sizes and uri are left out, so a descriptor equals its stored row whatever its
        // download progress.
        return Objects.equal(containerId, other.containerId)
                && Objects.equal(archiveId, other.archiveId)
                && presentationClass == other.presentationClass;
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, keeping the equals and hashCode
        // contract.
        return Objects.hashCode(containerId, archiveId, presentationClass);
    }

    @Override
    public String toString() {
        return String.format("ArchiveDescriptor [ %s : %s : %s : %s ]", containerId, archiveId, presentationClass, state);
    }

    // ** Parcelable support **

    protected ArchiveDescriptor(final Parcel in) {
        containerId = in.readString();
        archiveId = in.readString();
        // writeToParcel writes name(), so valueOf gets back the same constant.
        presentationClass = PresentationClass.valueOf(in.readString());
        uri = in.readString();
        compressedSize = in.readLong();
        explodedSize = in.readLong();
        previewImage = in.readInt() != 0;
        digest = in.readString();
        digestAlg = in.readString();
        prefetch = in.readInt() != 0;
        bundle = in.readInt() != 0;
        // fromValue converts back the integer that writeToParcel took from state.value.
        state = ArchiveState.fromValue(in.readInt());
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // Field order must match the Parcel constructor.
        dest.writeString(containerId);
        dest.writeString(archiveId);
        dest.writeString(presentationClass.name());
        dest.writeString(uri);
        dest.writeLong(compressedSize);
        dest.writeLong(explodedSize);
        dest.writeInt(previewImage ? 1 : 0);
        dest.writeString(digest);
        dest.writeString(digestAlg);
        dest.writeInt(prefetch ? 1 : 0);
        dest.writeInt(bundle ? 1 : 0);
        dest.writeInt(state.value);
    }

    @Override
    public int describeContents() {
        // 0 because nothing written is a file descriptor.
        return 0;
    }

    /**
     * Parcelable requires a public static CREATOR; this one rebuilds descriptors through the
     * protected Parcel constructor.
     */
    public static final Parcelable.Creator<ArchiveDescriptor> CREATOR = new Parcelable.Creator<ArchiveDescriptor>() {
        @Override
        public ArchiveDescriptor createFromParcel(final Parcel in) {
            return new ArchiveDescriptor(in);
        }

        @Override
        public ArchiveDescriptor[] newArray(final int size) {
            return new ArchiveDescriptor[size];
        }
    };
}
