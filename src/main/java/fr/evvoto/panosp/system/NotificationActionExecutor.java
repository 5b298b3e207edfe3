/*
 * Fires a notification action's PendingIntent and reports the outcome as a Result. isSupported
 * accepts only actions that have an intent, a non-blank title and no remote inputs of either kind,
 * since execute sends no input. execute re-checks that, refuses authentication-required actions
 * while the device is locked, and then sends with ActivityOptions. On newer API levels those
 * options set a background activity start mode. Send exceptions are caught, logged and mapped to
 * CANCELED or FAILED.
 */
package fr.evvoto.panosp.system;

import android.app.ActivityOptions;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.util.Log;

public final class NotificationActionExecutor {
    private final Context context;

    /**
     * UNSUPPORTED and LOCKED are returned before anything is sent. SENT_ACTIVITY marks intents
     * that launch an activity. CANCELED and FAILED come from caught exceptions.
     */
    public enum Result {
        SENT,
        SENT_ACTIVITY,
        UNSUPPORTED,
        LOCKED,
        CANCELED,
        FAILED
    }

    public NotificationActionExecutor(Context context) {
        this.context = context;
    }

    public static boolean isSupported(Notification.Action action) {
        if (action == null || action.actionIntent == null) return false;
        if (!hasText(action.title)) return false;
        if (action.getRemoteInputs() != null && action.getRemoteInputs().length > 0) return false;
        if (action.getDataOnlyRemoteInputs() != null && action.getDataOnlyRemoteInputs().length > 0) return false;
        return true;
    }

    /**
     * A title counts only if at least one char is neither whitespace nor a space char. Testing
     * both rejects non-breaking spaces, which isWhitespace alone lets through.
     */
    private static boolean hasText(CharSequence text) {
        if (text == null) return false;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (!Character.isWhitespace(ch) && !Character.isSpaceChar(ch)) return true;
        }
        return false;
    }

    public Result execute(Notification.Action action) {
        if (!isSupported(action)) return Result.UNSUPPORTED;
        try {
            if (action.isAuthenticationRequired()) {
                KeyguardManager keyguardManager = context.getSystemService(KeyguardManager.class);
                // A missing KeyguardManager is treated as locked, so an authentication-required
                // action is sent only after the device is confirmed unlocked.
                if (keyguardManager == null || keyguardManager.isDeviceLocked()) return Result.LOCKED;
            }
            ActivityOptions options = ActivityOptions.makeBasic();
            // The newer level is tested first so API 36 and above get only their own mode. API 34
            // and 35 get MODE_BACKGROUND_ACTIVITY_START_ALLOWED, and older versions send with
            // basic options.
            if (Build.VERSION.SDK_INT >= 36) {
                configureApi36(options);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                configureApi34(options);
            }
            // Sent with request code 0 and no fill-in intent, callback or handler; only the
            // options bundle is added.
            action.actionIntent.send(context, 0, null, null, null, null, options.toBundle());
            return action.actionIntent.isActivity() ? Result.SENT_ACTIVITY : Result.SENT;
        } catch (PendingIntent.CanceledException exception) {
            Log.w("PanOSP.Notification", "notification action canceled", exception);
            return Result.CANCELED;
        } catch (RuntimeException exception) {
            Log.w("PanOSP.Notification", "notification action failed", exception);
            return Result.FAILED;
        }
    }

    private static void configureApi34(ActivityOptions options) {
        options.setPendingIntentBackgroundActivityStartMode(ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED);
    }

    private static void configureApi36(ActivityOptions options) {
        options.setPendingIntentBackgroundActivityStartMode(4);
    }
}
