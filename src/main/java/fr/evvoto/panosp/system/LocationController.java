/*
 * Reads whether location is on from LocationManager and switches it by writing Settings.Secure
 * LOCATION_MODE, which needs WRITE_SECURE_SETTINGS. Enabling writes high-accuracy mode and
 * disabling writes off. Write failures are logged and returned as false, so callers never see an
 * exception.
 */
package fr.evvoto.panosp.system;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;
import android.util.Log;

public final class LocationController {

    private static final String TAG = "PanOSP.Location";
    private static final String WRITE_SECURE_SETTINGS = "android.permission.WRITE_SECURE_SETTINGS";

    private final Context context;
    private final LocationManager locationManager;

    public LocationController(Context context) {
        this.context = context.getApplicationContext();
        this.locationManager = this.context.getSystemService(LocationManager.class);
    }

    public boolean isAvailable() {
        return locationManager != null;
    }

    /**
     * Any runtime failure from the platform reads as disabled.
     */
    public boolean isEnabled() {
        if (locationManager == null) {
            return false;
        }
        try {
            return locationManager.isLocationEnabled();
        } catch (RuntimeException exception) {
            return false;
        }
    }

    public boolean canSetEnabledDirectly() {
        return context.checkSelfPermission(WRITE_SECURE_SETTINGS) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns false before attempting anything when the permission is missing; otherwise returns
     * the putInt result.
     */
    public boolean setEnabled(boolean enabled) {
        if (!canSetEnabledDirectly()) {
            return false;
        }
        int mode = enabled
            ? Settings.Secure.LOCATION_MODE_HIGH_ACCURACY
            : Settings.Secure.LOCATION_MODE_OFF;
        try {
            boolean writeResult = Settings.Secure.putInt(
                context.getContentResolver(),
                Settings.Secure.LOCATION_MODE,
                mode
            );
            Log.i(TAG, "secure location write target=" + enabled + " result=" + writeResult);
            return writeResult;
        } catch (SecurityException exception) {
            Log.w(TAG, "WRITE_SECURE_SETTINGS rejected for Location", exception);
            return false;
        } catch (RuntimeException exception) {
            Log.w(TAG, "Location secure-setting write failed", exception);
            return false;
        }
    }
}
