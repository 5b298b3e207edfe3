/*
 * Quick-settings tile that shows airplane mode as on or off, based on the controller's isEnabled.
 * Both a tap and a long press only open the airplane mode settings screen through the settings
 * launcher, so the tile never changes the mode itself.
 */
package fr.evvoto.panosp.tiles;

import android.content.Context;

import fr.evvoto.panosp.R;
import fr.evvoto.panosp.system.AirplaneModeController;
import fr.evvoto.panosp.system.PublicSystemControlBridge;
import fr.evvoto.panosp.system.SettingsLauncher;

public final class AirplaneModeTile extends PanTile {
    private final AirplaneModeController controller;
    private final SettingsLauncher settingsLauncher;

    public AirplaneModeTile(
        Context context,
        AirplaneModeController controller,
        PublicSystemControlBridge systemControlBridge,
        SettingsLauncher settingsLauncher
    ) {
        super(context, "airplane", R.string.tile_airplane);
        this.controller = controller;
        this.settingsLauncher = settingsLauncher;
    }

    @Override
    public TileStatus getStatus() {
        // Active when the controller reports airplane mode enabled, inactive otherwise; there is
        // no unavailable case for this tile.
        return controller.isEnabled() ? TileStatus.ACTIVE : TileStatus.INACTIVE;
    }

    @Override
    public void handleClick() {
        settingsLauncher.openAirplaneModeSettings();
    }

    @Override
    public boolean handleLongClick() {
        settingsLauncher.openAirplaneModeSettings();
        return true;
    }
}
