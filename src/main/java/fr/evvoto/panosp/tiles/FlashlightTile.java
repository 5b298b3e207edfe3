/*
 * Flashlight tile that toggles the torch directly through the controller and sends the user to
 * PanOSP setup when permission is missing.
 */
package fr.evvoto.panosp.tiles;

import android.content.Context;

import fr.evvoto.panosp.R;
import fr.evvoto.panosp.system.FlashlightController;
import fr.evvoto.panosp.system.SettingsLauncher;

public final class FlashlightTile extends PanTile {
    private final FlashlightController controller;
    private final SettingsLauncher settingsLauncher;

    public FlashlightTile(Context context, FlashlightController controller, SettingsLauncher settingsLauncher) {
        super(context, "flashlight", R.string.tile_flashlight);
        this.controller = controller;
        this.settingsLauncher = settingsLauncher;
    }

    @Override
    public TileStatus getStatus() {
        // Permission is checked before availability; if either check fails, the status is
        // UNAVAILABLE.
        if (!controller.hasPermission() || !controller.isAvailable()) return TileStatus.UNAVAILABLE;
        return controller.isEnabled() ? TileStatus.ACTIVE : TileStatus.INACTIVE;
    }

    @Override
    public void handleClick() {
        if (!controller.hasPermission()) {
            settingsLauncher.openPanOSPSetup();
            return;
        }
        // No settings fallback follows the toggle. A long press keeps the base default of not
        // handled.
        controller.toggle();
    }
}
