/*
 * Acts as a process-wide static hub between code that wants system toggles changed and whichever
 * Backend has registered to carry them out, with two single-slot listener channels for reports
 * coming back. Each request method copies the volatile backend into a local once, so a concurrent
 * unregister cannot null it between the null check and the call. With no backend, every request
 * returns false. Register replaces any previous holder, while unregister clears a slot only when
 * handed the same instance. A stale holder that unregisters late therefore cannot wipe a newer
 * registration. Report methods call the current listener synchronously on the caller's thread, or
 * do nothing if none is set.
 */
package fr.evvoto.panosp.system;

public final class AccessibilityControlGateway {

    /**
     * Single slot holding the current backend; it is volatile so a registration made on one thread
     * is seen by requests on any other.
     */
    private static volatile Backend backend;
    private static volatile Runnable bluetoothSuccessListener;
    private static volatile HotspotStateListener hotspotStateListener;

    private AccessibilityControlGateway() {
    }

    public static void register(Backend service) {
        backend = service;
    }

    /**
     * Compares by identity, so a call that passes an instance already replaced by a later register
     * leaves the newer backend in place.
     */
    public static void unregister(Backend service) {
        if (backend == service) {
            backend = null;
        }
    }

    public static boolean isAvailable() {
        return backend != null;
    }

    public static void registerBluetoothSuccessListener(Runnable listener) {
        bluetoothSuccessListener = listener;
    }

    public static void unregisterBluetoothSuccessListener(Runnable listener) {
        if (bluetoothSuccessListener == listener) {
            bluetoothSuccessListener = null;
        }
    }

    /**
     * The local copy keeps a concurrent unregister from turning the field null between the check
     * and run().
     */
    public static void reportBluetoothOperationSuccess() {
        Runnable listener = bluetoothSuccessListener;
        if (listener != null) {
            listener.run();
        }
    }

    public static void registerHotspotStateListener(HotspotStateListener listener) {
        hotspotStateListener = listener;
    }

    public static void unregisterHotspotStateListener(HotspotStateListener listener) {
        if (hotspotStateListener == listener) {
            hotspotStateListener = null;
        }
    }

    /**
     * HotspotController feeds its state through here on SDK levels below 36; the listener runs on
     * whatever thread calls this method.
     */
    public static void reportHotspotState(boolean enabled) {
        HotspotStateListener listener = hotspotStateListener;
        if (listener != null) {
            listener.onHotspotStateObserved(enabled);
        }
    }

    /**
     * False means either that no backend is registered or that the backend refused; callers cannot
     * tell the two apart. The other request methods follow the same pattern.
     */
    public static boolean requestWifiEnabled(boolean enabled) {
        Backend service = backend;
        return service != null && service.requestWifiEnabled(enabled);
    }

    public static boolean requestBluetoothEnabled(boolean enabled) {
        Backend service = backend;
        return service != null && service.requestBluetoothEnabled(enabled);
    }

    public static boolean requestMobileDataEnabled(boolean enabled) {
        Backend service = backend;
        return service != null && service.requestMobileDataEnabled(enabled);
    }

    public static boolean requestLocationEnabled(boolean enabled) {
        Backend service = backend;
        return service != null && service.requestLocationEnabled(enabled);
    }

    public static boolean requestHotspotEnabled(boolean enabled) {
        Backend service = backend;
        return service != null && service.requestHotspotEnabled(enabled);
    }

    /**
     * Takes no target value, so which state results is up to the backend.
     */
    public static boolean requestHotspotToggle() {
        Backend service = backend;
        return service != null && service.requestHotspotToggle();
    }

    public static boolean requestAirplaneModeEnabled(boolean enabled) {
        Backend service = backend;
        return service != null && service.requestAirplaneModeEnabled(enabled);
    }

    public static boolean requestDndEnabled(boolean enabled) {
        Backend service = backend;
        return service != null && service.requestDndEnabled(enabled);
    }

    public static boolean requestBatterySaverEnabled(boolean enabled) {
        Backend service = backend;
        return service != null && service.requestBatterySaverEnabled(enabled);
    }

    public static boolean requestNfcEnabled(boolean enabled) {
        Backend service = backend;
        return service != null && service.requestNfcEnabled(enabled);
    }

    public static boolean requestDarkModeEnabled(boolean enabled) {
        Backend service = backend;
        return service != null && service.requestDarkModeEnabled(enabled);
    }

    public static boolean requestReadingModeToggle() {
        Backend service = backend;
        return service != null && service.requestReadingModeToggle();
    }

    public static boolean requestScreenshot() {
        Backend service = backend;
        return service != null && service.requestScreenshot();
    }


    /**
     * Each method returns whether the backend accepted the request; the gateway passes that value
     * through unchanged.
     */
    public interface Backend {
        boolean requestWifiEnabled(boolean enabled);

        boolean requestBluetoothEnabled(boolean enabled);

        boolean requestMobileDataEnabled(boolean enabled);

        boolean requestLocationEnabled(boolean enabled);

        boolean requestHotspotEnabled(boolean enabled);

        boolean requestHotspotToggle();

        boolean requestAirplaneModeEnabled(boolean enabled);

        boolean requestDndEnabled(boolean enabled);

        boolean requestBatterySaverEnabled(boolean enabled);

        boolean requestNfcEnabled(boolean enabled);

        boolean requestDarkModeEnabled(boolean enabled);

        boolean requestReadingModeToggle();

        boolean requestScreenshot();
    }

    /**
     * Receives hotspot on/off observations pushed through reportHotspotState.
     */
    public interface HotspotStateListener {
        void onHotspotStateObserved(boolean enabled);
    }
}
