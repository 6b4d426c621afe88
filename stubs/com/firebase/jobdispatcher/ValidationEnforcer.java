// Stand-in for Firebase JobDispatcher's ValidationEnforcer (firebase-jobdispatcher is not served
// by any registry here): only the type a Job.Builder is created with; this stand-in checks no job.
package com.firebase.jobdispatcher;

public final class ValidationEnforcer {
    ValidationEnforcer() {
    }
}
