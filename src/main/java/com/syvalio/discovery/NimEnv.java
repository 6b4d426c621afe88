/*
 * Computes the app's environment settings once, in a static initializer that runs when the class
 * is first used, and serves them through static getters. Most values come from Android resources.
 * Only the sales channel can come from an optional JSON overrides file, whose path is itself a
 * resource. The initializer reads resources through NimApplication.getInstance(), so the class
 * must not be touched before the application object exists. It logs each value as it goes and
 * derives the user-agent artifact id, the HTTP headers, the device class and byte limits from the
 * raw values.
 */
package com.syvalio.discovery;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;

import com.bumptech.glide.load.model.Headers;
import com.bumptech.glide.load.model.LazyHeaders;
import com.google.common.base.Charsets;
import com.google.common.io.Files;
import com.syvalio.discovery.utils.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Provides static accessors to values loaded from the application resources
 * or an optional overrides file.
 */
@SuppressWarnings("WeakerAccess")
public final class NimEnv {

    private static final String refererUrl;
    private static final String versionName;
    private static final int contentSupported;
    private static final String contentSupportedCode;
    private static final String salesChannel;

    /** The artifact id. Built by joining several resource values: company, project, platform */
    private static final String artifactId;
    /** The number of concurrent downloads allowed. */
    private static final int concurrentDownloads;
    /** The number of attempts to download a corrupt file. */
    private static final int downloadAttempts;
    /** Issue Service storage buffer */
    private static final long storageIssueBuffer;
    /** Storage hard stop limit */
    private static final long storageHardStop;
    /** GCM sender Id */
    private static final String gcmSenderId;
    /** Rogers Variant */
    private static final boolean rogersVariant;
    /** Kindle Build */
    private static final boolean kindleBuild;

    /**
     * NimApplication uses this as the fallback end-of-life date when the stored date cannot be
     * parsed.
     */
    public static final Calendar buildDate;

    /** The HTTP request header. */
    private static final Headers headers;

    private static final int readTimeout;
    private static final long outageThreshold;

    private static final int metricsBlockSize;
    private static final long metricsInterval;
    private static final boolean metricsTriggersEnabled;

    /** Device class chosen by the smallest screen width. */
    public enum DeviceClass {
        ANDROID_PHONE(R.integer.android_phone_dp_threshold),
        ANDROID_7(R.integer.android_7_dp_threshold),
        ANDROID_10(R.integer.android_10_dp_threshold);

        /**
         * Read from resources when the enum constants are created, so the first use of DeviceClass
         * also needs the application instance.
         */
        private final int dpThreshold;

        DeviceClass(final int dpThreshold) {
            this.dpThreshold = NimApplication.getInstance().getResources().getInteger(dpThreshold);
        }
    }

    private static final DeviceClass deviceClass;

    public static boolean isTestMode() {
        return false;
    }

    public static boolean isMetricsTriggersEnabled() {
        return metricsTriggersEnabled;
    }

    public static boolean isRogersVariant() {
        return rogersVariant;
    }

    public static boolean isKindleBuild() {
        return kindleBuild;
    }

    public static String getVersionName() {
        return versionName;
    }

    public static String getSalesChannel() {
        return salesChannel;
    }

    public static String getArtifactId() {
        return artifactId;
    }

    public static int getConcurrentDownloads() {
        return concurrentDownloads;
    }

    public static int getDownloadAttempts() { return downloadAttempts; }

    public static String getApiVersion() {
        return "4.1";
    }

    public static long getStorageIssueBuffer() {
        return storageIssueBuffer;
    }

    public static int getMetricsBlockSize() {
        return metricsBlockSize;
    }

    public static long getMetricsInterval() {
        return metricsInterval;
    }

    public static String getReferrerUrl() {
        return refererUrl;
    }

    public static long getStorageHardStop() {
        return storageHardStop;
    }

    public static DeviceClass getDeviceClass() {
        return deviceClass;
    }

    public static String getDeviceClassName() {
        return getDeviceClass().name();
    }

    public static boolean isPhone() {
        return getDeviceClass() == DeviceClass.ANDROID_PHONE;
    }

    /** The maximum number of issues that will be prefetched for previews. */
    public static int getMaxPrefetchCount() {
        return 16;
    }

    public static Headers getHeaders() {
        return headers;
    }

