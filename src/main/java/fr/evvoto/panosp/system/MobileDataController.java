/*
 * Reports whether mobile data is on and notifies a listener when related global settings change.
 * The listener is driven by a ContentObserver on the whole Settings.Global tree, including
 * descendants, filtered by key name. isEnabled prefers the user-reason data state of the default
 * data subscription. It falls back to the global "mobile_data" setting when telephony is
 * unavailable, when no valid subscription exists, or when the telephony call throws.
 */
package fr.evvoto.panosp.system;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

public final class MobileDataController {
    private final Context context;
    private final TelephonyManager telephonyManager;
    private final ContentObserver settingsObserver;
    /**
     * Read by the observer on the main looper; a null value means no notifications are delivered.
     */
    private Runnable stateChangeListener;

    public MobileDataController(Context context) {
        this.context = context.getApplicationContext();
        this.telephonyManager = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
        settingsObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                String key = uri == null ? null : uri.getLastPathSegment();
                if (key == null
                    || key.startsWith("mobile_data")
                    || "multi_sim_data_call"
                    .equals(key)) {
                    Runnable listener = stateChangeListener;
                    if (listener != null) {
                        listener.run();
                    }
                }
            }
        };
    }

    /**
     * Unregistering first keeps repeated calls from leaving the observer registered twice; passing
     * null leaves it unregistered.
     */
    public void setStateChangeListener(Runnable listener) {
        context.getContentResolver().unregisterContentObserver(settingsObserver);
        stateChangeListener = listener;
        if (listener != null) {
            context.getContentResolver().registerContentObserver(
                Settings.Global.CONTENT_URI,
                true,
                settingsObserver
            );
        }
    }

    public void close() {
        setStateChangeListener(null);
    }

    /**
     * Requires a TelephonyManager and either the telephony-data or the telephony feature.
     */
    public boolean isAvailable() {
        return telephonyManager != null
            && (context.getPackageManager().hasSystemFeature(
            PackageManager.FEATURE_TELEPHONY_DATA)
            || context.getPackageManager().hasSystemFeature(
            PackageManager.FEATURE_TELEPHONY));
    }

    public boolean isEnabled() {
        try {
            if (isAvailable()) {
                int subscriptionId = SubscriptionManager.getDefaultDataSubscriptionId();
                if (SubscriptionManager.isValidSubscriptionId(subscriptionId)) {
                    TelephonyManager dataManager = telephonyManager
                        .createForSubscriptionId(subscriptionId);
                    if (dataManager != null) {
                        return dataManager.isDataEnabledForReason(
                            TelephonyManager.DATA_ENABLED_REASON_USER);
                    }
                }
            }
        } catch (RuntimeException ignored) {
        }
        // A missing setting counts as off, and only the three listed exception types are mapped to
        // false.
        try {
            return Settings.Global.getInt(
                context.getContentResolver(),
                "mobile_data",
                0
            ) != 0;
        } catch (
            SecurityException
            | IllegalStateException
            | UnsupportedOperationException ignored) {
            return false;
        }
    }
}
