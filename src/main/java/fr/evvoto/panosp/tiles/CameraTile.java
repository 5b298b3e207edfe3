/*
 * Launcher-only tile: it always reports INACTIVE, and a tap opens the camera through the settings
 * launcher. A long press keeps the base class default of not handled.
 */
package fr.evvoto.panosp.tiles;

import android.content.Context;

import fr.evvoto.panosp.R;
import fr.evvoto.panosp.system.SettingsLauncher;

public final class CameraTile extends PanTile {
    private final SettingsLauncher settingsLauncher;

    public CameraTile(Context context, SettingsLauncher settingsLauncher) {
        super(context, "camera", R.string.tile_camera);
        this.settingsLauncher = settingsLauncher;
    }

    @Override
    public TileStatus getStatus() {
        return TileStatus.INACTIVE;
    }

    @Override
    public void handleClick() {
        settingsLauncher.openCamera();
    }
}