    /**
     * Reduces the device locale to one of three values. Any French language gives fr_CA, exactly
     * en_CA or en_GB gives en_CA, and anything else gives en_US. So fr_FR returns "fr_CA" and
     * de_DE returns "en_US".
     */
    public static String getLocale() {
        final Locale locale = Locale.getDefault();
        final Locale localeToUse;
        if (locale.getLanguage().equals(Locale.FRENCH.getLanguage())) {
            localeToUse = Locale.CANADA_FRENCH;
        }
        else if (locale.equals(Locale.CANADA) || locale.equals(Locale.UK)) {
            localeToUse = Locale.CANADA;
        }
        else {
            localeToUse = Locale.US;
        }
        return localeToUse.toString();
    }

    /**
     * The language part of {@link #getLocale()}, e.g. "fr" for fr_CA.
     */
    public static String getLanguage() {
        // Always two characters, since getLocale yields only fr_CA, en_CA or en_US.
        return getLocale().substring(0, 2);
    }

    /**
     * Falls back to the sales_channel resource when there is no overrides object or the key is
     * missing; either caught exception is only logged.
     */
    private static String readSalesChannel(JSONObject overrides) {
        String localSalesChannel = null;

        if (overrides != null) {
            try {
                localSalesChannel = overrides.getString("sales_channel");
            }
            catch (JSONException e) {
                Timber.e(e, "No sales channel in overrides, ignoring.");
            }
            catch (IllegalArgumentException e) {
                Timber.e(e, "Tried to use unknown sales channel.");
            }
        }

        if (localSalesChannel == null) {
            localSalesChannel = NimApplication.getInstance().getResources().getString(R.string.sales_channel);
        }
        return localSalesChannel;
    }

    private static void logSetting(String label, long value) {
        logSetting(label, Long.toString(value));
    }

    /**
     * The %25s format right-aligns the label in a 25-character column so the logged values line
     * up.
     */
    private static void logSetting(String label, String value) {
        Timber.d("%25s | %s", label, value);
    }

    /**
     * Returns null on a read or parse failure, the same as having no file, so the sales channel
     * falls back to the resource.
     */
    private static JSONObject readOverridesFile(File file) {
        try {
            String fileContents = Files.asCharSource(file, Charsets.UTF_8).read();
            return new JSONObject(fileContents);
        } catch (IOException | JSONException exception) {
            Timber.d(exception, "Error while reading %s", file.getName());
            return null;
        }
    }

    private static String readVersionName() {
        try {
            final Context context = NimApplication.getInstance();
            final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        }
        catch (PackageManager.NameNotFoundException e) {
            Timber.e(e);
            // A failed lookup makes the literal "ERROR" the value returned by getVersionName.
            return "ERROR";
        }
    }

