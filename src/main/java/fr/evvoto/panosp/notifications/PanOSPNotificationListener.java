/*
 * Runs as the notification listener service and mirrors active notifications into
 * NotificationRepository. On connect it installs its ActionHandler and reloads every active
 * notification. Each later post passes through NotificationVisibilityFilter and is stored,
 * removed, or (for the screenshot service notification) turned into a SystemFeedbackRepository
 * message. UI dismiss requests come back through the handler to cancelNotification, and the
 * repository learns of the removal only via onNotificationRemoved. The listenerConnected flag
 * gates refresh and dismiss.
 */
package fr.evvoto.panosp.notifications;

import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public final class PanOSPNotificationListener extends NotificationListenerService {
    private static final String TAG = "PanOSP.Notification";

    private final NotificationRepository repository = NotificationRepository.getInstance();
    private final SystemFeedbackRepository feedbackRepository = SystemFeedbackRepository.getInstance();
    /**
     * Set in onListenerConnected and cleared in both onListenerDisconnected and onDestroy.
     */
    private boolean listenerConnected;

    /**
     * One instance is used for both set and clear, because the repository only clears the handler
     * that is currently installed.
     */
    private final NotificationRepository.ActionHandler actionHandler =
            new NotificationRepository.ActionHandler() {
                @Override
                public void dismissNotification(@NonNull String notificationKey) {
                    dismissNotificationFromUi(notificationKey);
                }

                @Override
                public void refreshNotifications() {
                    refreshActiveNotifications("shade shown");
                }
            };

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        listenerConnected = true;
        // Installed before the first refresh, so UI requests made from this point on reach this
        // service.
        repository.setActionHandler(actionHandler);
        Log.i(TAG, "listener connected");

        refreshActiveNotifications("listener connected");
    }

    private void refreshActiveNotifications(@NonNull String reason) {
        if (!listenerConnected) {
            Log.w(TAG, "refresh rejected, listener unavailable");
            return;
        }
        Log.i(TAG, "refresh active notifications reason=" + reason);
        try {
            StatusBarNotification[] source = getActiveNotifications();
            if (source == null) {
                // Keep the last known repository snapshot instead of exposing an empty shade.
                Log.w(TAG, "active notifications unavailable, repository unchanged");
                return;
            }
            // Filtering happens before replaceAll, so hidden notifications never enter the
            // repository.
            StatusBarNotification[] visible = filterVisible(source);
            Log.i(TAG, "active notifications=" + source.length
                    + " visible=" + visible.length);
            // This service serves as the Context for application label lookups.
            repository.replaceAll(visible, this);
        } catch (Exception exception) {
            Log.e(TAG, "failed to read active notifications, repository retained", exception);
        }
    }

    @Override
    public void onListenerDisconnected() {
        listenerConnected = false;
        // Clearing by instance leaves alone a handler installed by a newer service.
        repository.clearActionHandler(actionHandler);
        Log.w(TAG, "listener disconnected");
        super.onListenerDisconnected();
    }

    @Override
    public void onNotificationPosted(@Nullable StatusBarNotification source) {
        if (source == null) return;
        // Checked before shouldDisplay, which would also reject it, so this notification produces
        // feedback rather than only a filtered log. Any stored entry with its key is removed.
        if (NotificationVisibilityFilter.isXiaomiScreenshotServiceNotification(source)) {
            Log.i(TAG, "screenshot feedback key=" + source.getKey());
            feedbackRepository.emit("Capture d’écran enregistrée");
            repository.remove(source.getKey());
            return;
        }
        if (!NotificationVisibilityFilter.shouldDisplay(source)) {
            Log.i(TAG, "filtered key=" + source.getKey()
                    + " pkg=" + source.getPackageName()
                    + " channel=" + (source.getNotification() != null
                    ? source.getNotification().getChannelId() : "null"));
            // A notification updated into a filtered form is removed here, so its earlier visible
            // version does not linger in the repository.
            repository.remove(source.getKey());
            return;
        }
        Log.i(TAG, "posted key=" + source.getKey()
                + " pkg=" + source.getPackageName()
                + " clearable=" + source.isClearable());
        repository.put(source, this);
    }

    @Override
    public void onNotificationRemoved(@Nullable StatusBarNotification source) {
        if (source == null) return;
        Log.i(TAG, "removed key=" + source.getKey() + " pkg=" + source.getPackageName());
        repository.remove(source.getKey());
    }

    @Override
    public void onDestroy() {
        listenerConnected = false;
        repository.clearActionHandler(actionHandler);
        Log.i(TAG, "listener destroyed");
        super.onDestroy();
    }

    @NonNull
    private StatusBarNotification[] filterVisible(@Nullable StatusBarNotification[] source) {
        // Null items are dropped without a log line: shouldDisplay returns false for them, and the
        // log branch requires a non-null item.
        if (source == null || source.length == 0) return new StatusBarNotification[0];
        List<StatusBarNotification> visible = new ArrayList<>();
        for (StatusBarNotification item : source) {
            if (NotificationVisibilityFilter.shouldDisplay(item)) {
                visible.add(item);
            } else if (item != null) {
                Log.i(TAG, "filtered active key=" + item.getKey()
                        + " pkg=" + item.getPackageName());
            }
        }
        return visible.toArray(new StatusBarNotification[0]);
    }

    private void dismissNotificationFromUi(@Nullable String notificationKey) {
        // Rejected when disconnected or given a null key. Failures from cancelNotification are
        // logged and swallowed.
        if (!listenerConnected || notificationKey == null) {
            Log.w(TAG, "dismiss rejected, listener unavailable key=" + notificationKey);
            return;
        }
        try {
            Log.i(TAG, "dismiss requested key=" + notificationKey);
            cancelNotification(notificationKey);
            // No local cache mutation here: onNotificationRemoved(...) is the source of truth.
        } catch (Exception exception) {
            Log.e(TAG, "dismiss failed key=" + notificationKey, exception);
        }
    }
}
