/*
 * Refreshes the app's server-driven configuration on a background thread when a network is
 * connected and the stored copy is stale. It makes one synchronous config request. It matches each
 * returned item by name to a ServerConfigItem constant, which writes the value into preferences.
 * It then stores a "versionName:epochMillis" stamp that the next staleness check reads. Some items
 * write through the shared SharedPreferences.Editor, which is committed once after the loop.
 * Others write immediately through Property helpers.
 */
package com.syvalio.discovery.api.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.support.v4.util.ArrayMap;
import android.text.format.DateUtils;

import com.google.common.base.Splitter;
import com.syvalio.discovery.NimApplication;
import com.syvalio.discovery.NimEnv;
import com.syvalio.discovery.Property;
import com.syvalio.discovery.R;
import com.syvalio.discovery.api.ApiProvider;
import com.syvalio.discovery.api.exception.RequestFailedException;
import com.syvalio.discovery.api.response.ConfigResponse;
import com.syvalio.discovery.utils.NetworkStateMonitor;

import java.net.HttpURLConnection;
import java.util.Calendar;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

import timber.log.Timber;

public class ConfigurationTask extends AsyncTask<Void, Void, Void> {

  /**
   * Maps the resolved resource string of each constant's key to the constant. It is sized to the
   * enum count and is filled on each successful fetch, before the response items are matched.
   */
  private final ArrayMap<String, ServerConfigItem> serverConfigItems =
      new ArrayMap<>(ServerConfigItem.values().length);

  @Override
  protected void onCancelled() {
    Timber.d("Task cancelled");
  }

  @Override
  protected Void doInBackground(Void... __) {
    return fetchConfiguration();
  }

  /**
   * Always returns null. Every failure, including an exception thrown from the staleness check, is
   * caught and logged, so a failed run leaves the old configuration and timestamp in place and the
   * next run tries again.
   */
  private Void fetchConfiguration() {
    try {
      if (!NetworkStateMonitor.isNetworkConnected()) {
        return null;
      }
      // The cheap checks run first, so the network call is made only when the task is still live
      // and the stored config has expired or came from another app version.
      if (isCancelled() || !isConfigurationStale()) {
        return null;
      }

      Call<ConfigResponse> sipCall = ApiProvider.getStoreApi().getConfiguration();
      // execute() blocks the calling thread, which is acceptable here because this runs inside
      // doInBackground.
      Response<ConfigResponse> sipResponse = sipCall.execute();

      if (sipResponse.code() == HttpURLConnection.HTTP_OK) {
        // process ok result
        ConfigResponse response = sipResponse.body();

        Context app = NimApplication.getInstance();
        Resources resources = app.getResources();

        for (ServerConfigItem item : ServerConfigItem.values()) {
          serverConfigItems.put(resources.getString(item.key), item);
        }

        SharedPreferences.Editor edit = Property.getPreferences(app).edit();
        // Items whose name matches no known key are skipped. A null body or result list throws,
        // and the outer catch logs it before the timestamp is written.
        for (ConfigResponse.ConfigItem item : response.result) {
          final ServerConfigItem serverConfigItem = serverConfigItems.get(item.name);
          if (serverConfigItem != null) {
            serverConfigItem.apply(app, edit, item);
          }
        }

        // Only the edits made through this editor are saved here. Items that use
        // Property.putString or setInt have already been written on their own.
        edit.apply();

        // update timestamp
        String updateInfo =
            NimEnv.getVersionName() + ":" + Calendar.getInstance().getTimeInMillis();
        Property.LAST_CONFIGURATION_UPDATE.putString(app, updateInfo);
      } else {
        // Non-200 responses are only logged. The timestamp is not updated, so the next run
        // retries.
        final RequestFailedException exception =
            new RequestFailedException(sipResponse.code(), null, sipResponse.headers(),
                sipResponse.errorBody().string());
        Timber.d(exception);
      }
    } catch (Exception e) {
      Timber.d(e, "Error while attempting to fetch configuration.");
    }

    return null;
  }

  /**
   * Returns stale when there is no stamp, when the stamp's version differs from the running
   * version, or when the stamp is older than configExpirationHours. For example, with 24 hours and
   * a stamp taken 25 hours ago, the stamp's millis are below now minus 24 hours, so it returns
   * true. A stamp with no colon or a non-numeric time throws, and that exception is handled by the
   * caller's catch.
   */
  private static boolean isConfigurationStale() {
    try {
      Context app = NimApplication.getInstance();

      String updateInfo =
          Property.LAST_CONFIGURATION_UPDATE.getDefaultString(app);

      if (updateInfo == null) {
        return true;
      }

      List<String> splitUpdateInfo = Splitter.on(':').splitToList(updateInfo);

      String version = splitUpdateInfo.get(0);
      if (!NimEnv.getVersionName().equals(version)) {
        return true;
      }

      Calendar nowMinus = Calendar.getInstance();
      nowMinus.add(Calendar.HOUR, -app.getResources().getInteger(R.integer.configExpirationHours));
      long expiration = Long.parseLong(splitUpdateInfo.get(1));
      return expiration < nowMinus.getTimeInMillis();
    } catch (ClassCastException e) {
      Timber.d(e, "LAST_CONFIGURATION_UPDATE has been updated");
      return true;
    }
  }

