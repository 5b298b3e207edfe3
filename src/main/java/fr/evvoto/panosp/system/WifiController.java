/*
 * Reports read-only whether a WifiManager exists and whether Wi-Fi is on. A null manager makes
 * both checks return false rather than throw.
 */
package fr.evvoto.panosp.system;

import android.content.Context;
import android.net.wifi.WifiManager;

public final class WifiController {
    private final WifiManager wifiManager;

    public WifiController(Context context) {
        this.wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public boolean isAvailable() {
        return wifiManager != null;
    }

    public boolean isEnabled() {
        return wifiManager != null && wifiManager.isWifiEnabled();
    }
}
