/*
 * Offers one facade of can-toggle and set pairs for quick-setting toggles, backed by static calls
 * on AccessibilityControlGateway. For Wi-Fi, Bluetooth, location, hotspot, DND and battery saver,
 * the can method reports AccessibilityControlGateway.isAvailable(), and the setter returns
 * whatever the matching gateway request returns. Airplane mode and mobile data report false from
 * both methods whatever the input. The Context argument is not stored, so the class holds no
 * state.
 */
package fr.evvoto.panosp.system;

import android.content.Context;

public final class PublicSystemControlBridge {
    public PublicSystemControlBridge(Context context) {
    }

    public boolean canToggleWifiDirectly() {
        return AccessibilityControlGateway.isAvailable();
    }

    public boolean setWifiEnabled(boolean enabled) {
        return AccessibilityControlGateway.requestWifiEnabled(enabled);
    }

    public boolean canToggleBluetoothDirectly() {
        return AccessibilityControlGateway.isAvailable();
    }

    public boolean setBluetoothEnabled(boolean enabled) {
        return AccessibilityControlGateway.requestBluetoothEnabled(enabled);
    }

    public boolean canToggleLocationDirectly() {
        return AccessibilityControlGateway.isAvailable();
    }

    public boolean setLocationEnabled(boolean enabled) {
        return AccessibilityControlGateway.requestLocationEnabled(enabled);
    }

    /**
     * Both airplane-mode methods, like the mobile-data pair below, return false without acting, so
     * callers see these toggles as unavailable.
     */
    public boolean canToggleAirplaneModeDirectly() {
        return false;
    }

    public boolean setAirplaneModeEnabled(boolean enabled) {
        return false;
    }

    public boolean canToggleMobileDataDirectly() {
        return false;
    }

    public boolean setMobileDataEnabled(boolean enabled) {
        return false;
    }

    public boolean canToggleHotspotDirectly() {
        return AccessibilityControlGateway.isAvailable();
    }

    public boolean setHotspotEnabled(boolean enabled) {
        return AccessibilityControlGateway.requestHotspotEnabled(enabled);
    }

    /**
     * Used when the current hotspot state is not known and so no target value can be given; it
     * asks the gateway for a toggle rather than an explicit on or off.
     */
    public boolean toggleHotspotUnknownState() {
        return AccessibilityControlGateway.requestHotspotToggle();
    }

    public boolean canToggleDndDirectly() {
        return AccessibilityControlGateway.isAvailable();
    }

    public boolean setDndEnabled(boolean enabled) {
        return AccessibilityControlGateway.requestDndEnabled(enabled);
    }

    public boolean canToggleBatterySaverDirectly() {
        return AccessibilityControlGateway.isAvailable();
    }

    public boolean setBatterySaverEnabled(boolean enabled) {
        return AccessibilityControlGateway.requestBatterySaverEnabled(enabled);
    }

}
