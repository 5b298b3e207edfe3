/*
 * Opens system settings screens and panels, the camera and this app's MainActivity as new-task
 * activities, running the beforeExternalActivity callback before each launch. Most public methods
 * go through openAction, which builds an intent from an action string. Several try a panel or a
 * specific screen first and fall back to a broader settings screen when the launch throws.
 * startSafely turns any launch exception into false, so launch failures do not reach callers.
 */
package fr.evvoto.panosp.system;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.UserHandle;
import android.provider.MediaStore;
import android.provider.Settings;

import fr.evvoto.panosp.MainActivity;

public final class SettingsLauncher {
    /**
     * Raw action strings: if no activity handles one, startActivity throws and the caller's
     * fallback runs.
     */
    private static final String ACTION_TETHER_SETTINGS = "android.settings.TETHER_SETTINGS";
    private static final String ACTION_ZEN_MODE_SETTINGS = "android.settings.ZEN_MODE_SETTINGS";

    private final Context context;
    /**
     * Runs before each launch attempt, including each fallback attempt; when null, nothing runs.
     */
    private final Runnable beforeExternalActivity;

    public SettingsLauncher(Context context, Runnable beforeExternalActivity) {
        this.context = context;
        this.beforeExternalActivity = beforeExternalActivity;
    }

    /**
     * With a fallback pair, the callback runs twice when the first launch fails, once per
     * openAction call.
     */
    public void openWifiPanel() {
        if (!openAction(Settings.Panel.ACTION_WIFI)) {
            openAction(Settings.ACTION_WIFI_SETTINGS);
        }
    }

    public void openInternetPanel() {
        if (!openAction(Settings.Panel.ACTION_INTERNET_CONNECTIVITY)) {
            openAction(Settings.ACTION_WIRELESS_SETTINGS);
        }
    }

    public void openBluetoothSettings() {
        openAction(Settings.ACTION_BLUETOOTH_SETTINGS);
    }

    public void openTetherSettings() {
        if (!openAction(ACTION_TETHER_SETTINGS)) {
            openAction(Settings.ACTION_WIRELESS_SETTINGS);
        }
    }

    public void openAirplaneModeSettings() {
        openAction(Settings.ACTION_AIRPLANE_MODE_SETTINGS);
    }

    public void openDisplaySettings() {
        openAction(Settings.ACTION_DISPLAY_SETTINGS);
    }

    public void openNfcSettings() {
        openAction(Settings.ACTION_NFC_SETTINGS);
    }

    /**
     * No fallback here, so a failed launch is silently ignored.
     */
    public void openReadingModeSettings() {
        openAction("android.settings.NIGHT_DISPLAY_SETTINGS");
    }

    public void openLocationSettings() {
        openAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
    }

    public void openBatterySaverSettings() {
        openAction(Settings.ACTION_BATTERY_SAVER_SETTINGS);
    }

    public void openDndPolicyAccess() {
        openAction(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
    }

    public void openDndSettings() {
        if (!openAction(ACTION_ZEN_MODE_SETTINGS)) {
            openAction(Settings.ACTION_SOUND_SETTINGS);
        }
    }

    public void openCamera() {
        closeShadeFirst();
        Intent intent = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
        // Starting an activity through a plain Context needs FLAG_ACTIVITY_NEW_TASK, which is why
        // every intent in this class sets it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startSafely(intent);
    }

    public void openWriteSettings() {
        closeShadeFirst();
        // The package: URI scopes the write-settings screen to this app, whose grant is what
        // RotationController.canWrite checks.
        Intent intent = new Intent(
                Settings.ACTION_MANAGE_WRITE_SETTINGS,
                Uri.parse("package:" + context.getPackageName())
        );
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startSafely(intent);
    }

    public void openPanOSPSetup() {
        closeShadeFirst();
        Intent intent = new Intent(context, MainActivity.class);
        // SINGLE_TOP reuses MainActivity when it is already on top of its task instead of stacking
        // a second copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startSafely(intent);
    }

    /**
     * Tries the channel screen, then the app notification screen, then the app details screen. It
     * returns true on the first launch that succeeds and false if all three fail.
     */
    public boolean openNotificationSettings(String packageName, String channelId, int notificationUserId, UserHandle notificationUser) {
        // Refuses a notification from another user before the callback runs: with
        // notificationUserId 0 or above, the handle must equal this process's user. A negative id
        // skips the check.
        if (notificationUserId >= 0 && !android.os.Process.myUserHandle().equals(notificationUser)) return false;
        closeShadeFirst();
        // A null or blank channelId goes straight to the app-level screen.
        if (channelId != null && !channelId.isBlank()) {
            Intent channelSettings = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
                    .putExtra(Settings.EXTRA_CHANNEL_ID, channelId)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (startSafely(channelSettings)) return true;
        }
        Intent appSettings = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (startSafely(appSettings)) return true;
        Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + packageName))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return startSafely(details);
    }

    /**
     * The callback runs even when the launch then fails.
     */
    private boolean openAction(String action) {
        closeShadeFirst();
        Intent intent = new Intent(action);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return startSafely(intent);
    }

    /**
     * Catching every Exception, such as ActivityNotFoundException when nothing handles the action,
     * gives false so the caller can fall back.
     */
    private boolean startSafely(Intent intent) {
        try {
            context.startActivity(intent);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    private void closeShadeFirst() {
        if (beforeExternalActivity != null) beforeExternalActivity.run();
    }
}
