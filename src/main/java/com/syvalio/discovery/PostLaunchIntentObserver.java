/*
 * Receives the intent that LaunchController publishes for a deep link once Library observes it. An
 * intent aimed at Library is ignored; any other is started, and Library then finishes.
 */
package com.syvalio.discovery;

import android.arch.lifecycle.Observer;
import android.content.Intent;

import timber.log.Timber;

/**
 * Observer for the post-launch intent. It forwards that intent and closes Library, unless the
 * intent points back at Library itself.
 */
final class PostLaunchIntentObserver implements Observer {
    private final Library library;

    PostLaunchIntentObserver(Library library) {
        this.library = library;
    }

    @Override
    public final void onChanged(Object obj) {
        // The observer is raw, so the value is cast to Intent here.
        Intent intent = (Intent) obj;
        // The intent must name an explicit component; getComponent() is dereferenced without a
        // null check.
        if (Library.class.getCanonicalName().equals(intent.getComponent().getClassName())) {
            // Skipping leaves Library running on the screen already chosen from its own intent.
            Timber.d("ZOMG!  Post launch intent is for Library.  Skip it.");
            return;
        }
        // Starting the target and then finishing Library hands the screen over to that activity.
        Timber.d("ZOMG!  Doing post-launch intent %s", intent);
        library.startActivity(intent);
        library.finish();
    }
}
