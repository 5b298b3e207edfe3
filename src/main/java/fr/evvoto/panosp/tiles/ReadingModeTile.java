/*
 * Shortcut tile with no state of its own: it always reports INACTIVE, and a tap opens reading mode
 * settings through the settings launcher.
 */
package fr.evvoto.panosp.tiles;

import android.content.Context;

import fr.evvoto.panosp.R;
import fr.evvoto.panosp.system.SettingsLauncher;

public final class ReadingModeTile extends PanTile {
    private final SettingsLauncher settingsLauncher;

    public ReadingModeTile(Context context, SettingsLauncher settingsLauncher) {
        super(context, "reading", R.string.tile_reading_mode);
        this.settingsLauncher = settingsLauncher;
    }

    @Override
    public TileStatus getStatus() {
        // A fixed INACTIVE keeps the state label at the off text.
        return TileStatus.INACTIVE;
    }

    @Override
    public void handleClick() {
        settingsLauncher.openReadingModeSettings();
    }
}
