/*
 * Auto-rotation tile whose status and toggle both depend on the controller's write permission; a
 * long press opens display settings rather than a rotation screen.
 */
package fr.evvoto.panosp.tiles;

import android.content.Context;

import fr.evvoto.panosp.R;
import fr.evvoto.panosp.system.RotationController;
import fr.evvoto.panosp.system.SettingsLauncher;

public final class RotationTile extends PanTile {
    private final RotationController controller;
    private final SettingsLauncher settingsLauncher;

    public RotationTile(Context context, RotationController controller, SettingsLauncher settingsLauncher) {
        super(context, "rotation", R.string.tile_rotation);
        this.controller = controller;
        this.settingsLauncher = settingsLauncher;
    }

    @Override
    public TileStatus getStatus() {
        // Without write permission the tile shows UNAVAILABLE, and a tap opens the write-settings
        // screen instead of toggling.
        if (!controller.canWrite()) return TileStatus.UNAVAILABLE;
        return controller.isAutoRotationEnabled() ? TileStatus.ACTIVE : TileStatus.INACTIVE;
    }

    @Override
    public void handleClick() {
        if (!controller.canWrite()) {
            settingsLauncher.openWriteSettings();
            return;
        }
        // This line is reached only after canWrite has passed.
        controller.toggle();
    }

    @Override
    public boolean handleLongClick() {
        settingsLauncher.openDisplaySettings();
        return true;
    }
}
