package fr.evvoto.panosp.notifications;

import androidx.annotation.NonNull;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Process-wide channel for short system feedback messages, such as a saved screenshot, that the
 * open panel shows as a banner. Listeners are called on the emitting thread.
 */
public final class SystemFeedbackRepository {
    public interface Listener {
        void onSystemFeedback(String message);
    }

    private static final SystemFeedbackRepository INSTANCE = new SystemFeedbackRepository();

    /**
     * Copy-on-write: a listener can add or remove listeners during emit without a
     * ConcurrentModificationException. Adding the same listener twice registers it once.
     */
    private final Set<Listener> listeners = new CopyOnWriteArraySet<>();

    private SystemFeedbackRepository() {
    }

    @NonNull
    public static SystemFeedbackRepository getInstance() {
        return INSTANCE;
    }

    public void addListener(@NonNull Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(@NonNull Listener listener) {
        listeners.remove(listener);
    }

    public void emit(String message) {
        // Iterates over a snapshot, so listeners removed meanwhile may still get this message.
        for (Listener listener : listeners) {
            listener.onSystemFeedback(message);
        }
    }
}