  /**
   * One constant per server key that the app understands. Each apply either saves through the
   * shared editor or writes at once through a Property helper, and some constants add a suffix or
   * convert units first.
   */
  private enum ServerConfigItem {
    TOS_LINK(R.string.key_legal_notices_link) {
      @Override
      void apply(Context ctx, SharedPreferences.Editor editor, ConfigResponse.ConfigItem t) {
        Property.LEGAL_NOTICE_LINK.putString(ctx, t.val);
        Timber.d("%25s | %s", "Legal Notices URL", t.val.toString());
      }
    },
    PRIVACY_POLICY_LINK(R.string.key_privacy_policy_link) {
      @Override
      void apply(Context ctx, SharedPreferences.Editor editor, ConfigResponse.ConfigItem t) {
        Property.PRIVACY_POLICY_LINK.putString(ctx, t.val);
        Timber.d("%25s | %s", "Privacy Policy URL", t.val.toString());
      }
    },
    CUSTOMER_SUPPORT_LINK(R.string.key_customer_support_link) {
      @Override
      void apply(Context ctx, SharedPreferences.Editor editor, ConfigResponse.ConfigItem t) {
        Property.SUPPORT_LINK.putString(ctx, t.val);
        Timber.d("%25s | %s", "User Support URL", t.val.toString());
      }
    },
    STOREFRONT_LINK(R.string.key_storefront_link) {
      @Override
      void apply(Context ctx, SharedPreferences.Editor editor, ConfigResponse.ConfigItem t) {
        Property.STORE_URL.putString(ctx, t.val);
        Timber.d("%25s | %s", "Storefront URL", t.val.toString());
      }
    },
    SIGNIN_LINK(R.string.key_signin_link) {
      @Override
      void apply(Context ctx, SharedPreferences.Editor editor, ConfigResponse.ConfigItem t) {
        Property.SIGN_IN_URL.putString(ctx, t.val);
        Timber.d("%25s | %s", "Sign In URL", t.val.toString());
      }
    },
    NIM_STOREFRONT_LINK(R.string.key_nim_storefront_link) {
      @Override
      void apply(Context ctx, SharedPreferences.Editor editor, ConfigResponse.ConfigItem t) {
        Property.NIM_STORE_URL.putString(ctx, t.val);
        Timber.d("%25s | %s", "Storefront URL", t.val.toString());
      }
    },
    ENTITLEMENT_UPDATE_DELAY(R.string.key_entitlement_update_delay) {
      @Override
      void apply(Context ctx, SharedPreferences.Editor editor, ConfigResponse.ConfigItem t) {
        // A non-numeric value is logged and ignored, so the previous delay stays in effect.
        String valStr = t.val;
        try {
          int valInt = Integer.parseInt(valStr);
          Property.ENTITLEMENT_UPDATE_DELAY.setInt(valInt);

          Timber.d("%25s | %s", "Entitlement Update Delay", t.val.toString());

        } catch (NumberFormatException e) {
          // malformed value. Ignored
          Timber.d(e, "Malformed entitlement delay: %s", valStr);
        }
      }
    },
    METRICS_URL(R.string.key_metrics_url) {
      @Override
      void apply(Context ctx, SharedPreferences.Editor editor, ConfigResponse.ConfigItem t) {
        String urlStr;
        if (t.val.endsWith("/")) {
          urlStr = t.val + "event-api";
        } else {
          urlStr = t.val + "/" + "event-api";
        }

        editor.putString(ctx.getResources().getString(R.string.metrics_url), urlStr);

        Timber.d("%25s | %s", "Metrics Server URL", urlStr);
      }
    },
    API_BASE(R.string.key_api_base) {
      @Override
      void apply(Context ctx, SharedPreferences.Editor editor, ConfigResponse.ConfigItem t) {
        String urlStr;
        if (t.val.endsWith("/")) {
          urlStr = t.val + "api";
        } else {
          urlStr = t.val + "/" + "api";
        }
        editor.putString(ctx.getResources().getString(R.string.api_url), urlStr);

        Timber.d("%25s | %s", "API URL", urlStr);
      }
    },
    SECURE_API_BASE(R.string.key_secure_api_base) {
      @Override
      void apply(Context ctx, SharedPreferences.Editor editor, ConfigResponse.ConfigItem t) {
        String urlStr;
        if (t.val.endsWith("/")) {
          urlStr = t.val + "api";
        } else {
          urlStr = t.val + "/" + "api";
        }
        editor.putString(ctx.getResources().getString(R.string.secure_api_url), urlStr);

        Timber.d("%25s | %s", "Secure API URL", urlStr);
      }
    },
    /**
     * Stored as given, with no slash or path suffix added, unlike the other API bases.
     */
    SEARCH_API_BASE_URL(R.string.key_search_api_base_url) {
      @Override
      void apply(Context ctx, SharedPreferences.Editor editor, ConfigResponse.ConfigItem t) {
        final String searchApiUrl = t.val;
        editor.putString(ctx.getResources().getString(R.string.search_api_url), searchApiUrl);
        Timber.d("%25s | %s", "Search API URL", t.val.toString());
      }
    },
    COLLECTIONS_BASE(R.string.key_collections_base) {
      @Override
      void apply(Context ctx, SharedPreferences.Editor editor, ConfigResponse.ConfigItem t) {
        String urlStr;
        if (t.val.endsWith("/")) {
          urlStr = t.val + "api";
        } else {
          urlStr = t.val + "/" + "api";
        }
        editor.putString(ctx.getResources().getString(R.string.collection_api_url), urlStr);

        Timber.d("%25s | %s", "Collections Server URL", urlStr);
      }
    },
    /**
     * The server-supplied item name is used directly as the preference key, and the value is
     * stored unparsed.
     */
    COLLECTIONS_BLACKLIST(R.string.key_collections_blacklist) {
      @Override
      void apply(Context ctx, SharedPreferences.Editor editor, ConfigResponse.ConfigItem t) {
        editor.putString(t.name, t.val);
      }
    },
    RATING_PROMPT_INTERVAL(R.string.key_rating_prompt_interval) {
      @Override
      void apply(Context ctx, SharedPreferences.Editor editor, ConfigResponse.ConfigItem t) {
        // The server sends seconds, and they are stored as milliseconds. The cast to long comes
        // before the multiply so large values don't overflow int: "3600" becomes 3,600,000.
        String valStr = t.val;
        try {
          int valInt = Integer.parseInt(valStr);
          Property.RATING_PROMPT_INTERVAL.putLong(ctx, (long) valInt * DateUtils.SECOND_IN_MILLIS);
          Timber.d("%25s | %s", "Rating Prompt Interval", t.val.toString());
        } catch (NumberFormatException e) {
          Timber.d(e, "Malformed rating interval: %s", valStr);
        }
      }
    },
    UPSELL_LINK(R.string.key_upsell_link) {
      @Override
      void apply(Context ctx, SharedPreferences.Editor editor, ConfigResponse.ConfigItem t) {
        Property.START_TRIAL_URL.putString(ctx, t.val);
        Timber.d("%25s | %s", "Upsell Link Url", t.val.toString());
      }
    },
    DISABLE_TOUCH_ELEMENTS(R.string.key_disable_elements) {
      @Override
      void apply(Context ctx, SharedPreferences.Editor editor, ConfigResponse.ConfigItem t) {
        Property.DISABLE_TOUCH_ELEMENTS.putString(ctx, t.val);
        Timber.d("%25s | %s", "Disable touch elements", t.val.toString());
      }
    },
    DISABLE_SWIPE_ELEMENTS(R.string.key_disable_swipe_elements) {
      @Override
      void apply(Context ctx, SharedPreferences.Editor editor, ConfigResponse.ConfigItem t) {
        Property.DISABLE_SWIPE_ELEMENTS.putString(ctx, t.val);
        Timber.d("%25s | %s", "Disable swipe elements", t.val.toString());
      }
    },
    TEXTURE_EOL_DATE(R.string.key_texture_eol) {
      @Override
      void apply(Context ctx, SharedPreferences.Editor editor, ConfigResponse.ConfigItem t) {
        Property.END_OF_LIFE_DATE.putString(ctx, t.val);
        Timber.d("%25s | %s", "Texture EOL date", t.val.toString());
      }
    };

    /**
     * A string resource id. Its resolved text is compared with ConfigItem.name to select this
     * constant.
     */
    public final int key;

    ServerConfigItem(int key) {
      this.key = key;
    }

    abstract void apply(Context ctx, SharedPreferences.Editor editor,
        ConfigResponse.ConfigItem configItem);
  }
}
