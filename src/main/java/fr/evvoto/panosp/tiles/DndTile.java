/*
 * Do Not Disturb tile that tries two toggle routes in turn, first the controller and then the
 * system control bridge, before falling back to DND settings.
 */
package fr.evvoto.panosp.tiles;

import android.content.Context;

import fr.evvoto.panosp.R;
import fr.evvoto.panosp.system.DndController;
import fr.evvoto.panosp.system.PublicSystemControlBridge;
import fr.evvoto.panosp.system.SettingsLauncher;

public final class DndTile extends PanTile {
    private final DndController controller;
    private final PublicSystemControlBridge bridge;
    private final SettingsLauncher settingsLauncher;

    public DndTile(Context context, DndController controller, PublicSystemControlBridge bridge, SettingsLauncher settingsLauncher) {
        super(context, "dnd", R.string.tile_dnd);
        this.controller = controller;
        this.bridge = bridge;
        this.settingsLauncher = settingsLauncher;
    }

    @Override
    public TileStatus getStatus() {
        if (!controller.isAvailable()) return TileStatus.UNAVAILABLE;
        return controller.isEnabled() ? TileStatus.ACTIVE : TileStatus.INACTIVE;
    }

    @Override
    public void handleClick() {
        // The target state is read before any toggle, so the bridge fallback still requests the
        // inverse of the original state.
        boolean enabled = !controller.isEnabled();
        boolean toggled = controller.hasPolicyAccess() && controller.toggle();
        // toggle runs only with policy access. Settings open only when both routes fail, for
        // example with no policy access and a bridge that cannot toggle directly.
        if (!toggled && !(bridge.canToggleDndDirectly() && bridge.setDndEnabled(enabled))) {
            settingsLauncher.openDndSettings();
        }
    }

    @Override
    public boolean handleLongClick() {
        settingsLauncher.openDndSettings();
        return true;
    }
}
