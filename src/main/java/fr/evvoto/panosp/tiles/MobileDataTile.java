/*
 * Mobile data tile that only reports state. Tap and long press both open the internet panel, so
 * data is never switched from here.
 */
package fr.evvoto.panosp.tiles;

import android.content.Context;

import fr.evvoto.panosp.R;
import fr.evvoto.panosp.system.MobileDataController;
import fr.evvoto.panosp.system.PublicSystemControlBridge;
import fr.evvoto.panosp.system.SettingsLauncher;

public final class MobileDataTile extends PanTile {
    private final MobileDataController controller;
    private final SettingsLauncher settingsLauncher;

    public MobileDataTile(Context context, MobileDataController controller, PublicSystemControlBridge bridge, SettingsLauncher settingsLauncher) {
        // The spec "data" must match the case label in TileHost.createTile, which builds this tile
        // from the saved preferences.
        super(context, "data", R.string.tile_mobile_data);
        this.controller = controller;
        this.settingsLauncher = settingsLauncher;
    }

    @Override
    public TileStatus getStatus() {
        // UNAVAILABLE takes priority over the enabled flag when the controller reports no
        // availability.
        if (!controller.isAvailable()) return TileStatus.UNAVAILABLE;
        return controller.isEnabled() ? TileStatus.ACTIVE : TileStatus.INACTIVE;
    }

    @Override
    public void handleClick() {
        settingsLauncher.openInternetPanel();
    }

    @Override
    public boolean handleLongClick() {
        settingsLauncher.openInternetPanel();
        return true;
    }
}
