/*
 * Turns a StatusBarNotification into a value object that the rest of the notifications code reads
 * instead of the live notification. from reads texts from the extras through readText, flag bits
 * from the flags word, custom views through CustomNotificationContent, and the app label through
 * resolveApplicationLabel when a Context is given. Each reading step catches runtime failures and
 * substitutes null or skips the item, so one malformed field does not stop the entry from being
 * built. Actions are cloned into an unmodifiable list at construction and cloned again on each
 * getActions call.
 */
package fr.evvoto.panosp.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.LauncherApps;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Process;
import android.os.UserHandle;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class NotificationEntry {
    /**
     * NotificationRepository uses this as its map key, so a later entry with the same key replaces
     * the earlier one there.
     */
    @NonNull
    private final String key;

    @NonNull
    private final String packageName;

    @Nullable
    private final CharSequence title;

    @Nullable
    private final CharSequence text;

    @Nullable
    private final CharSequence applicationLabel;

    @Nullable
    private final CharSequence titleBig;

    @Nullable
    private final CharSequence bigText;

    @Nullable
    private final CharSequence subText;

    @Nullable
    private final CharSequence infoText;

    @Nullable
    private final CharSequence tickerText;

    /**
     * Null when the notification has neither custom view, or when every copy attempt failed.
     */
    @Nullable
    private final CustomNotificationContent customContent;

    @Nullable
    private final String channelId;

    /**
     * Unmodifiable list built by copyActions; it holds no null elements.
     */
    @NonNull
    private final List<Notification.Action> actions;

    /**
     * NotificationRepository.snapshot orders entries newest first by this value.
     */
    private final long postTime;

    @Nullable
    private final PendingIntent contentIntent;

    /**
     * NotificationRepository.requestDismiss refuses to forward a dismiss when this is false.
     */
    private final boolean clearable;

    private final boolean autoCancel;

    @Nullable
    private final String groupKey;

    /**
     * grouped comes from StatusBarNotification.isGroup, while groupSummary comes from the summary
     * bit in the flags. NotificationVisibilityFilter uses both, with groupKey and userId, to hide
     * a summary whose group still has children.
     */
    private final boolean grouped;

    private final boolean groupSummary;

    /**
     * Kept beside the UserHandle because the visibility filter buckets group keys by this integer.
     */
    private final int userId;

    @NonNull
    private final UserHandle user;

    private NotificationEntry(
            @NonNull String key,
            @NonNull String packageName,
            @Nullable CharSequence title,
            @Nullable CharSequence text,
            @Nullable CharSequence applicationLabel,
            @Nullable CharSequence titleBig,
            @Nullable CharSequence bigText,
            @Nullable CharSequence subText,
            @Nullable CharSequence infoText,
            @Nullable CharSequence tickerText,
            @Nullable CustomNotificationContent customContent,
            @Nullable String channelId,
            @NonNull List<Notification.Action> actions,
            long postTime,
            @Nullable PendingIntent contentIntent,
            boolean clearable,
            boolean autoCancel,
            @Nullable String groupKey,
            boolean grouped,
            boolean groupSummary,
            int userId,
            @NonNull UserHandle user
    ) {
        this.key = key;
        this.packageName = packageName;
        this.title = title;
        this.text = text;
        this.applicationLabel = applicationLabel;
        this.titleBig = titleBig;
        this.bigText = bigText;
        this.subText = subText;
        this.infoText = infoText;
        this.tickerText = tickerText;
        this.customContent = customContent;
        this.channelId = channelId;
        this.actions = actions;
        this.postTime = postTime;
        this.contentIntent = contentIntent;
        this.clearable = clearable;
        this.autoCancel = autoCancel;
        this.groupKey = groupKey;
        this.grouped = grouped;
        this.groupSummary = groupSummary;
        this.userId = userId;
        this.user = user;
    }

    @NonNull
    public static NotificationEntry from(@NonNull StatusBarNotification source) {
        // No Context means no label lookup, so getApplicationLabel returns null for entries built
        // this way.
        return from(source, null);
    }

    @NonNull
    public static NotificationEntry from(
            @NonNull StatusBarNotification source,
            @Nullable Context context
    ) {
        Notification notification = source.getNotification();
        Bundle extras = notification.extras;
        CharSequence title = readText(extras, Notification.EXTRA_TITLE);
        CharSequence text = readText(extras, Notification.EXTRA_TEXT);
        // Bit tests on the flags word. With FLAG_AUTO_CANCEL and FLAG_GROUP_SUMMARY both set,
        // autoCancel and the groupSummary argument below are both true; with flags 0, both are
        // false.
        boolean autoCancel = (notification.flags & Notification.FLAG_AUTO_CANCEL) != 0;
        // tickerText is read from the notification field rather than from the extras.
        return new NotificationEntry(
                source.getKey(),
                source.getPackageName(),
                title,
                text,
                resolveApplicationLabel(source, context),
                readText(extras, Notification.EXTRA_TITLE_BIG),
                readText(extras, Notification.EXTRA_BIG_TEXT),
                readText(extras, Notification.EXTRA_SUB_TEXT),
                readText(extras, Notification.EXTRA_INFO_TEXT),
                notification.tickerText,
                CustomNotificationContent.from(notification.contentView, notification.bigContentView),
                notification.getChannelId(),
                copyActions(notification.actions),
                source.getPostTime(),
                notification.contentIntent,
                source.isClearable(),
                autoCancel,
                source.getGroupKey(),
                source.isGroup(),
                (notification.flags & Notification.FLAG_GROUP_SUMMARY) != 0,
                source.getUserId(),
                source.getUser()
        );
    }

    @NonNull
    private static List<Notification.Action> copyActions(
            @Nullable Notification.Action[] source
    ) {
        // A null source still yields a list, empty in that case, so callers never get null.
        List<Notification.Action> copy = new ArrayList<>();
        if (source == null) return Collections.unmodifiableList(copy);
        for (Notification.Action action : source) {
            // Null slots are skipped, and an action whose clone throws is logged and left out. The
            // result can therefore be shorter than the input array.
            if (action == null) continue;
            try {
                copy.add(action.clone());
            } catch (RuntimeException exception) {
                Log.w("PanOSP.Notification", "unreadable notification action", exception);
            }
        }
        return Collections.unmodifiableList(copy);
    }

    @Nullable
    public String getChannelId() {
        return channelId;
    }

    @NonNull
    public List<Notification.Action> getActions() {
        // Clones the stored actions again on every call, so each caller gets fresh Action objects
        // in a new unmodifiable list rather than the stored ones.
        return copyActions(actions.toArray(new Notification.Action[0]));
    }

    @Nullable
    private static CharSequence readText(@Nullable Bundle extras, @NonNull String key) {
        // A null bundle and a read that throws both yield null, the same result as a missing key.
        if (extras == null) return null;
        try {
            return extras.getCharSequence(key);
        } catch (RuntimeException exception) {
            Log.w("PanOSP.Notification", "unreadable text extra=" + key, exception);
            return null;
        }
    }

    @Nullable
    private static CharSequence resolveApplicationLabel(
            @NonNull StatusBarNotification source,
            @Nullable Context context
    ) {
        // The lookup needs system services, so with no Context the label is simply absent.
        if (context == null) return null;
        try {
            ApplicationInfo applicationInfo;
            // A non-negative user id whose UserHandle differs from this process's goes through
            // LauncherApps for that user. For example, user 10 seen from a process running as user
            // 0 takes this branch. A negative id, or the process's own user, uses this process's
            // PackageManager.
            if (source.getUserId() >= 0 && !source.getUser().equals(Process.myUserHandle())) {
                LauncherApps launcherApps = context.getSystemService(LauncherApps.class);
                if (launcherApps == null) return null;
                applicationInfo = launcherApps.getApplicationInfo(
                        source.getPackageName(),
                        0,
                        source.getUser()
                );
            } else {
                applicationInfo = context.getPackageManager().getApplicationInfo(
                        source.getPackageName(),
                        0
                );
            }
            // Whichever branch found the ApplicationInfo, the label is rendered by this process's
            // PackageManager.
            return context.getPackageManager().getApplicationLabel(applicationInfo);
        } catch (PackageManager.NameNotFoundException | RuntimeException exception) {
            Log.w("PanOSP.Notification",
                    "label unavailable pkg=" + source.getPackageName() + " user=" + source.getUserId(),
                    exception);
            return null;
        }
    }

    @Nullable
    public CharSequence getApplicationLabel() {
        return applicationLabel;
    }

    @Nullable
    public CharSequence getTitleBig() {
        return titleBig;
    }

    @Nullable
    public CharSequence getBigText() {
        return bigText;
    }

    @Nullable
    public CharSequence getSubText() {
        return subText;
    }

    @Nullable
    public CharSequence getInfoText() {
        return infoText;
    }

    @Nullable
    public CharSequence getTickerText() {
        return tickerText;
    }

    @Nullable
    public CustomNotificationContent getCustomContent() {
        return customContent;
    }

    @NonNull
    public String getKey() {
        return key;
    }

    @NonNull
    public String getPackageName() {
        return packageName;
    }

    @Nullable
    public CharSequence getTitle() {
        return title;
    }

    @Nullable
    public CharSequence getText() {
        return text;
    }

    public long getPostTime() {
        return postTime;
    }

    @Nullable
    public PendingIntent getContentIntent() {
        return contentIntent;
    }

    public boolean isClearable() {
        return clearable;
    }

    public boolean isAutoCancel() {
        return autoCancel;
    }

    @Nullable
    public String getGroupKey() {
        return groupKey;
    }

    public boolean isGrouped() {
        return grouped;
    }

    public boolean isGroupSummary() {
        return groupSummary;
    }

    @NonNull
    public UserHandle getUser() {
        return user;
    }

    public int getUserId() {
        return userId;
    }
}
