package com.syvalio.discovery.content.manager;

import com.syvalio.discovery.content.model.PresentationClass;
import com.syvalio.discovery.content.storage.Storage;
import com.syvalio.discovery.model.Container;

import java.io.File;

public abstract class AbstractResourceMapper implements ResourceMapper
{
	final Container container;
	final PresentationClass presentationClass;

	public AbstractResourceMapper( Container container, PresentationClass presentationClass )
	{
		this.container = container;
		this.presentationClass = presentationClass;
	}

	/**
	 * @param id
	 *            resourceId
	 * @return true if the resource is accepted by this mapper
	 */
	@Override
	public final boolean isAvailable( String id )
	{
		// Final so that subclasses decide availability only through accepts.
		return accepts( id );
	}

	@Override
	public String resolvePath( String resourceId )
	{
		String storagePath = getStoragePath( resourceId );

		File f = new File( storagePath );
		// A missing file does not yield null. The caller gets the storage path for an empty id
		// instead.
		if( f.exists() )
		{
			return storagePath;
		} else
		{
			// fall back to the storage root
			storagePath = getStoragePath( "" );
			return storagePath;
		}
	}

	/**
	 * Whether the resource is accepted by this mapper.
	 *
	 * @param resourceId
	 * @return true if accepted
	 */
	abstract boolean accepts( String resourceId );

	// Get the content storage path for the resource
	public final String getStoragePath( String resourceId )
	{
		// The storage is looked up again on every call rather than cached on the mapper.
		return Storage.getStorageFor( container, presentationClass ).resolvePath( resourceId );
	}

}
