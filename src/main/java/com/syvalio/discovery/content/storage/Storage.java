/*
 * Provides the common base for on-disk content stores and the static logic that decides where that
 * content lives. Subclasses supply the content, thumbnail and temp directories, while this class
 * builds file paths inside them, deletes their contents and clears thumbnails. The factory methods
 * cache instances in SessionVariables, registering each one under its own storage key built from
 * the key and presentation class, and reuse an entry already present under the key they look up.
 * Loading the class runs updateExternalStorage once and registers a media receiver that runs it
 * again on mount, unmount and eject. That method stores the external base path and the
 * use-external flag in Property, where getExternalFilesDir, getStorageDir and getStorageDirName
 * read them.
 */
package com.syvalio.discovery.content.storage;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.syvalio.discovery.NimApplication;
import com.syvalio.discovery.NimEnv;
import com.syvalio.discovery.Property;
import com.syvalio.discovery.content.exception.StorageException;
import com.syvalio.discovery.content.model.PresentationClass;
import com.syvalio.discovery.db.EntitlementDatabase;
import com.syvalio.discovery.model.Container;
import com.syvalio.discovery.service.issue.IssuePreparationService;
import com.syvalio.discovery.service.storage.ArticleStorageCleaningService;
import com.syvalio.discovery.service.storage.StorageCleaningService;
import com.syvalio.discovery.utils.SessionVariables;

import java.io.File;
import java.io.FilenameFilter;
import java.util.UUID;

import timber.log.Timber;

public abstract class Storage
{
    private static final BroadcastReceiver mediaReceiver;
    private static final IntentFilter mediaIntentFilter;
    @SuppressWarnings("WeakerAccess")
    protected static long mediaFilter;
    /**
     * Identifies the stored item; together with presentationClass it forms the SessionVariables
     * cache key and the key passed to EntitlementDatabase.
     */
    protected final String key;
    protected PresentationClass presentationClass;
    protected String productKey;

    protected Storage(String key, PresentationClass presentationClass, String productKey)
    {
        this.key = key;
        this.presentationClass = presentationClass;
        this.productKey = productKey;
    }

    public abstract File getContentDir();

    public abstract File getThumbnailRoot();

    public abstract File getTempDir();

    abstract String getSubdirName();

    public abstract void trimToSize(long protectedCutOffTime) throws StorageException;

    /**
     * Creates the content directory if it is missing, then appends the name after a "/" separator.
     * mkdir creates only the last path level and its result is ignored, so the returned path can
     * point into a directory that does not exist.
     */
    public final String resolvePath(String name) {
        File dir = getContentDir();

        if(!dir.exists())
        {
            dir.mkdir();
        }
        return dir.getPath() + "/" + name;
    }

    /**
     * Returns how many files and directories were removed, counting the content directory itself,
     * or 0 when the directory was absent.
     */
    public final long purge() throws StorageException {
        File contentDir = getContentDir();
        long deletedCount = 0;

        //noinspection SynchronizationOnLocalVariableOrMethodParameter
        synchronized(contentDir)
        {
            if(contentDir.exists())
            {
                deletedCount = deleteRecursively(contentDir);
                Timber.e("Issue [%s/%s] content directory purged, deleting %d files.",
                    key, presentationClass, deletedCount);
            }
            else
            {
                Timber.e("Purging content directory, which does not exist.  %s", contentDir);
            }
        }
        return deletedCount;
    }

    /**
     * Works depth-first because File.delete fails on a non-empty directory, so the children must
     * be gone before their parent. Deletions that succeed before an exception stay done; nothing
     * is rolled back.
     */
    private static long deleteRecursively(File dir) throws StorageException {
        long count = 0;

        // If it's a directory, delete its children
        if(dir.isDirectory())
        {
            File[] children = dir.listFiles();
            if(children == null)
            {
                throw new StorageException("Error getting directory listing from " + dir);
            }
            for(File child : children)
            {
                count += deleteRecursively(child);
            }
        }

        // Delete the item; retry up to 5 times, half a second apart, in case file handles are still open
        boolean failed = true;
        // Allows up to five attempts 500 ms apart, so one stubborn item can stall the call for
        // about 2.5 seconds before it throws.
        for(int i = 0; i < 5; i++)
        {
            if(!dir.delete())
            {
                try
                {
                    Thread.currentThread().sleep(500);
                }
                catch(InterruptedException e)
                {
                    Timber.d(e);
                    // Restores the interrupt flag and keeps retrying, so an interrupt does not cut
                    // the loop short.
                    Thread.currentThread().interrupt();
                }
            }
            else
            {
                failed = false;
                // The count includes directories as well as files.
                count++;
                break;
            }
        }
        if(failed)
        {
            throw new StorageException("Could not delete file!! " + dir);
        }
        return count;
    }

