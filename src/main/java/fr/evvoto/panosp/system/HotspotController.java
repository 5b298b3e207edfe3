/*
 * Tracks whether the Wi-Fi hotspot is on, using one of two sources chosen by SDK level. On 36 and
 * above it uses a TetheringManager event callback. Below that it uses
 * AccessibilityControlGateway's hotspot listener slot, which is fed by reportHotspotState. Both
 * sources call updateState. updateState records the value and runs onStateChanged only on the
 * first report or on an actual change. Until any report arrives, the state is unknown and
 * isEnabled returns false. close detaches whichever source is attached.
 */
package fr.evvoto.panosp.system;

import android.content.Context;
import android.net.TetheringInterface;
import android.net.TetheringManager;
import android.os.Build;

import java.util.Set;

public final class HotspotController implements AutoCloseable {

    private final Runnable onStateChanged;
    private AutoCloseable apiBackend;
    private AccessibilityControlGateway.HotspotStateListener fallbackStateListener;
    /**
     * Volatile because reports may arrive on the main executor or on whatever thread calls
     * reportHotspotState, while reads may come from elsewhere.
     */
    private volatile boolean stateKnown;
    private volatile boolean enabled;

    /**
     * If the API 36 registration throws or finds no TetheringManager, apiBackend stays null and
     * the state stays unknown. Because the gateway slot holds one listener, building a second
     * controller on an older SDK replaces the first controller's listener. The first controller's
     * close then leaves that newer listener in place.
     */
    public HotspotController(Context context, Runnable onStateChanged) {
        this.onStateChanged = onStateChanged;
        if (Build.VERSION.SDK_INT >= 36) {
            try {
                apiBackend = Api36Backend.register(
                    context.getApplicationContext(),
                    this::updateState
                );
            } catch (RuntimeException ignored) {
                apiBackend = null;
            }
        } else {
            fallbackStateListener = this::updateState;
            AccessibilityControlGateway.registerHotspotStateListener(fallbackStateListener);
        }
    }

    public boolean isStateKnown() {
        return stateKnown;
    }

    public boolean isEnabled() {
        return stateKnown && enabled;
    }

    /**
     * Example: a first report of false notifies; a second false does not; a following true
     * notifies.
     */
    private void updateState(boolean newValue) {
        boolean changed = !stateKnown || enabled != newValue;
        stateKnown = true;
        enabled = newValue;
        if (changed && onStateChanged != null) {
            onStateChanged.run();
        }
    }

    @Override
    public void close() {
        if (fallbackStateListener != null) {
            AccessibilityControlGateway.unregisterHotspotStateListener(fallbackStateListener);
            fallbackStateListener = null;
        }
        if (apiBackend == null) {
            return;
        }
        try {
            // ResourceCloser forwards to Api36Backend.close, which unregisters the tethering
            // callback; any failure is ignored and the backend is dropped anyway.
            ResourceCloser.close(apiBackend);
        } catch (Exception ignored) {
        }
        apiBackend = null;
    }


    /**
     * Decouples the tethering callback from HotspotController; the constructor supplies
     * updateState as the sink.
     */
    private interface StateSink {
        void onState(boolean enabled);
    }

    /**
     * Keeps the manager and the exact callback instance so close can unregister the same object
     * that was registered.
     */
    private static final class Api36Backend implements AutoCloseable {
        private final TetheringManager manager;
        private final TetheringManager.TetheringEventCallback callback;

        private Api36Backend(
            TetheringManager manager,
            TetheringManager.TetheringEventCallback callback
        ) {
            this.manager = manager;
            this.callback = callback;
        }

        static Api36Backend register(Context context, StateSink sink) {
            TetheringManager tethering = context.getSystemService(TetheringManager.class);
            if (tethering == null) {
                return null;
            }
            TetheringManager.TetheringEventCallback callback =
                new TetheringManager.TetheringEventCallback() {
                    @Override
                    public void onTetheredInterfacesChanged(Set<TetheringInterface> interfaces) {
                        boolean hotspot = false;
                        if (interfaces != null) {
                            for (TetheringInterface tetheringInterface : interfaces) {
                                if (tetheringInterface != null
                                    && tetheringInterface.getType()
                                    == TetheringManager.TETHERING_WIFI) {
                                    hotspot = true;
                                    break;
                                }
                            }
                        }
                        sink.onState(hotspot);
                    }
                };
            tethering.registerTetheringEventCallback(
                context.getMainExecutor(),
                callback
            );
            return new Api36Backend(tethering, callback);
        }

        @Override
        public void close() {
            manager.unregisterTetheringEventCallback(callback);
        }
    }
}
