/*
 * Decides which notifications the shade shows. shouldDisplay runs on each StatusBarNotification
 * before an entry is built. It rejects a few specific system notifications matched by package and
 * channel, plus foreground-service notifications that carry nothing to show. filterForDisplay
 * works on built entries and hides group summaries whose group still has visible children. The two
 * share no state.
 */
package fr.evvoto.panosp.notifications;

import android.app.Notification;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class NotificationVisibilityFilter {
    /**
     * Exact package and channel ids matched by shouldDisplay and the screenshot check below.
     */
    private static final String XIAOMI_RESIDENT_HIDDEN_CHANNEL =
            "securitycenter_resident_notification_hide";
    private static final String XIAOMI_SECURITY_CENTER = "com.miui.securitycenter";
    private static final String XIAOMI_SCREENSHOT = "com.miui.screenshot";
    private static final String XIAOMI_SCREENSHOT_FGS_CHANNEL = "SCN";

    private NotificationVisibilityFilter() {
    }

    @NonNull
    public static List<NotificationEntry> filterForDisplay(
            @NonNull List<NotificationEntry> entries
    ) {
        // First pass: for each user id, collect the group keys that have at least one non-summary
        // grouped entry in the list.
        Map<Integer, Set<String>> liveGroups = new HashMap<>();
        for (NotificationEntry entry : entries) {
            if (!entry.isGrouped() || entry.isGroupSummary() || entry.getGroupKey() == null) {
                continue;
            }
            liveGroups.computeIfAbsent(entry.getUserId(), ignored -> new HashSet<>())
                    .add(entry.getGroupKey());
        }

        List<NotificationEntry> filtered = new ArrayList<>(entries.size());
        for (NotificationEntry entry : entries) {
            Set<String> groups = liveGroups.get(entry.getUserId());
            // A summary is dropped only when a child with the same group key exists for the same
            // user. Example for user 0: a summary and a child in group G, plus a lone summary in
            // group H. G's summary is hidden and H's summary stays. Input order is preserved.
            boolean hiddenSummary = entry.isGrouped()
                    && entry.isGroupSummary()
                    && entry.getGroupKey() != null
                    && groups != null
                    && groups.contains(entry.getGroupKey());
            if (!hiddenSummary) filtered.add(entry);
        }
        return filtered;
    }

    public static boolean shouldDisplay(@Nullable StatusBarNotification source) {
        if (source == null) return false;
        Notification notification = source.getNotification();
        if (notification == null) return false;
        // Notifications on the resident-hidden channel of the security-center package are never
        // shown.
        if (XIAOMI_SECURITY_CENTER.equals(source.getPackageName())
                && XIAOMI_RESIDENT_HIDDEN_CHANNEL.equals(notification.getChannelId())) {
            return false;
        }
        // From that same package, a group summary posted with id 0 is also hidden.
        if (XIAOMI_SECURITY_CENTER.equals(source.getPackageName())
                && source.getId() == 0
                && (notification.flags & Notification.FLAG_GROUP_SUMMARY) != 0) {
            return false;
        }
        // The screenshot service notification is turned into feedback by the listener instead.
        if (isXiaomiScreenshotServiceNotification(source)) return false;
        // This is the last check; a notification not rejected above is shown.
        if (isEmptyForegroundService(notification)) return false;

        return true;
    }

    /**
     * Returns true only for a foreground-service notification with nothing a user could see or act
     * on. Every disqualifying feature returns false early, so false means the notification gets
     * shown.
     */
    static boolean isEmptyForegroundService(@Nullable Notification notification) {
        try {
            if (notification == null) return false;
            if ((notification.flags & Notification.FLAG_FOREGROUND_SERVICE) == 0) return false;
            // Group summaries are left to filterForDisplay rather than being judged empty here.
            if ((notification.flags & Notification.FLAG_GROUP_SUMMARY) != 0) return false;
            if (notification.extras == null) return false;
            if (notification.category != null || notification.publicVersion != null) return false;
            if (notification.getShortcutId() != null || notification.getBubbleMetadata() != null)
                return false;
            if (!isEmptyText(notification.tickerText)) return false;
            if (notification.actions != null && notification.actions.length > 0) return false;
            if (notification.contentIntent != null || notification.deleteIntent != null
                    || notification.fullScreenIntent != null) return false;
            if (notification.contentView != null || notification.bigContentView != null
                    || notification.headsUpContentView != null) return false;

            Bundle extras = notification.extras;
            // Every non-null extra must be on this allowlist with a neutral value. Extras holding
            // only a blank title and progress 0 still count as empty. Progress 5, or any key not
            // listed, makes the notification visible.
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                if (value == null) continue;
                switch (key) {
                    case Notification.EXTRA_SHOW_WHEN ->
                            { if (!(value instanceof Boolean)) return false; }
                    case Notification.EXTRA_PROGRESS, Notification.EXTRA_PROGRESS_MAX ->
                            { if (!(value instanceof Integer intValue) || intValue != 0)
                            return false; }
                    case Notification.EXTRA_SHOW_CHRONOMETER, Notification.EXTRA_PROGRESS_INDETERMINATE ->
                            { if (!(value instanceof Boolean booleanValue) || booleanValue)
                            return false; }
                    case "android.reduced.images" ->
                            { if (!(value instanceof Boolean)) return false; }
                    case "android.appInfo" -> {
                        if (!(value instanceof ApplicationInfo)) return false;
                    }
                    case Notification.EXTRA_TITLE, Notification.EXTRA_TEXT,
                            Notification.EXTRA_TITLE_BIG, Notification.EXTRA_SUB_TEXT,
                            Notification.EXTRA_SUMMARY_TEXT, Notification.EXTRA_BIG_TEXT,
                            Notification.EXTRA_INFO_TEXT ->
                            { if (!(value instanceof CharSequence text)
                            || !isEmptyText(text)) return false; }
                    default -> {
                        return false;
                    }
                }
            }
            return true;
        } catch (RuntimeException exception) {
            return false;
        }
    }

    /**
     * Null or whitespace-only text counts as empty: " \t" is empty, " a" is not.
     */
    private static boolean isEmptyText(@Nullable CharSequence value) {
        if (value == null) return true;
        for (int index = 0; index < value.length(); index++) {
            if (!Character.isWhitespace(value.charAt(index))) return false;
        }
        return true;
    }

    public static boolean isXiaomiScreenshotServiceNotification(
            @Nullable StatusBarNotification source
    ) {
        // Both the package and the channel must match. The listener uses this test to turn the
        // notification into feedback instead of an entry.
        return source != null
                && source.getNotification() != null
                && XIAOMI_SCREENSHOT.equals(source.getPackageName())
                && XIAOMI_SCREENSHOT_FGS_CHANNEL.equals(
                source.getNotification().getChannelId()
        );
    }
}
