/*
 * Location tile. Its status comes from the controller, a tap flips location through the controller
 * when direct setting is allowed, and location settings are both the fallback and the long-press
 * target.
 */
package fr.evvoto.panosp.tiles;

import android.content.Context;

import fr.evvoto.panosp.R;
import fr.evvoto.panosp.system.LocationController;
import fr.evvoto.panosp.system.PublicSystemControlBridge;
import fr.evvoto.panosp.system.SettingsLauncher;

public final class LocationTile extends PanTile {
    private final LocationController controller;
    private final SettingsLauncher settingsLauncher;

    public LocationTile(
        Context context,
        LocationController controller,
        PublicSystemControlBridge systemControlBridge,
        SettingsLauncher settingsLauncher
    ) {
        super(context, "location", R.string.tile_location);
        this.controller = controller;
        this.settingsLauncher = settingsLauncher;
    }

    @Override
    public TileStatus getStatus() {
        // An unavailable controller short-circuits to UNAVAILABLE before isEnabled is read.
        if (!controller.isAvailable()) return TileStatus.UNAVAILABLE;
        return controller.isEnabled() ? TileStatus.ACTIVE : TileStatus.INACTIVE;
    }

    @Override
    public void handleClick() {
        boolean enabled = !controller.isEnabled();
        // setEnabled runs only if canSetEnabledDirectly is true; a false result from either call
        // opens location settings.
        if (!controller.canSetEnabledDirectly() || !controller.setEnabled(enabled)) settingsLauncher.openLocationSettings();
    }

    @Override
    public boolean handleLongClick() {
        settingsLauncher.openLocationSettings();
        return true;
    }
}
