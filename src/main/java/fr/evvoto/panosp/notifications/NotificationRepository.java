/*
 * Keeps the process-wide map of displayed notification entries and tells registered listeners
 * after each change. The listener service feeds it through replaceAll, put and remove, and
 * installs an ActionHandler while connected. UI code reads snapshot and asks for refresh or
 * dismiss, which the repository forwards to that handler. Entry changes and reads happen under the
 * instance lock, while listeners and the handler sit in thread-safe fields read without it.
 */
package fr.evvoto.panosp.notifications;

import android.content.Context;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public final class NotificationRepository {
    public interface Listener {
        void onNotificationsChanged();
    }

    public interface ActionHandler {
        void dismissNotification(@NonNull String notificationKey);
        void refreshNotifications();
    }

    private static final String TAG = "PanOSP.Notification";
    private static final NotificationRepository INSTANCE = new NotificationRepository();

    /**
     * Guarded by this object's lock. Insertion order is kept, but snapshot reorders by post time
     * anyway.
     */
    private final Map<String, NotificationEntry> entries = new LinkedHashMap<>();
    /**
     * Copy-on-write, so notifyListeners can iterate while other threads add or remove listeners
     * without locking.
     */
    private final Set<Listener> listeners = new CopyOnWriteArraySet<>();

    /**
     * Volatile, so request methods see the latest handler without taking the lock. Each method
     * reads it once into a local, so a concurrent clear cannot null it between the check and the
     * call.
     */
    @Nullable
    private volatile ActionHandler actionHandler;

    private NotificationRepository() {
    }

    @NonNull
    public static NotificationRepository getInstance() {
        return INSTANCE;
    }

    public synchronized void replaceAll(@Nullable StatusBarNotification[] source) {
        replaceAll(source, null);
    }

    public synchronized void replaceAll(
            @Nullable StatusBarNotification[] source,
            @Nullable Context context
    ) {
        // The whole map is rebuilt, so any entry absent from source disappears. Null array
        // elements are skipped, and for a repeated key the last entry wins.
        entries.clear();
        if (source != null) {
            for (StatusBarNotification notification : source) {
                if (notification == null) continue;
                NotificationEntry entry = NotificationEntry.from(notification, context);
                entries.put(entry.getKey(), entry);
            }
        }
        Log.i(TAG, "repository replaceAll count=" + entries.size());
        // Listeners run synchronously on the calling thread while the repository lock is still
        // held.
        notifyListeners();
    }

    public synchronized void put(@Nullable StatusBarNotification source) {
        put(source, null);
    }

    public synchronized void put(
            @Nullable StatusBarNotification source,
            @Nullable Context context
    ) {
        if (source == null) return;
        NotificationEntry entry = NotificationEntry.from(source, context);
        entries.put(entry.getKey(), entry);
        Log.i(TAG, "repository put key=" + entry.getKey() + " count=" + entries.size());
        notifyListeners();
    }

    public synchronized void remove(@Nullable String key) {
        if (key == null) return;
        boolean removed = entries.remove(key) != null;
        Log.i(TAG, "repository remove key=" + key + " removed=" + removed + " count=" + entries.size());
        // Listeners are notified even when the key was not present.
        notifyListeners();
    }

    @NonNull
    public synchronized List<NotificationEntry> snapshot() {
        List<NotificationEntry> snapshot = new ArrayList<>(entries.values());
        // Newest first: post times 100, 300 and 200 come out as 300, 200, 100.
        snapshot.sort(
                Comparator.comparingLong(NotificationEntry::getPostTime)
                        .reversed()
        );
        return Collections.unmodifiableList(snapshot);
    }

    public void addListener(@Nullable Listener listener) {
        if (listener != null) listeners.add(listener);
    }

    public void removeListener(@Nullable Listener listener) {
        if (listener != null) listeners.remove(listener);
    }

    public void setActionHandler(@Nullable ActionHandler handler) {
        actionHandler = handler;
        Log.i(TAG, "notification actions available");
    }

    public void clearActionHandler(@NonNull ActionHandler handler) {
        // Only the handler currently installed can clear itself. A late clear from an older
        // handler leaves a newer one in place.
        if (actionHandler == handler) {
            actionHandler = null;
            Log.i(TAG, "notification actions unavailable");
        }
    }

    public void requestRefresh() {
        ActionHandler handler = actionHandler;
        if (handler == null) {
            Log.w(TAG, "refresh unavailable, listener not connected");
            return;
        }
        handler.refreshNotifications();
    }

    public boolean requestDismiss(@Nullable String key) {
        if (key == null) return false;
        // Only the lookup and the clearable check are locked; the handler call runs after the lock
        // is released.
        synchronized (this) {
            NotificationEntry entry = entries.get(key);
            if (entry == null) {
                Log.w(TAG, "dismiss ignored, unknown key=" + key);
                return false;
            }
            if (!entry.isClearable()) {
                Log.i(TAG, "dismiss blocked, not clearable key=" + key);
                return false;
            }
        }
        ActionHandler handler = actionHandler;
        if (handler == null) {
            Log.w(TAG, "dismiss unavailable, listener not connected key=" + key);
            return false;
        }
        handler.dismissNotification(key);
        // true means the request reached the handler, not that the entry is gone. The entry leaves
        // the map only when remove is called later.
        return true;
    }

    private void notifyListeners() {
        for (Listener listener : listeners) {
            listener.onNotificationsChanged();
        }
    }
}
