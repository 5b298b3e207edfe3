/*
 * Holds a notification's collapsed and expanded custom RemoteViews. Each view is rebuilt through
 * the RemoteViews(RemoteViews) constructor when it comes in, and again on every read. Callers
 * therefore never receive the instance held here.
 */
package fr.evvoto.panosp.notifications;

import android.util.Log;
import android.widget.RemoteViews;

import androidx.annotation.Nullable;

public final class CustomNotificationContent {
    private final RemoteViews contentView;

    private final RemoteViews bigContentView;

    private CustomNotificationContent(@Nullable RemoteViews contentView, @Nullable RemoteViews bigContentView) {
        this.contentView = contentView;
        this.bigContentView = bigContentView;
    }

    @Nullable
    public static CustomNotificationContent from(@Nullable RemoteViews contentView) {
        return from(contentView, null);
    }

    @Nullable
    public static CustomNotificationContent from(@Nullable RemoteViews contentView, @Nullable RemoteViews bigContentView) {
        RemoteViews clonedContent = safeCopy(contentView);
        RemoteViews clonedBig = safeCopy(bigContentView);
        // A copy that threw counts as absent. If the only supplied view fails to copy, the caller
        // gets null rather than an empty holder.
        if (clonedContent == null && clonedBig == null) return null;
        return new CustomNotificationContent(clonedContent, clonedBig);
    }

    @Nullable
    private static RemoteViews safeCopy(@Nullable RemoteViews source) {
        if (source == null) return null;
        try {
            return new RemoteViews(source);
        } catch (RuntimeException exception) {
            Log.w("PanOSP.Notification", "custom content copy failed", exception);
            return null;
        }
    }

    public boolean hasContentView() {
        return contentView != null;
    }

    public boolean hasBigContentView() {
        return bigContentView != null;
    }

    @Nullable
    public RemoteViews copyContentView() {
        // Each call builds a new RemoteViews, so two callers never share one object.
        return contentView == null ? null : new RemoteViews(contentView);
    }

    @Nullable
    public RemoteViews copyBigContentView() {
        return bigContentView == null ? null : new RemoteViews(bigContentView);
    }
}