    static {
        // Order matters here: salesChannel must be assigned before artifactId is formatted, and
        // artifactId before the headers that embed it.
        final Resources resources = NimApplication.getInstance().getResources();
        final String pathToOverrides = resources.getString(R.string.path_to_overrides_json);
        final File overridesFile = new File(pathToOverrides);
        final JSONObject overrides;

        if (overridesFile.exists()) {
            overrides = readOverridesFile(overridesFile);
        }
        else {
            overrides = null;
        }

        versionName = readVersionName();

        logSetting("Version", versionName);

        refererUrl = resources.getString(R.string.referrer_url);

        logSetting("Referer URL", refererUrl);

        contentSupported = resources.getInteger(R.integer.content_supported);

        logSetting("Content Supported", contentSupported);

        contentSupportedCode = resources.getString(R.string.content_supported_code);

        logSetting("Content Supported", contentSupportedCode);

        salesChannel = readSalesChannel(overrides);

        logSetting("Sales Channel", salesChannel);

        concurrentDownloads = resources.getInteger(R.integer.concurrent_downloads);
        logSetting("Concurrent Downloads", concurrentDownloads);

        downloadAttempts = resources.getInteger(R.integer.download_attempts);
        logSetting("Download Attempts", downloadAttempts);

        readTimeout = resources.getInteger(R.integer.read_timeout);
        logSetting("Read Timeout", readTimeout);

        // Multiplied in long arithmetic, so a resource value of 30 becomes 30000.
        outageThreshold = resources.getInteger(R.integer.net_outage_threshold) * 1000L;
        logSetting("Net Outage Threshold", outageThreshold);

        metricsBlockSize = resources.getInteger(R.integer.metrics_block_size);
        logSetting("Metrics Block Size", metricsBlockSize);

        metricsInterval = resources.getInteger(R.integer.metrics_interval);
        logSetting("Metrics Interval", metricsInterval);

        // Triggers count as enabled whenever the stored rating prompt interval is non-zero.
        metricsTriggersEnabled = Property.RATING_PROMPT_INTERVAL.getLongDefault(NimApplication.getInstance()) != 0L;
        logSetting("Metrics Triggers", Boolean.toString(metricsTriggersEnabled));

        {   // artifactId
            final Resources res = NimApplication.getInstance().getResources();

            final String template = "%s-Android-%s-%s-%s-%s-%s";

            // The fields are company, project, platform, a fixed build type, the sales channel and
            // a hard-coded version. With ids C, P, X and channel S, the result is
            // "C-Android-P-X-release-S-" followed by that version.
            artifactId = String.format(
                    template,
                    res.getString(R.string.company_id),
                    res.getString(R.string.project_id),
                    res.getString(R.string.platform_id),
                    "release",
                    salesChannel,
                    "4.22.0.4"
            );

            logSetting("Artifact ID", artifactId);
        }

        {   // Read a tri value for identifying the device class.
            // Uses the system configuration and tests the thresholds from largest to smallest, so
            // a width that meets both the ANDROID_10 and ANDROID_7 thresholds picks ANDROID_10.
            // Anything below the ANDROID_7 threshold counts as a phone.
            final Configuration configuration = Resources.getSystem().getConfiguration();
            final int smallestDp = configuration.smallestScreenWidthDp;
            final DeviceClass detectedClass;
            if (smallestDp >= DeviceClass.ANDROID_10.dpThreshold) {
                detectedClass = DeviceClass.ANDROID_10;
            } else if (smallestDp >= DeviceClass.ANDROID_7.dpThreshold) {
                detectedClass = DeviceClass.ANDROID_7;
            } else {
                detectedClass = DeviceClass.ANDROID_PHONE;
            }
            logSetting("Device Class", String.format("%s -- Smallest width DP: %d", detectedClass.name(), smallestDp));
            deviceClass = detectedClass;
        }

        // The resource count is multiplied by 1024 twice to get bytes, and the 1024L factors make
        // the product long. A count of 4096 gives 4,294,967,296, which would overflow an int.
        storageIssueBuffer = resources.getInteger(R.integer.storage_issue_buffer) * 1024L * 1024L;
        logSetting("Storage Issue Buffer", StringUtil.formatBytes(storageIssueBuffer));
        storageHardStop = resources.getInteger(R.integer.storage_hard_stop) * 1024L * 1024L;
        logSetting("Storage Hard Stop", StringUtil.formatBytes(storageHardStop));
        gcmSenderId = resources.getString(R.string.gcm_sender_id);
        logSetting("GCM Sender Id", gcmSenderId);
        rogersVariant = resources.getBoolean(R.bool.rogers_variant);
        logSetting("Rogers Variant", Boolean.toString(rogersVariant));
        kindleBuild = resources.getBoolean(R.bool.kindle_build);
        logSetting("Kindle Build", Boolean.toString(kindleBuild));

        // Requests using these headers send the artifact id as User-Agent and the referrer
        // resource as Referer.
        headers = new LazyHeaders.Builder()
                .addHeader("User-Agent", artifactId)
                .addHeader("Referer", resources.getString(R.string.referrer_url))
                .build();


        // Only the date fields are set, so the time of day stays as it was when the class was
        // initialized.
        final Calendar calendar = Calendar.getInstance();
        calendar.set(2019, 4, 28);
        buildDate = calendar;
    }

    /**
     * Looks up the saved region index, default "0", in the regions array. An entry that is not a
     * resource reference falls back to the custom config array. The chosen string array must have
     * at least three items because its third element is returned, and a non-numeric saved value
     * throws NumberFormatException.
     */
    public static String getSelectedRegion() {
        final Context context = NimApplication.getInstance();
        final Resources res = context.getResources();
        final SharedPreferences property = Property.getPreferences(context);
        final String saved = property.getString(res.getString(R.string.pref_selected_location_key), Integer.toString(0));

        final TypedArray regions = res.obtainTypedArray(R.array.regions);
        final int resId = regions.getResourceId(Integer.parseInt(saved), R.array.preferences_config_array_custom);
        final String[] values = res.getStringArray(resId);
        // Recycled only after the resource id has been read, because TypedArray values must not be
        // used after recycle.
        regions.recycle();

        return values[2];
    }
}
