/*
 * Binds the quick-settings tile service under Robolectric and checks that its state follows
 * GorzVpnService's static flags. With a held block the tile is active, and a click records a
 * user-initiated STOP, which Host.runServices then delivers. Otherwise a click opens MainActivity
 * marked as coming from the tile.
 */
package com.taltevel.taltevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.service.quicksettings.Tile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The quick-settings tile, bound and clicked as Android does. */
@RunWith(RobolectricTestRunner.class)
public class GorzQSTileServiceTest {
    /**
     * Declared before the tile, so its resets of the service's static flags happen before the tile
     * exists.
     */
    private final Host host = new Host(false);
    private final GorzQSTileService tile = Robolectric.buildService(GorzQSTileService.class).create().get();

    private void assertOpensTheApp() {
        Intent opened = shadowOf(host.app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("from_tile", false));
    }

    @Test
    public void tileShowsProtectionAndClickStopsItOrOpensTheApp() {
        tile.onStartListening();
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
        tile.onClick();
        assertOpensTheApp();

        // A held block alone, with no tunnel running, is enough to make the tile active.
        GorzVpnService.Companion.setHoldingBlock(true);
        tile.onStartListening();
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
        tile.onClick();
        Intent stop = shadowOf(host.app).peekNextStartedService();
        assertEquals("STOP", stop.getAction());
        assertTrue(stop.getBooleanExtra("user_initiated", false));
        host.runServices();
        tile.onStartListening();
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
    }

    @Test
    public void lockedClickRunsAfterUnlock() {
        // After the click the shadow reports the device unlocked, and the app still opens.
        shadowOf(tile).setLocked(true);
        tile.onClick();
        assertFalse(tile.isLocked());
        assertOpensTheApp();
    }
}
