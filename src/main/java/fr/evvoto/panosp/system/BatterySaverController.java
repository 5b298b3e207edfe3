/*
 * Switches Battery Saver by writing the global "low_power" setting, which works only when
 * WRITE_SECURE_SETTINGS is granted. The real mode is read from PowerManager and compared with the
 * target before anything is written. When the stored setting already equals the target but the
 * real mode differs, the real value is written first. The target is then written 250 ms later on
 * the main looper. Every setEnabled call first cancels any delayed write still pending, so only
 * the latest request's target can land.
 */
package fr.evvoto.panosp.system;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

public final class BatterySaverController {

    private static final String TAG = "PanOSP.BatterySaver";
    private static final String GLOBAL_LOW_POWER_MODE = "low_power";
    private static final String WRITE_SECURE_SETTINGS = "android.permission.WRITE_SECURE_SETTINGS";
    private static final long RESYNC_DELAY_MS = 250L;

    private final Context context;
    private final ContentResolver contentResolver;
    private final PowerManager powerManager;
    private final Handler mainHandler;
    /**
     * Holds the delayed second write of a resync, or null when none is pending; the runnable
     * clears it itself when it runs.
     */
    private Runnable pendingResyncWrite;

    public BatterySaverController(Context context) {
        this.context = context.getApplicationContext();
        this.contentResolver = this.context.getContentResolver();
        this.powerManager = this.context.getSystemService(PowerManager.class);
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    public boolean isAvailable() {
        return powerManager != null;
    }

    public boolean isEnabled() {
        return powerManager != null && powerManager.isPowerSaveMode();
    }

    public boolean canSetEnabledDirectly() {
        return context.checkSelfPermission(WRITE_SECURE_SETTINGS) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns true when the real mode already matches, when a direct write succeeds, or when the
     * resync write succeeds and the retry is scheduled; the retry's own result is only logged. For
     * real=0, stored=1, target=1, it writes 0 now and 1 after 250 ms. For real=0, stored=0,
     * target=1, it writes 1 directly.
     */
    public boolean setEnabled(boolean enabled) {
        if (!canSetEnabledDirectly() || powerManager == null) {
            return false;
        }
        // Cancelling before reading state keeps an older delayed write from overwriting this
        // request's target.
        cancelPendingResyncWrite();
        try {
            int real = powerManager.isPowerSaveMode() ? 1 : 0;
            int target = enabled ? 1 : 0;
            if (real == target) {
                return true;
            }

            // Defaulting to the real value makes a missing setting count as in sync, so no resync
            // happens.
            int stored = Settings.Global.getInt(contentResolver, GLOBAL_LOW_POWER_MODE, real);
            // The stored value already equals the target while the real mode differs:
            // write the real value first, then the target after a short delay.
            if (stored != real && stored == target) {
                boolean resync = writeLowPowerSetting(real != 0, "resync");
                if (!resync) {
                    return false;
                }
                Log.w(
                    TAG,
                    "low_power was stale: stored="
                        + stored
                        + " real="
                        + real
                        + " target="
                        + target
                        + "; normalizing before retry"
                );
                // Captures this call's target, so a later call must cancel it;
                // cancelPendingResyncWrite does that at the start of setEnabled.
                pendingResyncWrite = () -> {
                    pendingResyncWrite = null;
                    writeLowPowerSetting(enabled, "retry");
                };
                mainHandler.postDelayed(pendingResyncWrite, RESYNC_DELAY_MS);
                return true;
            }
            return writeLowPowerSetting(enabled, "direct");
        } catch (SecurityException exception) {
            Log.w(TAG, "WRITE_SECURE_SETTINGS rejected for Battery Saver", exception);
            return false;
        } catch (RuntimeException exception) {
            Log.w(TAG, "Battery Saver global-setting operation failed", exception);
            return false;
        }
    }

    /**
     * Returns the putInt result and maps any runtime failure to false, so it never throws. The
     * operation label only appears in the log line.
     */
    private boolean writeLowPowerSetting(boolean target, String operation) {
        try {
            boolean writeResult = Settings.Global.putInt(
                contentResolver,
                GLOBAL_LOW_POWER_MODE,
                target ? 1 : 0
            );
            Log.i(
                TAG,
                "global low_power write reason="
                    + operation
                    + " target="
                    + target
                    + " result="
                    + writeResult
            );
            return writeResult;
        } catch (SecurityException exception) {
            Log.w(TAG, "WRITE_SECURE_SETTINGS rejected for Battery Saver", exception);
            return false;
        } catch (RuntimeException exception) {
            Log.w(TAG, "Battery Saver global-setting write failed", exception);
            return false;
        }
    }

    /**
     * Removes the pending runnable from the handler by identity before clearing the field.
     */
    private void cancelPendingResyncWrite() {
        Runnable pending = pendingResyncWrite;
        if (pending == null) {
            return;
        }
        mainHandler.removeCallbacks(pending);
        pendingResyncWrite = null;
    }
}
