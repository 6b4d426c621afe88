/*
 * Checks that the Application Robolectric builds from the manifest has finished every start-up
 * step before the test body runs. It reads back first-run preference defaults, the two database
 * files, the auth provider factory and the static network monitor, all of which onCreate must have
 * set. It ends by confirming that nobody is signed in on a fresh start.
 */
package com.syvalio.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.syvalio.discovery.utils.PurchaseType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The Application from the manifest runs every start-up step of onCreate.
 */
@RunWith(RobolectricTestRunner.class)
public class NimApplicationTest {

    @Test
    public void onCreateRunsEveryStep() {
        // The cast holds only if the manifest names NimApplication as the application class.
        final NimApplication app = (NimApplication) RuntimeEnvironment.getApplication();

        // First-run defaults from the preferences step
        assertEquals(PurchaseType.NONE.name(), Property.PURCHASE_TYPE.getDefaultString(app));
        assertNotNull(Property.DEVICE_UUID.getString(app, null));
        assertTrue(Property.APP_RATING_NEEDED.getBooleanDefault(app));

        // The database step, the injection step and the last step, the network monitor
        assertTrue(app.getDatabasePath("entitlement.db").exists());
        assertTrue(app.getDatabasePath("nim_discovery.db").exists());
        assertNotNull(app.authProviderFactory);
        assertNotNull(NimApplication.networkStateMonitor);

        assertFalse(NimApplication.isLoggedIn());
    }
}
