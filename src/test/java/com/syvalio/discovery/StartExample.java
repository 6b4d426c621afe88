/*
 * Runs a first launch the way a user sees it: launcher, first-time help, its Done, then the
 * library, with a PNG and the visible texts captured for each screen. A FirstSync subscriber is
 * registered on the event bus before the launcher starts, so the end of the first library sync
 * cannot be missed, and its flag ends the library wait loop. The backend server is stopped in
 * finally, even when a step throws.
 */
package com.syvalio.discovery;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.squareup.otto.Subscribe;
import com.syvalio.discovery.activity.help.FirstTimeOpenActivity;
import com.syvalio.discovery.event.EntitlementsSyncEvent;
import com.syvalio.discovery.event.Events;
import com.syvalio.discovery.event.SyncEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import server.BackendServer;

/**
 * The start command of the README, not a test (surefire's default names leave it out):
 * mvn -B test -Dtest=StartExample
 * Starts the server stand-in on 127.0.0.1:8089 and runs the launcher activity as the host does. A
 * fresh start shows the first-time help over the library (target/screens/help.png); the example
 * taps its Done, runs the library until the first library sync has ended (at most about 10 s)
 * and writes target/screens/start.png. It prints the texts on both screens and asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void start() throws Exception {
        BackendServer.start(8089);
        try {
            final FirstSync firstSync = new FirstSync();
            Events.register(firstSync);
            // The launcher's first start leads to the help, so the help is built from the intent
            // the launcher recorded.
            final Activity help = Robolectric.buildActivity(FirstTimeOpenActivity.class,
                    shadowOf(StartTest.startLauncher()).getNextStartedActivity()).setup().get();
            // Glide loads the help's image off the main thread
            for (int i = 0; i < 20; i++) {
                StartTest.idle();
                Thread.sleep(50);
            }
            screenshot(help, "help");
            ((Toolbar) help.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_finish).getActionView().performClick();
            // Done starts Library, which is built from that recorded intent.
            final Activity activity = Robolectric.buildActivity(Library.class, shadowOf(help).getNextStartedActivity()).setup().get();
            // Up to 200 rounds of 50 ms; runStartedServices runs the services the screens
            // requested, because Robolectric only records service starts.
            for (int i = 0; i < 200 && !firstSync.ended; i++) {
                StartTest.runStartedServices();
                StartTest.idle();
                Thread.sleep(50);
            }
            // A last drain lets views updated after the sync event settle before drawing.
            StartTest.idle();
            screenshot(activity, "start");
        } finally {
            BackendServer.stop();
        }
    }

    private static void screenshot(Activity activity, String name) throws Exception {
        final View screen = activity.getWindow().getDecorView();
        // setup has laid out the decor view, so its size is non-zero and the bitmap matches the
        // screen.
        final Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        final File file = new File("target/screens/" + name + ".png");
        // Creates the target/screens folder when it is missing; the result of mkdirs is not
        // checked.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        System.out.println("Screenshot: " + file.getAbsolutePath());
        for (String text : StartTest.visibleTexts(screen)) {
            System.out.println(text);
        }
    }

    /**
     * Notes the end of the first library sync, which the screens then show.
     */
    public static class FirstSync {
        /**
         * volatile so that a write made on another thread is seen by the wait loop.
         */
        volatile boolean ended;

        @Subscribe
        public void onSync(EntitlementsSyncEvent event) {
            // The OR keeps the flag true once an END arrives; later events of other types never
            // clear it.
            ended |= event.type == SyncEvent.SyncType.END;
        }
    }
}