    /**
     * Type 0 checks issue storage and types 10 and 11 check article storage. Other types do
     * nothing. A StorageException reaches the caller; any other exception is logged and swallowed.
     */
    public static void checkStorageCap(@Container.ContainerType int type, long capLimit) throws StorageException {
        long totalQuotaSize = capLimit;
        try
        {
            switch(type)
            {
                case 0:
                    IssueStorage.checkStorageSpace(totalQuotaSize, StorageCleaningService.getStorageMargin(),
                        StorageCleaningService.getUsableSpace(), NimEnv.getStorageHardStop());
                    break;
                case 10:
                case 11:
                    ArticleStorage.checkStorageSpace(totalQuotaSize, ArticleStorageCleaningService.getStorageMargin(),
                            StorageCleaningService.getUsableSpace(), NimEnv.getStorageHardStop());
                    break;
            }
        }
        catch(StorageException e)
        {
            // Rethrown here so that the broad Exception handler below does not absorb it.
            throw e;
        }
        catch(Exception e)
        {
            Timber.e(e, "Exception calculating available storage.");
        }
    }

    /**
     * The lookup key is built with a null presentation class, while the new instance is stored
     * under getStorageKey(), which uses the given presentation class.
     */
    public static Storage getIssueStorage(String issueKey, PresentationClass presentationClass,
                                    String subscriptionName) {
        final String key = SessionVariables.buildKey(Storage.class, issueKey, null);
        Storage result = (Storage)SessionVariables.getInstance().get(key);
        if(result == null)
        {
            result = new IssueStorage(issueKey, presentationClass, subscriptionName);
            SessionVariables.getInstance().put(result.getStorageKey(), result);
        }
        return result;
    }

    public static Storage getArticleStorage(String articleKey, PresentationClass presentationClass,
                                    String subscriptionName) {
        final String key = SessionVariables.buildKey(Storage.class, articleKey, presentationClass);
        Storage result = (Storage)SessionVariables.getInstance().get(key);
        if(result == null)
        {
            result = new ArticleStorage(articleKey, presentationClass, subscriptionName);
            SessionVariables.getInstance().put(result.getStorageKey(), result);
        }
        return result;
    }

    /**
     * Looks up the cache under "storage-" plus the key. Type 0 builds an IssueStorage and types 10
     * and 11 build an ArticleStorage. Any other type leaves result null, so the assert fails or,
     * with assertions disabled, getStorageKey() throws NullPointerException.
     */
    public static Storage getStorage(String key,
                                     PresentationClass presentationClass,
                                     String subscriptionName,
                                     @Container.ContainerType int type) {
        final String storageKey = "storage-" + key;
        Storage result = (Storage)SessionVariables.getInstance().get(storageKey);
        if(result == null)
        {
            switch(type)
            {
                case 0:
                    result = new IssueStorage(key, presentationClass, subscriptionName);
                    break;
                case 10:
                case 11:
                    result = new ArticleStorage(key, presentationClass, subscriptionName);
                    break;
            }
            assert result != null;
            SessionVariables.getInstance().put(result.getStorageKey(), result);
        }
        return result;
    }

    /**
     * Construction is left to the container, so the concrete Storage subclass depends on the
     * Container's newStorage.
     */
    public static Storage getStorageFor(Container container, PresentationClass presentationClass) {
        final String key = SessionVariables.buildKey(Storage.class, container.getContainerId(), presentationClass);
        Storage result = (Storage)SessionVariables.getInstance().get(key);
        if(result == null)
        {
            result = container.newStorage(presentationClass);
            SessionVariables.getInstance().put(result.getStorageKey(), result);
        }
        return result;
    }

    /**
     * Deletes only the direct entries of the thumbnail root. File.delete fails on a non-empty
     * subdirectory, and such failures are only logged. The root is then deleted, which also fails
     * if anything remains. WebviewStorage returns a null root, so calling this on it throws.
     */
    public final void clearThumbnails() {
        File cacheRoot = getThumbnailRoot();
        if(cacheRoot == null)
        {
            throw new IllegalStateException("Cannot delete thumbnails if the thumbnail root is undefined!");
        }
        File[] cacheContents = cacheRoot.listFiles();
        // Null when the root does not exist or cannot be listed; nothing is deleted then.
        if(cacheContents == null)
        {
            return;
        }
        for(File file : cacheContents)
        {
            if(!file.delete())
            {
                Timber.d("Could not delete %s", file);
            }
        }
        if(!cacheRoot.delete())
        {
            Timber.d("Could not delete thumbnail root: %s", cacheRoot);
        }
    }

    /**
     * Returns the text after the last '/', so "a/b/c.pdf" gives "c.pdf", a uid without '/' is
     * returned unchanged, and "a/" gives "".
     */
    public static String getFileName(String uid) {
        int index = uid.lastIndexOf('/', uid.length());
        return index == -1 ? uid : uid.substring(index + 1, uid.length());
    }

