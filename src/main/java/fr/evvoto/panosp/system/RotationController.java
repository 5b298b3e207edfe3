/*
 * Reads and flips the system auto-rotate setting, ACCELEROMETER_ROTATION, through Settings.System
 * using the application context. toggle first checks write permission, then writes the opposite of
 * the current value.
 */
package fr.evvoto.panosp.system;

import android.content.Context;
import android.provider.Settings;

public final class RotationController {
    private final Context context;

    public RotationController(Context context) {
        this.context = context.getApplicationContext();
    }

    public boolean canWrite() {
        return Settings.System.canWrite(context);
    }

    /**
     * A missing setting reads as 0, and any read error is reported as disabled.
     */
    public boolean isAutoRotationEnabled() {
        try {
            return Settings.System.getInt(
                    context.getContentResolver(),
                    Settings.System.ACCELEROMETER_ROTATION,
                    0
            ) == 1;
        } catch (Exception ignored) {
            return false;
        }
    }

    public boolean toggle() {
        if (!canWrite()) return false;
        // Because a read error counts as disabled, a failed read makes toggle write 1.
        int next = isAutoRotationEnabled() ? 0 : 1;
        return Settings.System.putInt(
                context.getContentResolver(),
                Settings.System.ACCELEROMETER_ROTATION,
                next
        );
    }
}
