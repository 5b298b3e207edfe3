/*
 * Tile that mirrors the current night mode from the resource configuration; a tap only opens
 * display settings.
 */
package fr.evvoto.panosp.tiles;

import android.content.Context;
import android.content.res.Configuration;

import fr.evvoto.panosp.R;
import fr.evvoto.panosp.system.SettingsLauncher;

public final class DarkModeTile extends PanTile {
    private final SettingsLauncher settingsLauncher;

    public DarkModeTile(Context context, SettingsLauncher settingsLauncher) {
        super(context, "dark", R.string.tile_dark_mode);
        this.settingsLauncher = settingsLauncher;
    }

    @Override
    public TileStatus getStatus() {
        return isDark() ? TileStatus.ACTIVE : TileStatus.INACTIVE;
    }

    @Override
    public void handleClick() {
        settingsLauncher.openDisplaySettings();
    }

    private boolean isDark() {
        // Masking uiMode keeps just the night bits, so other UI mode flags do not affect the
        // comparison; NIGHT_NO and NIGHT_UNDEFINED both count as not dark.
        int mode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return mode == Configuration.UI_MODE_NIGHT_YES;
    }
}