    private String getStorageKey() {
        return SessionVariables.buildKey(Storage.class, key, presentationClass);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static File getExternalFilesDir() {
        String externalFilesDirsBase = Property.EXTERNAL_FILES_DIRS_BASE.getDefaultString(NimApplication.getInstance());
        if(TextUtils.isEmpty(externalFilesDirsBase))
        {
            return null;
        }
        return new File(externalFilesDirsBase);
    }

    /**
     * Runs once, on first use of the class. It sets the external base before any instance exists,
     * then registers the application-wide receiver.
     */
    static
    {
        //noinspection ConstantConditions
        updateExternalStorage(false, "nimAndroid".contains("Amazon"), false);

        mediaReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                Timber.e(intent.toString());
                // Ignores media events while a shutdown is flagged, unless more than 20 seconds
                // have passed since SHUT_DOWN_TIME. For example, an event 15 s after shutdown is
                // dropped, and one 25 s after clears the flag and is handled.
                if (!Property.SHUTTING_DOWN.getBooleanDefault(NimApplication.getInstance()) ||
                        System.currentTimeMillis() > Property.SHUT_DOWN_TIME.getLongDefault(NimApplication.getInstance()) + 20 * 1000)
                {
                    Property.SHUTTING_DOWN.setBoolean(false);
                    // inserted is true only for a mount whose path contains the saved external
                    // base; it becomes the onlyIfExternal argument, so the saved base can be
                    // reused.
                    boolean inserted = Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction()) &&
                                       intent.getData().getPath().contains(Property.EXTERNAL_FILES_DIRS_BASE.getDefaultString(NimApplication.getInstance()));
                    updateExternalStorage(Intent.ACTION_MEDIA_EJECT.equals(intent.getAction()), false, inserted);
                }
            }
        };

        mediaIntentFilter = new IntentFilter();
        // With a file data scheme set, the filter matches only media intents that carry a file:
        // URI.
        mediaIntentFilter.addDataScheme(ContentResolver.SCHEME_FILE);
        mediaIntentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        mediaIntentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        mediaIntentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        //
        // Register for mount / eject
        //
        NimApplication.getInstance().registerReceiver(mediaReceiver, mediaIntentFilter);
    }

    /**
     * Updates the stored external files base directory and the external storage setting after a
     * media change.
     * @param eject - true if media is being ejected
     * @param pauseForExternal - if no external storage is found yet, retry after a delay
     * @param onlyIfExternal - if true, the stored external base may be used when no secondary files directory is listed
     */
    private static synchronized void updateExternalStorage(boolean eject, boolean pauseForExternal,
                                                           boolean onlyIfExternal) {

        File newPrefix = null;
        boolean waiting = false;

        // On eject, or below API 19, newPrefix stays null, so the saved base is cleared and
        // external storage is switched off further down.
        if ((Build.VERSION.SDK_INT >= 19) && !eject)
        {
            // ...get a list of all files directories; the second entry, if any, is perhaps SD card.
            File[] dirsBases = NimApplication.getInstance().getExternalFilesDirs(null);
            // The second directory from getExternalFilesDirs is taken only when its storage state
            // reports mounted. Otherwise, when onlyIfExternal is set and no second entry is
            // listed, the saved base is kept.
            if ((dirsBases.length > 1 && dirsBases[1] != null) || onlyIfExternal)
            {
                if (dirsBases.length > 1 && dirsBases[1] != null)
                {
                    String state = Environment.getStorageState(dirsBases[1]);
                    if (Environment.MEDIA_MOUNTED.equals(state) &&
                            // Only consider the device if it is read/write.
                            !Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
                    {
                        newPrefix = dirsBases[1];
                    }
                }
                else if (!TextUtils.isEmpty(Property.EXTERNAL_FILES_DIRS_BASE.getDefaultString(NimApplication.getInstance())))
                {
                    newPrefix = new File(Property.EXTERNAL_FILES_DIRS_BASE.getDefaultString(NimApplication.getInstance()));
                }
            }
        }

        // If we're waiting for SD card and nothing appeared, postpone for just a bit. If nothing appears on a
        // subsequent pass, then the newPrefix assignment below will behave accordingly.
        //
        boolean useExternal = Property.USE_EXTERNAL_STORAGE.getBooleanDefault(NimApplication.getInstance());

        // When nothing was found but external use is enabled, the decision is deferred: a retry
        // runs 10 seconds later on the main thread with pausing off. Until then, neither property
        // is changed.
        if (newPrefix == null && pauseForExternal && useExternal)
        {
            waiting = true;

            new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    updateExternalStorage(eject, false, false);
                }
            }, 10000);
        }

        // Confirm mountedness - or not
        if (!waiting)
        {
            Property.EXTERNAL_FILES_DIRS_BASE.setString(newPrefix == null ? "" : newPrefix.getAbsolutePath());
        }
        // No external storage and not waiting for it: stop using external storage.
        if (newPrefix == null && !pauseForExternal)
        {
            Property.USE_EXTERNAL_STORAGE.setBoolean(false);
        }
        // Fires only on a true-to-false change of USE_EXTERNAL_STORAGE in this call, so removal
        // handling runs once per loss.
        if (!waiting && useExternal && !Property.USE_EXTERNAL_STORAGE.getBooleanDefault(NimApplication.getInstance()))
        {
            // External storage was turned off.
            IssuePreparationService.handleExternalStorageRemoved();
        }
    }

    /**
     * Returns only the storage directory name, not a full path. It is "" when no external base is
     * saved or external use is off. Calling it can create or migrate the directory through
     * getStorageDirName.
     */
    public static String getExternalStoragePath()
    {
        NimApplication app = NimApplication.getInstance();
        if(getExternalFilesDir() == null)
        {
            return "";
        }
        if(Property.USE_EXTERNAL_STORAGE.getBooleanDefault(app))
        {
            return getStorageDirName();
        }
        return "";
    }

    /**
     * Creates the directory if needed; the mkdirs result is ignored.
     */
    public static File getStorageDir()
    {
        File filesDirBase = getExternalFilesDir();
        if(filesDirBase == null)
        {
            return null;
        }
        File storageDir = new File(filesDirBase, getStorageDirName());
        //noinspection ResultOfMethodCallIgnored
        storageDir.mkdirs();
        return storageDir;
    }

    /**
     * Returns a persisted random directory name and, when needed, moves earlier content into that
     * directory.
     */
    public static String getStorageDirName()
    {
        NimApplication app = NimApplication.getInstance();
        String storageDirName = Property.EXTERNAL_STORAGE_DIRECTORY.getDefaultString(app);

        // No value set. We're here for the first time, one has not yet been set!
        if(TextUtils.isEmpty(storageDirName))
        {
            // On the first call a UUID becomes the name and is saved, so every later call returns
            // the same name until the migration below replaces it.
            storageDirName = UUID.randomUUID().toString();
            Property.EXTERNAL_STORAGE_DIRECTORY.putString(app, storageDirName);
            File storageDir = new File(getExternalFilesDir(), storageDirName);
            //noinspection ResultOfMethodCallIgnored
            storageDir.mkdirs();
        }
        else
        {
            // A directory name has been saved already. Now we need to see if prior to this change content
            // has been created in the default files directory.
            //
            File externalFilesDir = getExternalFilesDir();
            // The saved name has no directory under the base, so the base is checked for content
            // stored directly in it: "collections", "webview" or entries starting with "content_".
            if(externalFilesDir != null && externalFilesDir.exists() &&
               !new File(externalFilesDir, storageDirName).exists())
            {
                final File collectionsDir = new File(externalFilesDir, "collections");
                final File webviewDir = new File(externalFilesDir, "webview");
                File[] issuesDirContent = externalFilesDir.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String filename) {
                        return filename.startsWith("content_");
                    }
                });
                if(!collectionsDir.exists() && !webviewDir.exists() &&
                   (issuesDirContent == null || issuesDirContent.length <= 0))
                {
                    // Default files dir is empty, so retrieve new "storage key".
                    storageDirName = UUID.randomUUID().toString();
                    Property.EXTERNAL_STORAGE_DIRECTORY.putString(app, storageDirName);
                }
                else
                {
                    // Moves the found entries into the named directory with renameTo, ignoring the
                    // results, so an entry that fails to move stays in the base directory.
                    File storageDir = new File(getExternalFilesDir(), storageDirName);
                    //noinspection ResultOfMethodCallIgnored
                    storageDir.mkdirs();
                    if(collectionsDir.exists())
                    {
                        //noinspection ResultOfMethodCallIgnored
                        collectionsDir.renameTo(new File(storageDir, "collections"));
                    }
                    if(webviewDir.exists())
                    {
                        //noinspection ResultOfMethodCallIgnored
                        webviewDir.renameTo(new File(storageDir, "webview"));
                    }
                    if(issuesDirContent != null)
                    {
                        for(File issueDir : issuesDirContent)
                        {
                            //noinspection ResultOfMethodCallIgnored
                            issueDir.renameTo(new File(storageDir, issueDir.getName()));
                        }
                    }
                }
            }
        }
        return storageDirName;
    }

    /**
     * Also saves the product key as this key's storage location in EntitlementDatabase.
     */
    public final void setProductKey(String productKey) {
        this.productKey = productKey;
        EntitlementDatabase.getInstance().setStorageLocation(key, productKey);
    }
}
