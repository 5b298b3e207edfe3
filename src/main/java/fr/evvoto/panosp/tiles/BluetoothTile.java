/*
 * Bluetooth tile that reads its state from the controller but toggles through the system control
 * bridge, falling back to setup or Bluetooth settings when it cannot act.
 */
package fr.evvoto.panosp.tiles;

import android.content.Context;

import fr.evvoto.panosp.R;
import fr.evvoto.panosp.system.BluetoothController;
import fr.evvoto.panosp.system.PublicSystemControlBridge;
import fr.evvoto.panosp.system.SettingsLauncher;

public final class BluetoothTile extends PanTile {
    private final BluetoothController controller;
    private final PublicSystemControlBridge bridge;
    private final SettingsLauncher settingsLauncher;

    public BluetoothTile(Context context, BluetoothController controller, PublicSystemControlBridge bridge, SettingsLauncher settingsLauncher) {
        super(context, "bluetooth", R.string.tile_bluetooth);
        this.controller = controller;
        this.bridge = bridge;
        this.settingsLauncher = settingsLauncher;
    }

    @Override
    public TileStatus getStatus() {
        // Missing hardware and missing permission both show as UNAVAILABLE, so isEnabled is
        // consulted only once both checks pass.
        if (!controller.isAvailable() || !controller.hasPermission()) return TileStatus.UNAVAILABLE;
        return controller.isEnabled() ? TileStatus.ACTIVE : TileStatus.INACTIVE;
    }

    @Override
    public void handleClick() {
        // Without permission, a tap opens the PanOSP setup screen rather than Bluetooth settings,
        // since no toggle can be attempted.
        if (!controller.hasPermission()) {
            settingsLauncher.openPanOSPSetup();
            return;
        }
        boolean enabled = !controller.isEnabled();
        // The target is the inverse of the current state; if the bridge cannot toggle directly or
        // reports failure, Bluetooth settings open.
        if (!bridge.canToggleBluetoothDirectly() || !bridge.setBluetoothEnabled(enabled)) {
            settingsLauncher.openBluetoothSettings();
        }
    }

    @Override
    public boolean handleLongClick() {
        settingsLauncher.openBluetoothSettings();
        return true;
    }
}
