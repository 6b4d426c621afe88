package com.syvalio.discovery;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.syvalio.discovery.utils.PurchaseType;
import com.syvalio.discovery.utils.UnlimitedStatus;
import com.syvalio.discovery.view.library.IssueSortType;

import java.util.Set;

/**
 * All the application's configuration parameters live here.
 * Each is stored in the shared preferences under the enum name and may carry a default value.
 */
public enum Property {
    /**
     * Holds the current purchase type for this User.
     */
    PURCHASE_TYPE(PurchaseType.NONE.name()),
    /**
     * Holds the current unlimited status of the User.
     */
    UNLIMITED_STATUS(UnlimitedStatus.NONE.name()),
    /**
     * Holds a boolean flag which identifies the current User as one which has a future privilege, if it does.
     */
    HAS_FUTURE_PRIVILEGE(false),
    /**
     * Holds the application's catalog name.
     */
    CATALOG_NAME,
    /**
     * Each constant's name() is its preferences key, so renaming a constant reads a different key
     * and the stored value is no longer found.
     */
    FIRST_TIME_FAVORITE,
    /**
     * Holds the UUID of the current device.
     */
    DEVICE_UUID,
    /**
     * Holds the authentication token that is used when accessing the store API.
     */
    STORE_AUTH_TOKEN,
    /**
     * Holds the user's auth token value that is used in successive validations against events services.
     */
    EVENT_AUTH_TOKEN,
    /**
     * Holds the authentication token value used to access the user collections services.
     */
    COLLECTIONS_AUTH_TOKEN,
    /**
     * Holds the user's auth token value that is used in successive validations against search services.
     */
    SEARCH_AUTH_TOKEN,
    /**
     * Holds the numeric user's ID when signed in.
     */
    USER_ID(0l),
    SUBSCRIBER_KEY,
    /**
     * Holds the user's username
     */
    USERNAME,
    ISSUE_SORTER_KEY(IssueSortType.defaultSort.name()),
    ISSUE_SORTER_KEY_BROWSE(IssueSortType.defaultSort.name()),
    ISSUE_SORTER_KEY_DOWNLOADED(IssueSortType.SORT_BY_LAST_DOWNLOADED.name()), //"sort by date downloaded"
    COLLECTION_LIST_SORTER_KEY(IssueSortType.SORT_BY_LAST_UPDATED.name()),
    COLLECTION_ITEM_LIST_SORTER_KEY(IssueSortType.SORT_BY_DATE.name()),
    /**
     * Holds the value that represents the time (in ms) during which the application has been active.
     */
    APP_ACTIVE_TIME,
    /**
     * Holds the value that represents the time mark when the Ratings dialog was shown.
     */
    APP_RATING_MARK,
    /**
     * Indicates if application rating prompt is needed.
     */
    APP_RATING_NEEDED,
    /**
     * Holds the URL of the store.
     */
    STORE_URL,
    /**
     * Holds the URL of the NIM store.
     */
    NIM_STORE_URL,
    /**
     * Holds the URL which leads to the support web page.
     */
    SUPPORT_LINK,
    /**
     * Holds the URL which leads to the legal notice web page.
     */
    LEGAL_NOTICE_LINK,
    /**
     * Holds the URL which leads to the privacy policy web page.
     */
    PRIVACY_POLICY_LINK,
    LAST_CONFIGURATION_UPDATE,

    SIGN_IN_URL,
    UNREAD_ISSUE_NOTIFICATIONS,
    ENTITLEMENT_UPDATE_DELAY,
    CELLULAR_DATA_ENABLED,
    USE_EXTERNAL_STORAGE(false),
    EXTERNAL_STORAGE_DIRECTORY(""),
    TRANSFERRING_STORAGE(false),
    SHOW_EXTERNAL_STORAGE_REMOVED_MESSAGE(false),
    EXTERNAL_FILES_DIRS_BASE,
    GCM_REGISTRATION_ID,
    GCM_REGISTERED_ON_SERVER(false),
    /**
     * Lowercase names are used unchanged as keys. Changing their case changes the key.
     */
    tray_notification_preference,
    email_notification_preference,
    /**
     * Read by OpeningManager.startReader(). With no default, it reads false until set, so the
     * reader help is chosen.
     */
    readerHasRun,
    //used so we know if first time opening library
    libraryHasRun,
    METRICS_BASE_URL,
    /**
     * Holds a boolean flag which indicates whether the first time picker screen has been shown.
     */
    FIRST_TIME_PICKER_SHOWN,
    /**
     * Holds a boolean flag which indicates whether the un-favoriting dialog has been shown.
     */
    UNFAVORITING_DIALOG_SHOWN,
    AUTODOWNLOAD_COMPLETED_COUNT,
    FIRST_TIME_BROWSE_FLAG,
    /**
     * Holds whether this is the first time the app is opened.
     */
    FIRST_TIME_APP_OPEN(true),
    /**
     * App upgrade flag.
     */
    APP_UPGRADE(false),
    LOCALE,
    //storage soft cap, default to 50
    STORAGE_SOFT_CAP(50l),
    /**
     * This flag should be set when we are in a termination process.
     */
    SHUTTING_DOWN(false),
    SHUT_DOWN_TIME,
    /**
     * Minimum interval between app rating prompts, in milliseconds.
     */
    RATING_PROMPT_INTERVAL(1000 * 60 * 60),
    SIGN_IN_TIMESTAMP(0l),
    READ_CONTENT_COUNT(0l),
    LAST_READ_CONTENT_EVENT_TIMESTAMP(0l),
    SENT_FREE_TRIAL_COMPLETED_EVENT(true),
    ENTITLED_TITLE_IDS,
    START_TRIAL_URL,
    FACEBOOK_ACCESS_TOKEN,
    /**
     * Disables touch elements.
     */
    DISABLE_TOUCH_ELEMENTS,
    /**
     * Disables swipe elements.
     */
    DISABLE_SWIPE_ELEMENTS,
    VERSION_NAME,
    ETV_HELP_SHOWN(false),
    END_OF_LIFE_DATE;

