// Stand-in for Firebase JobDispatcher's FirebaseJobDispatcher (firebase-jobdispatcher is not
// served by any registry here). Field names are the ones the app code uses: a is the driver
// that schedules and cancels jobs, b the validator a Job.Builder is made with.
package com.firebase.jobdispatcher;

public final class FirebaseJobDispatcher {
    public final GooglePlayDriver a;
    public final ValidationEnforcer b;

    public FirebaseJobDispatcher(GooglePlayDriver driver) {
        this.a = driver;
        this.b = new ValidationEnforcer();
    }
}
