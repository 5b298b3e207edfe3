/*
 * Tile for battery saver. Its status comes from the controller, a tap tries to flip the mode
 * directly and falls back to the battery saver settings screen, and a long press always opens that
 * screen.
 */
package fr.evvoto.panosp.tiles;

import android.content.Context;

import fr.evvoto.panosp.R;
import fr.evvoto.panosp.system.BatterySaverController;
import fr.evvoto.panosp.system.PublicSystemControlBridge;
import fr.evvoto.panosp.system.SettingsLauncher;

public final class BatterySaverTile extends PanTile {
    private final BatterySaverController controller;
    private final SettingsLauncher settingsLauncher;

    public BatterySaverTile(
        Context context,
        BatterySaverController controller,
        PublicSystemControlBridge systemControlBridge,
        SettingsLauncher settingsLauncher
    ) {
        super(context, "battery", R.string.tile_battery_saver);
        this.controller = controller;
        this.settingsLauncher = settingsLauncher;
    }

    @Override
    public TileStatus getStatus() {
        // Availability is checked first, so an unavailable controller shows UNAVAILABLE whatever
        // isEnabled would say.
        if (!controller.isAvailable()) return TileStatus.UNAVAILABLE;
        return controller.isEnabled() ? TileStatus.ACTIVE : TileStatus.INACTIVE;
    }

    @Override
    public void handleClick() {
        boolean enabled = !controller.isEnabled();
        // setEnabled is tried only when direct setting is allowed; if it is not allowed or returns
        // false, settings open instead.
        if (!controller.canSetEnabledDirectly() || !controller.setEnabled(enabled)) settingsLauncher.openBatterySaverSettings();
    }

    @Override
    public boolean handleLongClick() {
        settingsLauncher.openBatterySaverSettings();
        return true;
    }
}
