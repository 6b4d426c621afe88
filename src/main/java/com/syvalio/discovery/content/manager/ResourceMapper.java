package com.syvalio.discovery.content.manager;

import com.syvalio.discovery.content.archive.ArchiveDescriptor;
import com.syvalio.discovery.content.exception.ArchiveMappingException;

/**
 * Get local path for a resource Id.
 */
public interface ResourceMapper {
    /**
     * Checks if the resource is available locally
     *
     * @param rid resource Id
     * @return true if the resource is available locally
     */
    boolean isAvailable(String rid);

    /**
     * Resolve Resource Id to its local path.
     *
     * @param rid Resource Id
     * @return Local file Path
     */
    String resolvePath(String rid);


    /**
     * Get the descriptor of the archive containing the resource.
     *
     * @param rid Resource Id
     * @return the archive descriptor
     */
    ArchiveDescriptor getArchiveDescriptor(String rid) throws ArchiveMappingException;
}
