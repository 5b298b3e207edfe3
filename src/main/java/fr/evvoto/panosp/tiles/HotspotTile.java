/*
 * Hotspot tile whose state may be unknown. In that case the status and label switch to a settings
 * hint, and a tap uses a separate bridge call that toggles without a known current state. Tether
 * settings are the fallback whenever the bridge cannot toggle or reports failure.
 */
package fr.evvoto.panosp.tiles;

import android.content.Context;

import fr.evvoto.panosp.R;
import fr.evvoto.panosp.system.HotspotController;
import fr.evvoto.panosp.system.PublicSystemControlBridge;
import fr.evvoto.panosp.system.SettingsLauncher;

public final class HotspotTile extends PanTile {
    private final HotspotController controller;
    private final PublicSystemControlBridge bridge;
    private final SettingsLauncher settingsLauncher;

    public HotspotTile(Context context, HotspotController controller, PublicSystemControlBridge bridge, SettingsLauncher settingsLauncher) {
        super(context, "hotspot", R.string.tile_hotspot);
        this.controller = controller;
        this.bridge = bridge;
        this.settingsLauncher = settingsLauncher;
    }

    @Override
    public TileStatus getStatus() {
        if (!controller.isStateKnown()) return TileStatus.UNAVAILABLE;
        return controller.isEnabled() ? TileStatus.ACTIVE : TileStatus.INACTIVE;
    }

    @Override
    public String getStateLabel() {
        // When the state is unknown, the label shows the settings string instead of the base
        // class's unavailable text, even though getStatus returns UNAVAILABLE.
        return controller.isStateKnown() ? super.getStateLabel() : context.getString(R.string.tile_state_settings);
    }

    @Override
    public void handleClick() {
        if (!bridge.canToggleHotspotDirectly()) {
            settingsLauncher.openTetherSettings();
            return;
        }
        boolean toggled;
        // With a known state the bridge gets an explicit target, e.g. enabled true becomes
        // setHotspotEnabled(false); otherwise toggleHotspotUnknownState is used.
        if (controller.isStateKnown()) {
            toggled = bridge.setHotspotEnabled(!controller.isEnabled());
        } else {
            toggled = bridge.toggleHotspotUnknownState();
        }
        if (!toggled) settingsLauncher.openTetherSettings();
    }

    @Override
    public boolean handleLongClick() {
        settingsLauncher.openTetherSettings();
        return true;
    }
}
