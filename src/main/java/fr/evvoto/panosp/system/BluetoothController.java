/*
 * Gives a read-only view of the Bluetooth adapter: whether one exists and whether it is on. The
 * adapter is looked up once at construction. isEnabled returns false when the adapter is missing,
 * when BLUETOOTH_CONNECT is not granted, or when the platform throws SecurityException, so false
 * does not separate "off" from "unknown".
 */
package fr.evvoto.panosp.system;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

public final class BluetoothController {

    private final Context context;
    private final BluetoothAdapter adapter;

    public BluetoothController(Context context) {
        this.context = context.getApplicationContext();
        BluetoothManager manager = this.context.getSystemService(BluetoothManager.class);
        this.adapter = manager != null ? manager.getAdapter() : null;
    }

    public boolean hasPermission() {
        return context.checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT)
            == PackageManager.PERMISSION_GRANTED;
    }

    public boolean isAvailable() {
        return adapter != null;
    }

    public boolean isEnabled() {
        if (adapter == null || !hasPermission()) {
            return false;
        }
        try {
            return adapter.isEnabled();
        } catch (SecurityException ignored) {
            return false;
        }
    }
}
