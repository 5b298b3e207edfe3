/*
 * Works with an accessibility service to recognise System UI events and close the notification
 * shade. At construction it loads System UI's own localized shade accessibility string.
 * shouldDismissSystemShade matches events against that string and also accepts any window state or
 * content change. dismissSystemShade performs the global dismiss action but drops requests made
 * within 200 ms of uptime after the last successful dismiss, and logs each decision and result.
 */
package fr.evvoto.panosp.system;

import android.accessibilityservice.AccessibilityService;
import android.content.res.Resources;
import android.os.SystemClock;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

import java.util.List;

public final class SystemShadeController {
    public static final String SYSTEM_UI_PACKAGE = "com.android.systemui";

    /**
     * Requests closer than this to the last successful dismiss are dropped.
     */
    private static final long MIN_DISMISS_INTERVAL_MS = 200L;

    private final AccessibilityService service;
    /**
     * Null when the string is absent or System UI resources failed to load; event type alone then
     * decides.
     */
    private String systemShadeDescription;
    /**
     * Uptime of the last successful dismiss. It starts at 0, so any request made once uptime
     * reaches 200 ms is executed.
     */
    private long lastDismissAt;

    public SystemShadeController(AccessibilityService service) {
        this.service = service;
        loadSystemShadeDescription();
    }

    public boolean isSystemUiEvent(AccessibilityEvent event) {
        CharSequence packageName = event.getPackageName();
        return packageName != null && SYSTEM_UI_PACKAGE.contentEquals(packageName);
    }

    /**
     * Any window state or content change returns true regardless of description, and the package
     * is not checked here, so the description match only adds other event types.
     */
    public boolean shouldDismissSystemShade(AccessibilityEvent event) {
        if (matchesShadeDescription(event)) return true;
        int type = event.getEventType();
        return type == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED
                || type == AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED;
    }

    public void dismissSystemShade() {
        dismissSystemShade("unspecified");
    }

    public void dismissSystemShade(String origin) {
        long requestUptime = SystemClock.uptimeMillis();
        Log.i("PANOSP_SHADE_DEBUG", "uptime=" + requestUptime
                + " dismiss request origin=" + origin
                + " controller=" + System.identityHashCode(this)
                + " lastDismissAt=" + lastDismissAt
                + " interval=" + (requestUptime - lastDismissAt)
                + " decision=" + (requestUptime - lastDismissAt < MIN_DISMISS_INTERVAL_MS ? "ignored-200ms" : "execute"));
        // Example: with the last success at 10000 ms, a request at 10150 gives an interval of 150,
        // which is under 200, so it returns; a request at 10200 executes.
        if (requestUptime - lastDismissAt < MIN_DISMISS_INTERVAL_MS) return;
        boolean result = service.performGlobalAction(AccessibilityService.GLOBAL_ACTION_DISMISS_NOTIFICATION_SHADE);
        // Only a success updates the timestamp, so a failed action does not block a retry within
        // 200 ms.
        if (result) lastDismissAt = requestUptime;
        Log.i("PANOSP_SHADE_DEBUG", "uptime=" + SystemClock.uptimeMillis()
                + " dismiss result=" + result
                + " requestUptime=" + requestUptime
                + " origin=" + origin);
    }

    private boolean matchesShadeDescription(AccessibilityEvent event) {
        if (systemShadeDescription == null) return false;
        List<CharSequence> text = event.getText();
        if (text != null) {
            for (CharSequence item : text) {
                // contentEquals compares exactly, case and whitespace included.
                if (item != null && systemShadeDescription.contentEquals(item)) return true;
            }
        }
        CharSequence description = event.getContentDescription();
        return description != null && systemShadeDescription.contentEquals(description);
    }

    private void loadSystemShadeDescription() {
        try {
            Resources resources = service.getPackageManager().getResourcesForApplication(SYSTEM_UI_PACKAGE);
            // getIdentifier finds the string by name in System UI's resources and returns 0 when
            // it is absent, which leaves the description null.
            int id = resources.getIdentifier(
                    "accessibility_desc_notification_shade",
                    "string",
                    SYSTEM_UI_PACKAGE
            );
            if (id != 0) systemShadeDescription = resources.getString(id);
        } catch (Exception ignored) {
            systemShadeDescription = null;
        }
    }
}
