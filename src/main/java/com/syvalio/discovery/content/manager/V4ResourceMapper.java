/*
 * Maps each relative resource path of a container to the ArchiveDescriptor that holds it, and
 * decides whether that resource can be served yet. Callers first fill the map: addFile keys one
 * descriptor by the file's path, and addArchive keys one shared descriptor by every member name.
 * resolvePath, getArchiveDescriptor and accepts then look paths up in that map. accepts reads the
 * archive's row through the content resolver and, for archives that are not bundled, also checks
 * the size of the extracted file on disk.
 */
package com.syvalio.discovery.content.manager;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.syvalio.discovery.NimApplication;
import com.syvalio.discovery.content.archive.ArchiveDescriptor;
import com.syvalio.discovery.content.archive.ArchiveState;
import com.syvalio.discovery.content.exception.ArchiveMappingException;
import com.syvalio.discovery.content.loader.v4.ArchiveRef;
import com.syvalio.discovery.content.loader.v4.ContentFile;
import com.syvalio.discovery.content.model.PresentationClass;
import com.syvalio.discovery.content.storage.Storage;
import com.syvalio.discovery.db.DbUtil;
import com.syvalio.discovery.db.tables.ArchiveStateTable;
import com.syvalio.discovery.model.Container;
import com.syvalio.discovery.provider.IssueContract;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import lombok.SneakyThrows;

public class V4ResourceMapper extends AbstractResourceMapper {
    /**
     * Storage path for an empty relative path, computed once in the constructor and compared
     * against in resolvePath.
     */
    private final String prefix;

    /**
     * Keyed by relative path; a later add for the same path replaces the earlier descriptor.
     */
    public final Map<String, ArchiveDescriptor> archiveDescriptors = new HashMap<>();

    public V4ResourceMapper(Container container, PresentationClass presentationClass) {
        super(container, presentationClass);
        this.prefix = getStoragePath("");
    }

    /**
     * Appends the relative path when it resolves to the storage root of an unbundled archive.
     */
    @Override
    public final String resolvePath(String relativePath) {
        final String resolvedPath = super.resolvePath(relativePath);
        // The path is looked up only when the base resolution yields exactly the storage root;
        // with root R, an unbundled entry for "a.png" resolves to R + "a.png", while a bundled or
        // unknown entry stays at R.
        if (prefix.equals(resolvedPath)) {
            final ArchiveDescriptor archiveDescriptor = archiveDescriptors.get(relativePath);
            if (archiveDescriptor != null && !archiveDescriptor.isBundled()) {
                return resolvedPath + relativePath;
            }
        }
        return resolvedPath;
    }

    @SneakyThrows
    @Override
    public final ArchiveDescriptor getArchiveDescriptor(String relativePath) {
        ArchiveDescriptor archiveDescriptor = archiveDescriptors.get(relativePath);
        // Unknown paths fail rather than return null, so every path asked for must have been added
        // through addFile or addArchive first.
        if (archiveDescriptor == null) {
            throw new ArchiveMappingException(relativePath);
        }

        return archiveDescriptor;
    }

    public final void addFile(ContentFile file) {
        final String relativePath = file.path;

        final ArchiveDescriptor archiveDescriptor =
                ArchiveDescriptor.fromFile(container.getContainerId(),
                        presentationClass, container.getDownloadRoot(), file);

        putDescriptor(relativePath, archiveDescriptor);
    }

    public final void addArchive(ArchiveRef archive) {
        final ArchiveDescriptor archiveDescriptor =
                ArchiveDescriptor.fromArchive(container.getContainerId(),
                        presentationClass, container.getDownloadRoot(), archive);

        // All members of one archive share the same descriptor instance, so each name maps back to
        // the one archive path.
        for (String resrcName : archive.members) {
            putDescriptor(resrcName, archiveDescriptor);
        }
    }

    private void putDescriptor(String relativePath, ArchiveDescriptor archiveDescriptor) {
        archiveDescriptors.put(relativePath, archiveDescriptor);
    }

    @SneakyThrows
    @Override
    protected final boolean accepts(String relativePath) {
        final ArchiveDescriptor archiveDescriptor = archiveDescriptors.get(relativePath);
        // Same rule as getArchiveDescriptor: an unmapped path raises ArchiveMappingException
        // instead of returning false.
        if (archiveDescriptor == null) {
            throw new ArchiveMappingException(relativePath);
        }

        // The archive row is addressed by container id plus the descriptor's path, not by the
        // resource path.
        final Uri archiveUri = IssueContract.archiveUriWithPath(
                container.getContainerId(),
                archiveDescriptor.getPath());

        final ContentResolver contentResolver = NimApplication.getInstance().getContentResolver();

        Cursor archiveCur = null;
        try {

            archiveCur = contentResolver.query(archiveUri,
                    new String[]{ArchiveStateTable.Columns.state.name(),
                            ArchiveStateTable.Columns.exploded_size.name(),
                            ArchiveStateTable.Columns.bundle.name()},
                    null, null, null);

            // A null cursor or an empty result means no state row exists, so the resource is not
            // accepted.
            if (archiveCur == null || !archiveCur.moveToFirst()) {
                return false;
            }

            // Must be READY; an unbundled archive also needs its extracted file on disk.
            boolean ok = ArchiveState.READY.ordinal() == archiveCur
                    .getInt(archiveCur
                            .getColumnIndex(IssueContract.Archive.state));
            // Bundled archives are accepted on READY state alone; only an unbundled one needs the
            // disk check below.
            if (ok && !DbUtil.getBoolean(archiveCur, ArchiveStateTable.Columns.bundle.name())) {
                final Storage storage = Storage.getStorageFor(container, presentationClass);
                final int explodedSize = DbUtil.getInt(archiveCur, ArchiveStateTable.Columns.exploded_size
                        .name());
                final File resrcFile = new File(storage.resolvePath(relativePath));
                if (resrcFile.exists()) {
                    // With an exploded size of 2048, a file of 2048 bytes passes and one of 2047
                    // fails; with a stored size of zero or less, any non-empty file passes.
                    if (explodedSize > 0) {
                        // check that it is the right size
                        ok = resrcFile.length() == explodedSize;
                    } else {
                        ok = resrcFile.length() > 0L;
                    }
                } else {
                    ok = false;
                }
            }

            return ok;

        } finally {
            // Closing in finally releases the cursor on every return path and on exceptions.
            if (archiveCur != null)
                archiveCur.close();
        }
    }
}
