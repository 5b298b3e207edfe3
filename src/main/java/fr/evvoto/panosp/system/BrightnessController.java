/*
 * Reads and writes the system screen brightness and its automatic mode through Settings.System.
 * Writing requires Settings.System.canWrite; without it, both setters return false and change
 * nothing. Brightness is clamped to 1..255 on both read and write. For example, setBrightness(300)
 * stores 255 and setBrightness(0) stores 1.
 */
package fr.evvoto.panosp.system;

import android.content.Context;
import android.provider.Settings;

public final class BrightnessController {

    public static final int MIN_BRIGHTNESS = 1;
    public static final int MAX_BRIGHTNESS = 255;

    private final Context context;

    public BrightnessController(Context context) {
        this.context = context.getApplicationContext();
    }

    public boolean canWrite() {
        return Settings.System.canWrite(context);
    }

    /**
     * Falls back to 128 when the setting is absent. Clamping the stored value means callers always
     * get a number within 1..255.
     */
    public int getBrightness() {
        int value = Settings.System.getInt(
            context.getContentResolver(),
            Settings.System.SCREEN_BRIGHTNESS,
            128
        );
        return clamp(value);
    }

    public boolean setBrightness(int value) {
        if (!canWrite()) {
            return false;
        }
        int clamped = clamp(value);
        return Settings.System.putInt(
            context.getContentResolver(),
            Settings.System.SCREEN_BRIGHTNESS,
            clamped
        );
    }

    /**
     * A missing mode setting counts as manual, so this returns false.
     */
    public boolean isAutomatic() {
        int mode = Settings.System.getInt(
            context.getContentResolver(),
            Settings.System.SCREEN_BRIGHTNESS_MODE,
            Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL
        );
        return mode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
    }

    public boolean setAutomatic(boolean automatic) {
        if (!canWrite()) {
            return false;
        }
        return Settings.System.putInt(
            context.getContentResolver(),
            Settings.System.SCREEN_BRIGHTNESS_MODE,
            automatic
                ? Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC
                : Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL
        );
    }

    /**
     * Bounds to MIN_BRIGHTNESS..MAX_BRIGHTNESS; e.g. -5 becomes 1 and 128 stays 128.
     */
    private int clamp(int value) {
        return Math.max(MIN_BRIGHTNESS, Math.min(MAX_BRIGHTNESS, value));
    }
}
