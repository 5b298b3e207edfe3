package fr.evvoto.panosp.system;

import android.content.Context;
import android.provider.Settings;

/**
 * Reads the airplane mode state; apps cannot change it, so the tile only opens its settings.
 */
public final class AirplaneModeController {
    private final Context context;

    public AirplaneModeController(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * A missing or unreadable setting counts as airplane mode off.
     */
    public boolean isEnabled() {
        try {
            return Settings.Global.getInt(
                    context.getContentResolver(),
                    Settings.Global.AIRPLANE_MODE_ON,
                    0
            ) == 1;
        } catch (Exception ignored) {
            return false;
        }
    }
}
