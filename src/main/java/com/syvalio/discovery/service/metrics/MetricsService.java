/*
 * Schedules, cancels and runs a recurring upload of stored user events. scheduleReport and
 * cancelReport each call isGooglePlayServicesAvailable: when it returns 0 they use a
 * FirebaseJobDispatcher job tagged "metrics report", and otherwise a repeating AlarmManager alarm
 * aimed at this service with the action "com.syvalio.discovery.report". Method a reads events from
 * the metrics database in blocks and builds a JSON payload. It gzips and encrypts the payload,
 * posts it, and deletes each block only after the server answers OK. The first failure or empty
 * block stops the run, and the unsent events stay stored for a later run.
 */
package com.syvalio.discovery.service.metrics;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.text.TextUtils;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.SimpleJobService;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.common.base.Charsets;
import com.syvalio.discovery.NimApplication;
import com.syvalio.discovery.NimEnv;
import com.syvalio.discovery.Property;
import com.syvalio.discovery.api.ApiProvider;
import com.syvalio.discovery.api.ResponseStatus;
import com.syvalio.discovery.api.response.ApiResponse;
import com.syvalio.discovery.content.exception.APIException;
import com.syvalio.discovery.content.exception.CryptographyException;
import com.syvalio.discovery.db.DiscoveryDatabase;
import com.syvalio.discovery.db.MetricsDatabase;
import com.syvalio.discovery.metrics.Event;
import com.syvalio.discovery.utils.CryptoUtil;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPOutputStream;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

import timber.log.Timber;

/**
 * A JobService that sends user metrics to the server.
 */
