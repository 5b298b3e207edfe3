/*
 * Treats Do Not Disturb as on whenever the current interruption filter is anything other than ALL
 * or UNKNOWN. Toggling switches between ALL and PRIORITY and needs notification policy access.
 */
package fr.evvoto.panosp.system;

import android.app.NotificationManager;
import android.content.Context;

public final class DndController {

    private final NotificationManager notificationManager;

    public DndController(Context context) {
        this.notificationManager = context.getSystemService(NotificationManager.class);
    }

    public boolean isAvailable() {
        return notificationManager != null;
    }

    public boolean hasPolicyAccess() {
        return notificationManager != null && notificationManager.isNotificationPolicyAccessGranted();
    }

    /**
     * Filters such as NONE or ALARMS also count as enabled, not only PRIORITY.
     */
    public boolean isEnabled() {
        if (notificationManager == null) {
            return false;
        }

        int filter = notificationManager.getCurrentInterruptionFilter();
        return filter != NotificationManager.INTERRUPTION_FILTER_ALL
            && filter != NotificationManager.INTERRUPTION_FILTER_UNKNOWN;
    }

    /**
     * Turning off from any enabled filter (NONE included) goes to ALL, and turning on always picks
     * PRIORITY. Returns false without policy access or if the platform call throws.
     */
    public boolean toggle() {
        if (!hasPolicyAccess()) {
            return false;
        }

        int targetFilter;
        if (isEnabled()) {
            targetFilter = NotificationManager.INTERRUPTION_FILTER_ALL;
        } else {
            targetFilter = NotificationManager.INTERRUPTION_FILTER_PRIORITY;
        }
        try {
            notificationManager.setInterruptionFilter(targetFilter);
            return true;
        } catch (RuntimeException ignored) {
            return false;
        }
    }
}