    /**
     * Always stored as text. A null default means no default, and each typed getter substitutes
     * its own zero value.
     */
    public final String defaultValue;
    /**
     * One editor is shared by every property. Each apply() commits all pending edits made through
     * it, whichever property made them.
     */
    private static SharedPreferences.Editor cachedEditor;
    /**
     * Default constructor
     */
    Property() {
        this.defaultValue = null;
    }

    /**
     * Constructor with long value
     */
    Property(final long value) {
        this.defaultValue = Long.toString(value);
    }

    /**
     * Constructor with boolean value
     */
    Property(final boolean value) {
        this.defaultValue = Boolean.toString(value);
    }

    /**
     * Constructor with string value
     */
    Property(final String defaultValue) {
        this.defaultValue = defaultValue;
    }

    /**
     * Register listener for changes to preferences
     */
    public static void registerListener(Context context, SharedPreferences.OnSharedPreferenceChangeListener listener) {
        getPreferences(context).registerOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Unregister listener for changes to preferences
     */
    public static void unregisterListener(Context context, SharedPreferences.OnSharedPreferenceChangeListener listener) {
        getPreferences(context).unregisterOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Gets the app's shared preferences.
     *
     * @param context the context, or null to use the application
     * @return the preferences
     */
    public static SharedPreferences getPreferences(final Context context) {
        // The name and mode must match getEditor(), or values would be written to a different file
        // than they are read from.
        return (context == null ? NimApplication.getInstance() : context)
                .getSharedPreferences("NimPreferences", Context.MODE_PRIVATE);
    }

    //***************************************** STRINGS ******************************************************************************/
    public final String getDefaultString(Context context) {
        return this.getString(context, this.defaultValue);
    }

    public final String getString(Context context, String defaultString) {
        return getPreferences(context).getString(this.name(), defaultString);
    }

    public final String getString(Context context, int resId) {
        // The context must be non-null here, because the default comes from its resources.
        return this.getString(context, context.getString(resId));
    }

    /**
     * The first caller's context creates the cached editor. Unlike getPreferences, a null context
     * is not accepted.
     */
    public synchronized static SharedPreferences.Editor getEditor(Context context) {
        if (cachedEditor == null) {
            cachedEditor = context.getSharedPreferences("NimPreferences", Context.MODE_PRIVATE).edit();
        }
        return cachedEditor;
    }

    public final void setString(String value) {
        this.putString(NimApplication.getInstance(), value);
    }

    public final void putString(Context context, String value) {
        getEditor(context).putString(this.name(), value).apply();
    }

    public final void setStringSet(Set<String> artistIds) {
        getEditor(NimApplication.getInstance()).putStringSet(this.name(), artistIds).apply();
    }

    //***************************************** LONGS ******************************************************************************/

    public final long getLongDefault(Context context) {
        long defaultLong = 0;
        // A null default reads as 0. A non-numeric default, such as "false" or an enum name,
        // throws AssertionError.
        if (this.defaultValue != null) {
            try {
                defaultLong = Long.parseLong(this.defaultValue);
            } catch (final NumberFormatException e) {
                throw new AssertionError(e);
            }
        }
        return this.getLong(context, defaultLong);
    }

    public final long getLong(Context context, long defaultLong) {
        // A value must be read with the same type it was written with; SharedPreferences throws
        // ClassCastException on a mismatch.
        return getPreferences(context).getLong(this.name(), defaultLong);
    }

    public final void setLong(long l) {
        this.putLong(NimApplication.getInstance(), l);
    }

    public final void putLong(Context context, long l) {
        getEditor(context).putLong(this.name(), l).apply();
    }

    //***************************************** BOOLEANS ******************************************************************************/
    public final boolean getBooleanDefault(Context context) {
        boolean defaultBoolean = false;
        // A null or empty default reads as false. Any text other than "true" in any case also
        // reads as false.
        if (!TextUtils.isEmpty(this.defaultValue)) {
            try {
                defaultBoolean = Boolean.parseBoolean(this.defaultValue);
            } catch (final NumberFormatException e) {
                throw new AssertionError(e);
            }
        }
        return this.getBoolean(context, defaultBoolean);
    }

    public final boolean getBoolean(Context context, boolean defaultBoolean) {
        return getPreferences(context).getBoolean(this.name(), defaultBoolean);
    }

    public final void setBoolean(boolean b) {
        this.putBoolean(NimApplication.getInstance(), b);
    }

    public final void putBoolean(Context context, boolean b) {
        getEditor(context).putBoolean(this.name(), b).apply();
    }

    //***************************************** INTEGERS ******************************************************************************/
    public final int getIntDefault() {
        int defaultInt = 0;
        // A non-numeric default throws AssertionError. A long default beyond the int range does
        // too.
        if (!TextUtils.isEmpty(this.defaultValue)) {
            try {
                defaultInt = Integer.parseInt(this.defaultValue);
            } catch (final NumberFormatException e) {
                throw new AssertionError(e);
            }
        }
        // Only values stored with setInt can be read here, because values written with setLong are
        // stored as longs.
        return getPreferences(NimApplication.getInstance()).getInt(this.name(), defaultInt);
    }

    public final void setInt(int i) {
        this.getEditor(NimApplication.getInstance()).putInt(this.name(), i).apply();
    }
}
