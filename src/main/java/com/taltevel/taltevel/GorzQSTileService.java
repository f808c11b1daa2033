/*
 * Provides a Quick Settings tile that shows and toggles the VPN. The tile counts as on while the
 * service runs or holds a traffic block. Tapping it in that state sends STOP to the service. In
 * any other state it opens MainActivity with from_tile instead of starting the tunnel itself.
 * refreshTile reads the service's flags and redraws the tile after each toggle and whenever the
 * tile starts listening.
 */
package com.taltevel.taltevel;

import android.content.Intent;
import android.graphics.drawable.Icon;
import android.net.VpnService;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

public final class GorzQSTileService extends TileService {
    public static final int DEFAULT_STATE = 0;

    public final void toggleVpn() {
        GorzVpnService.Companion companion = GorzVpnService.Companion;
        // The stop request carries user_initiated, which lets the service treat it as a deliberate
        // disconnect.
        if (companion.isRunning() || companion.getHoldingBlock()) {
            try {
                Intent intent = new Intent(this, GorzVpnService.class);
                intent.setAction("STOP");
                intent.putExtra("user_initiated", true);
                startService(intent);
            } catch (Exception e) {
            }
        } else {
            try {
                // Both consent outcomes open MainActivity with from_tile. startActivityAndCollapse
                // also closes the shade. FLAG_ACTIVITY_NEW_TASK is needed
                // because a service is starting the activity.
                if (VpnService.prepare(this) != null) {
                    Intent intent2 = new Intent(this, MainActivity.class);
                    intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent2.putExtra("from_tile", true);
                    startActivityAndCollapse(intent2);
                } else {
                    Intent intent3 = new Intent(this, MainActivity.class);
                    intent3.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent3.putExtra("from_tile", true);
                    startActivityAndCollapse(intent3);
                }
            } catch (Exception e2) {
            }
        }
        // The tile is redrawn from the service's flags as they stand right after the request is
        // sent.
        refreshTile();
    }

    public final void refreshTile() {
        Tile qsTile = getQsTile();
        // getQsTile can return null, and the method then does nothing.
        if (qsTile == null) {
            return;
        }
        GorzVpnService.Companion companion = GorzVpnService.Companion;
        if (companion.isRunning() || companion.getHoldingBlock()) {
            // A held block counts as active,
            // so the tile still shows on while traffic is blocked.
            qsTile.setState(Tile.STATE_ACTIVE);
        } else {
            qsTile.setState(Tile.STATE_INACTIVE);
        }
        qsTile.setLabel("TalteVel");
        qsTile.setIcon(Icon.createWithResource(getApplicationContext(), android.R.drawable.ic_lock_lock));
        qsTile.updateTile();
    }

    @Override // android.service.quicksettings.TileService
    public final void onClick() {
        super.onClick();
        // On a locked device the action runs only after the user unlocks
        if (isLocked()) {
            try {
                // The tap runs toggleVpn only after the user unlocks. A failure to ask for the
                // unlock drops the tap silently.
                unlockAndRun(this::toggleVpn);
                return;
            } catch (Exception e) {
                return;
            }
        }
        toggleVpn();
    }

    @Override // android.service.quicksettings.TileService
    public final void onStartListening() {
        super.onStartListening();
        refreshTile();
    }
}
