/*
 * Registers the device's push token with the secure store API on a background worker. register
 * checks for Google Play services and starts the service with a force flag; onHandleIntent then
 * requires a signed-in user, skips the work when a registration is recorded and not forced,
 * fetches a fresh token into GCM_REGISTRATION_ID and posts whatever token is stored. The server's
 * answer is written to GCM_REGISTERED_ON_SERVER, the flag the next unforced start checks.
 */
package com.syvalio.discovery.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.syvalio.discovery.NimApplication;
import com.syvalio.discovery.Property;
import com.syvalio.discovery.api.ApiProvider;
import com.syvalio.discovery.api.ResponseStatus;
import com.syvalio.discovery.api.response.ApiResponse;

import java.io.IOException;

import retrofit2.Response;
import timber.log.Timber;

/**
 * Fetches the device's push token from Firebase into GCM_REGISTRATION_ID, registers it with the
 * secure store for the signed-in user and records the outcome in GCM_REGISTERED_ON_SERVER.
 * NimApplication.unregisterPushToken undoes it.
 */
public class RegistrationIntentService extends IntentService {

    public RegistrationIntentService() {
        super("RegistrationIntentService");
    }

    /**
     * Push needs Google Play services on the device.
     */
    public static boolean isRegistrationSupported(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    /**
     * Registers at start-up, unless the token is already registered.
     */
    public static void startRegistration(Context context) {
        register(context, false);
    }

    /**
     * With force set the token is registered again even if it already was, as after a sign-in.
     */
    public static void register(Context context, boolean force) {
        if (isRegistrationSupported(context)) {
            Intent intent = new Intent(context, RegistrationIntentService.class);
            // The flag travels as an extra because onHandleIntent runs later, on the service's
            // worker thread, and reads it with a default of false.
            intent.putExtra("force", force);
            context.startService(intent);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The token is registered for the signed-in account only.
        if (!NimApplication.isLoggedIn()) {
            return;
        }
        // An unforced run stops once a success is recorded; a failed attempt stores false, so the
        // next start-up tries again.
        if (!intent.getBooleanExtra("force", false) && Property.GCM_REGISTERED_ON_SERVER.getBooleanDefault(this)) {
            return;
        }
        if (isRegistrationSupported(this)) {
            // Firebase as Initializer.initFirebase set it up; the blocking call suits this worker thread
            try {
                // A failed fetch leaves any previously stored token in place, so the registration
                // below can still go ahead with it.
                Property.GCM_REGISTRATION_ID.setString(FirebaseInstanceId.getInstance().getToken(
                        FirebaseApp.getInstance().getOptions().getGcmSenderId(), FirebaseMessaging.INSTANCE_ID_SCOPE));
            } catch (IOException e) {
                Timber.d(e, "Push token request failed");
            }
        }
        String token = Property.GCM_REGISTRATION_ID.getDefaultString(this);
        // An empty or absent token, as when no fetch has ever succeeded, ends the run without
        // touching GCM_REGISTERED_ON_SERVER.
        if (TextUtils.isEmpty(token)) {
            Timber.d("No push token to register.");
            return;
        }
        try {
            // execute() blocks until the response arrives, which the worker thread of an
            // IntentService allows.
            Response<ApiResponse> response = ApiProvider.getSecureStoreApi().postRegisterForGCM(token).execute();
            // Only a 2xx response whose body reports ResponseStatus.OK counts; any other status
            // code, an empty body or any other ResponseStatus stores false.
            boolean registered = response.isSuccessful() && response.body() != null
                    && response.body().getResponseStatus() == ResponseStatus.OK;
            Property.GCM_REGISTERED_ON_SERVER.setBoolean(registered);
        } catch (IOException e) {
            Timber.d(e, "Push token registration failed");
            // A network failure is recorded as not registered, so the next unforced start retries.
            Property.GCM_REGISTERED_ON_SERVER.setBoolean(false);
        }
    }
}
