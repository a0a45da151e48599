/*
 * Checks that Robolectric starts the manifest's application as FlipboardApplication.instance and
 * that the manager it sets up begins with an anonymous user, uid "0", on a first launch. It then
 * completes the first launch and resets it, checking the flag follows both calls.
 */
package flipboard.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import flipboard.service.FlipboardManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FlipboardApplicationTest {

    @Test
    public void theManifestsApplicationStartsTheManagerForAnAnonymousFirstLaunch() {
        assertSame(FlipboardApplication.instance, RuntimeEnvironment.getApplication());
        FlipboardManager manager = FlipboardManager.getInstance();
        assertNotNull(manager.getNetworkManager());
        assertEquals("0", manager.getCurrentUser().uid);
        assertTrue(manager.isFirstLaunch());

        // Completing clears the flag and resetting brings it back, leaving the manager in
        // first-launch state as it began.
        manager.completeFirstLaunch();
        assertFalse(manager.isFirstLaunch());
        manager.resetFirstLaunchState();
        assertTrue(manager.isFirstLaunch());
    }
}
