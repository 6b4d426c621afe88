/*
 * Gathers one-shot application startup steps as static methods, each wiring up one subsystem or
 * library, such as dependency injection, logging, RxJava error handling, the PDF library,
 * preferences, databases, cookies, remote configuration, Appboy, Firebase registration and vector
 * support. The class keeps no state of its own, and the order in which the steps run is left to
 * the caller.
 */
package com.syvalio.discovery.utils;

import android.app.Application;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v7.app.AppCompatDelegate;
import android.view.ViewConfiguration;

import com.appboy.Appboy;
import com.appboy.AppboyLifecycleCallbackListener;
import com.appboy.ui.inappmessage.AppboyInAppMessageManager;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.syvalio.discovery.NimApplication;
import com.syvalio.discovery.Property;
import com.syvalio.discovery.R;
import com.syvalio.discovery.activity.authentication.DaggerAuthenticatorComponent;
import com.syvalio.discovery.api.task.ConfigurationTask;
import com.syvalio.discovery.appboy.NimAppboyNotificationFactory;
import com.syvalio.discovery.appboy.NimInAppMessengerListener;
import com.syvalio.discovery.db.DiscoveryDatabase;
import com.syvalio.discovery.db.EntitlementDatabase;
import com.syvalio.discovery.gcm.RegistrationIntentService;
import com.syvalio.discovery.utils.cookie.PersistentCookieStore;
import com.radaee.pdf.Global;

import io.reactivex.plugins.RxJavaPlugins;

import java.lang.reflect.Field;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;

import timber.log.Timber;

/**
 * That is util class with various logic related to application initializer
 */
public class Initializer {

    /**
     * Uses reflection to set the private sHasPermanentMenuKey field of ViewConfiguration to false,
     * so the framework treats the device as having no hardware menu key and shows the overflow
     * button. Any failure, such as the field not existing on a given platform version, is logged
     * at debug level and ignored.
     */
    public static void disableOverflowMenuKey(final Application app) {
        try {
            final ViewConfiguration config = ViewConfiguration.get(app);
            final Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception e) {
            Timber.d(e, "Can't modify overflow menu");
        }
    }

    public static void initDependencyInjection(NimApplication app) {
        DaggerAuthenticatorComponent.create().inject(app);
    }

    public static void initLogging() {
        Timber.plant(new Timber.DebugTree());
    }

    /**
     * Errors that reach no subscriber are logged instead of crashing the app.
     */
    public static void initRxJava() {
        RxJavaPlugins.setErrorHandler(Timber::e);
    }

    public static void initNetworkStateMonitor() {
        NetworkStateMonitor.startMonitoring();
    }

    public static void initPdfGlobal(Application app) {
        Global.Init(app);
    }

    public static void initProperties(Application app) {
        // Preferences are initialized against the app's Property preferences store.
        PropertiesInitializer.initialize(app, Property.getPreferences(app));
    }

    public static void initDatabases() {
        // Obtains the discovery database instance and calls resetInstance on the entitlement
        // database.
        DiscoveryDatabase.getInstance();
        EntitlementDatabase.resetInstance();
    }

    /**
     * Initializes the {@link CookieManager}
     */
    public static void initCookies() {
        // Cookies persist in this store across launches. When no user is logged in, the store is
        // emptied before being installed as the process-wide default cookie handler, which then
        // accepts cookies from any host.
        final CookieStore store = new PersistentCookieStore(NimApplication.getInstance());
        // ensure that all cookies are removed when the user is logged out
        if (!NimApplication.isLoggedIn()) {
            store.removeAll();
        }
        CookieHandler.setDefault(new CookieManager(store, CookiePolicy.ACCEPT_ALL));
    }

    public static void startConfigurationTask() {
        ConfigurationTask configTask = new ConfigurationTask();
        // SERIAL_EXECUTOR runs this task one at a time with other AsyncTasks submitted to that
        // executor.
        configTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    public static void initAppboy(Application app) {
        Appboy.setCustomAppboyNotificationFactory(new NimAppboyNotificationFactory());
        app.registerActivityLifecycleCallbacks(new AppboyLifecycleCallbackListener());
        AppboyInAppMessageManager.getInstance().ensureSubscribedToInAppMessageEvents(app);
        AppboyInAppMessageManager.getInstance().setCustomInAppMessageManagerListener(new NimInAppMessengerListener());
    }

    public static void initFirebase(Application app) {
        // Firebase is initialized only on devices that support registration, using string
        // resources for the app id and sender id; startRegistration is called in either case.
        if (RegistrationIntentService.isRegistrationSupported(app)) {
            String appId = app.getString(R.string.firebase_app_id);
            String senderId = app.getString(R.string.firebase_api_key);
            FirebaseOptions.Builder optionsBuilder = new FirebaseOptions.Builder();
            optionsBuilder.setApplicationId(appId);
            optionsBuilder.setGcmSenderId(senderId);
            FirebaseApp.initializeApp(app, optionsBuilder.build());
        }

        RegistrationIntentService.startRegistration(app);
    }

    public static void initAppCompat() {
        // only needed on devices below API 21
        if (Build.VERSION.SDK_INT < 21) {
            // Lets vector drawables be inflated from resources through AppCompat.
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        }
    }
}
