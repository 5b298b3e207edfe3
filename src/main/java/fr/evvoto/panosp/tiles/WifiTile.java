/*
 * Wi-Fi tile whose status comes from WifiController. A click asks PublicSystemControlBridge to
 * flip Wi-Fi and falls back to the Wi-Fi settings panel through SettingsLauncher. A long click
 * always opens that panel.
 */
package fr.evvoto.panosp.tiles;

import android.content.Context;

import fr.evvoto.panosp.R;
import fr.evvoto.panosp.system.PublicSystemControlBridge;
import fr.evvoto.panosp.system.SettingsLauncher;
import fr.evvoto.panosp.system.WifiController;

public final class WifiTile extends PanTile {
    private final WifiController controller;
    private final PublicSystemControlBridge bridge;
    private final SettingsLauncher settingsLauncher;

    public WifiTile(Context context, WifiController controller, PublicSystemControlBridge bridge, SettingsLauncher settingsLauncher) {
        super(context, "wifi", R.string.tile_wifi);
        this.controller = controller;
        this.bridge = bridge;
        this.settingsLauncher = settingsLauncher;
    }

    @Override
    public TileStatus getStatus() {
        if (!controller.isAvailable()) return TileStatus.UNAVAILABLE;
        return controller.isEnabled() ? TileStatus.ACTIVE : TileStatus.INACTIVE;
    }

    @Override
    public void handleClick() {
        // The target state is read from the controller before the bridge is asked. The panel opens
        // in either of two cases: the bridge says it cannot toggle directly, in which case
        // setWifiEnabled is never called, or setWifiEnabled returns false.
        boolean nextState = !controller.isEnabled();
        if (!bridge.canToggleWifiDirectly() || !bridge.setWifiEnabled(nextState)) {
            settingsLauncher.openWifiPanel();
        }
    }

    @Override
    public boolean handleLongClick() {
        // Unlike a plain click, a long click never tries the bridge and reports itself handled.
        settingsLauncher.openWifiPanel();
        return true;
    }
}