public class MetricsService extends SimpleJobService {
    /**
     * The same formatted string goes into the MD5 for the key and into the postMetrics call, so
     * one value is formatted per block and reused for both.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);

    public static void scheduleReport() {
        Timber.d("Starting metrics report.");
        NimApplication app = NimApplication.getInstance();
        final String scheduledTag = "metrics report";
        // The 0 result picks the dispatcher path. Any other result falls through to AlarmManager,
        // so exactly one mechanism is scheduled per call.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(app) == 0) {
            final FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(NimApplication.getInstance()));
            // The long interval is cast to int for the dispatcher. The alarm path below uses the
            // uncast value.
            int interval = (int) NimEnv.getMetricsInterval();
            Job.Builder jobBuilder = new Job.Builder(dispatcher.b);
            jobBuilder.a = MetricsService.class.getName();
            jobBuilder.f = true;
            jobBuilder.c = com.firebase.jobdispatcher.Trigger.a(15, interval);
            jobBuilder.b = scheduledTag;
            // Append constraint 2 to the builder's existing constraints
            int[] constraints = new int[jobBuilder.d == null ? 1 : jobBuilder.d.length + 1];
            if (jobBuilder.d != null && jobBuilder.d.length != 0) {
                System.arraycopy(jobBuilder.d, 0, constraints, 0, jobBuilder.d.length);
            }
            constraints[constraints.length - 1] = 2;
            jobBuilder.d = constraints;
            jobBuilder.e = true;
            dispatcher.a.a(jobBuilder.j());
            Timber.d("GCM scheduled for MetricsService.");
            return;
        }
        Context ctx = NimApplication.getInstance();
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(ctx, MetricsService.class);
        i.setAction("com.syvalio.discovery.report");
        // With FLAG_NO_CREATE, getService returns null unless a matching PendingIntent exists
        // (same component, action and request code 0). This check stops a second alarm from being
        // registered on repeat calls.
        if (PendingIntent.getService(ctx, 0, i, PendingIntent.FLAG_NO_CREATE) != null) {
            Timber.d("Telemetry alarm already registered.");
            return;
        }
        // The first run is one second after now. The repeat period is 1000 times the metrics
        // interval in milliseconds, so an interval of 3600 gives 3,600,000 ms.
        am.setInexactRepeating(3, SystemClock.elapsedRealtime() + 1000, 1000 * NimEnv.getMetricsInterval(), PendingIntent.getService(ctx, 0, i, PendingIntent.FLAG_UPDATE_CURRENT));
        Timber.d("Alarm set for metrics report.");
    }

    public static void cancelReport() {
        NimApplication app = NimApplication.getInstance();
        // Repeats the availability check from scheduleReport, so it cancels only the mechanism
        // that this check selects at the time of the call.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(app) == 0) {
            Timber.d("Cancelling GCM metrics report.");
            // The tag must equal scheduledTag in scheduleReport to find the scheduled job.
            new FirebaseJobDispatcher(new GooglePlayDriver(NimApplication.getInstance())).a.a("metrics report");
            return;
        }
        Timber.d("Cancelling Alarm metrics report.");
        Context ctx = NimApplication.getInstance();
        AlarmManager alarm = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        Intent reportIntent = new Intent(ctx, MetricsService.class);
        // Must match the scheduled intent, which carries this action
        reportIntent.setAction("com.syvalio.discovery.report");
        PendingIntent pi = PendingIntent.getService(ctx, 0, reportIntent, PendingIntent.FLAG_NO_CREATE);
        if (pi != null) {
            alarm.cancel(pi);
        } else {
            Timber.d("No pending intent to cancel");
        }
    }

    /**
     * Returns the gzip of the object's UTF-8 JSON text.
     */
    private static byte[] compressJson(JSONObject jsonObject) throws IOException {
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream();
             GZIPOutputStream gzip = new GZIPOutputStream(new BufferedOutputStream(bos))) {
            gzip.write(jsonObject.toString().getBytes(Charsets.UTF_8));
            gzip.flush();
            // finish and close must run before toByteArray so the gzip trailer and the buffered
            // bytes reach bos. Reading earlier would return a truncated stream.
            gzip.finish();
            gzip.close();
            bos.flush();
            bos.close();
            return bos.toByteArray();
        }
    }

    @Override
    public final int a() {
        Timber.d("GCM task for MetricsService run.");
        String eventAuthToken = Property.EVENT_AUTH_TOKEN.getDefaultString(this);
        // Without a token, nothing is read or sent and the method still returns 0.
        if (TextUtils.isEmpty(eventAuthToken)) {
            Timber.d("No event token, giving up.");
        } else {
            try {
                // The count is re-read on each pass. The loop ends only when deleteEvents empties
                // the table or a break or exception stops it.
                while (DiscoveryDatabase.getMetrics().getEventCount() > 0) {
                    MetricsDatabase metricsDb = DiscoveryDatabase.getMetrics();
                    // Selects every UserEvent name as a column: with columns A and B and a block
                    // size of 50, the text is "SELECT A,B FROM user_event LIMIT 50". No ORDER BY
                    // is given.
                    StringBuilder query = new StringBuilder("SELECT ");
                    for (MetricsDatabase.UserEvent event : MetricsDatabase.UserEvent.values()) {
                        query.append(event.name());
                        query.append(",");
                    }
                    query.deleteCharAt(query.length() - 1);
                    query.append(" FROM user_event").append(" LIMIT ").append(NimEnv.getMetricsBlockSize());
                    Cursor cursor = metricsDb.database.rawQuery(query.toString(), null);
                    List<Event> events = MetricsDatabase.eventDecoder.toList(cursor);
                    // Breaking here stops endless looping when rows remain but decode to nothing.
                    if (events == null || events.isEmpty()) {
                        Timber.d("Outdated metrics event, will not push.");
                        break;
                    } else {
                        JSONObject eventData = new JSONObject();
                        eventData.put("deviceId", Property.DEVICE_UUID.getDefaultString(NimApplication.getInstance()));
                        eventData.put("version", 3L);
                        JSONArray eventList = new JSONArray();
                        for (Event event : events) {
                            // Null entries are left out of the JSON, but the full events list is
                            // later passed to deleteEvents.
                            if (event != null) {
                                eventList.put(event.toJson());
                            }
                        }
                        eventData.put("events", eventList);
                        String timestampString = this.dateFormat.format(new Date());
                        Context ctx = this;
                        long userId = Property.USER_ID.getLong(ctx, 0L);
                        // A zero user id is only logged. The request is still built and sent with
                        // 0.
                        if (0 == userId) {
                            Timber.d("No uid property has been set!");
                        }
                        // The payload is compressed, then encrypted with a key that deriveKey
                        // builds from the token and the MD5 of the timestamp and user id.
                        RequestBody request = RequestBody.create(MediaType.get("text/plain; charset=UTF-8"), CryptoUtil.encrypt(CryptoUtil.deriveKey(eventAuthToken, CryptoUtil.computeMd5(timestampString, userId)), compressJson(eventData)));
                        // execute runs the HTTP call synchronously on this thread.
                        Response<ApiResponse> response = ApiProvider.getMetricsApi().postMetrics(request, timestampString, userId, eventAuthToken).execute();
                        if (response.isSuccessful() && response.body() != null) {
                            ApiResponse apiResponse = response.body();
                            Timber.d("Metrics push response %s", apiResponse);
                            assert apiResponse != null;
                            // A non-OK status throws, so the catch below ends the run and this
                            // block's events stay stored.
                            if (apiResponse.getResponseStatus() != ResponseStatus.OK) {
                                throw new APIException(apiResponse.getResponseStatus());
                            } else {
                                DiscoveryDatabase.getMetrics().deleteEvents(events);
                                Timber.d("Metrics pushed successfully (%d events)", Integer.valueOf(events.size()));
                            }
                        } else {
                            // On an HTTP failure the events stay stored, the failure is logged and
                            // the drain ends until a later run.
                            String message = String.format(Locale.ENGLISH, "Error pushing metrics: Status %d ::: %s", Integer.valueOf(response.code()), response.message());
                            Timber.e(new Exception(message));
                            break;
                        }
                    }
                }
            } catch (CryptographyException e) {
                Timber.e(e, "Error encrypting event data.");
            } catch (APIException | IOException | JSONException e) {
                Timber.e(e, "Metrics push failed.");
            }
        }
        return 0;
    }
}
