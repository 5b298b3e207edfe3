/*
 * Screenshot tile that works through static AccessibilityControlGateway calls. It reports INACTIVE
 * when the gateway is available and UNAVAILABLE otherwise, and a tap requests a screenshot.
 */
package fr.evvoto.panosp.tiles;

import android.content.Context;

import fr.evvoto.panosp.R;
import fr.evvoto.panosp.system.AccessibilityControlGateway;

public final class ScreenshotTile extends PanTile {
    public ScreenshotTile(Context context) {
        super(context, "screenshot", R.string.tile_screenshot);
    }

    @Override
    public TileStatus getStatus() {
        return AccessibilityControlGateway.isAvailable() ? TileStatus.INACTIVE : TileStatus.UNAVAILABLE;
    }

    @Override
    public void handleClick() {
        AccessibilityControlGateway.requestScreenshot();
    }
}
