/*
 * Maps a tile to a drawable resource id. It first matches the tile object's simple class name; for
 * classes not listed it matches the string from getSpec. A null tile, a null spec or any unmatched
 * value gets the unknown icon. The class holds only static methods, and its private constructor
 * prevents instances.
 */
package fr.evvoto.panosp.ui;

import fr.evvoto.panosp.R;
import fr.evvoto.panosp.tiles.PanTile;

public final class TileIconResolver {

    private TileIconResolver() {
    }

    public static int resolve(PanTile tile) {
        if (tile == null) {
            return R.drawable.ic_qs_unknown;
        }
        // Matching is on getSimpleName, so a subclass with its own simple name falls through to
        // the spec lookup.
        String className = tile.getClass().getSimpleName();
        switch (className) {
            case "FlashlightTile":
                return R.drawable.ic_qs_flashlight;
            case "SilentTile":
                return R.drawable.ic_qs_silent;
            case "WifiTile":
                return R.drawable.ic_qs_wifi;
            case "BluetoothTile":
                return R.drawable.ic_qs_bluetooth;
            case "MobileDataTile":
                return R.drawable.ic_qs_mobile_data;
            case "HotspotTile":
                return R.drawable.ic_qs_hotspot;
            case "NfcTile":
                return R.drawable.ic_qs_nfc;
            case "AirplaneModeTile":
                return R.drawable.ic_qs_airplane;
            case "DarkModeTile":
                return R.drawable.ic_qs_dark;
            case "ScreenshotTile":
                return R.drawable.ic_qs_screenshot;
            case "BatterySaverTile":
                return R.drawable.ic_qs_battery_saver;
            case "CameraTile":
                return R.drawable.ic_qs_camera;
            case "DndTile":
                return R.drawable.ic_qs_dnd;
            case "ReadingModeTile":
                return R.drawable.ic_qs_reading;
            case "LocationTile":
                return R.drawable.ic_qs_location;
            case "VibrateTile":
                return R.drawable.ic_qs_vibrate;
            case "RotationTile":
                return R.drawable.ic_qs_rotation;
            // For example, an unlisted class whose spec is "wifi" still gets the wifi icon.
            default:
                return resolveSpec(tile.getSpec());
        }
    }

    /**
     * Spec matching is exact and case-sensitive: "WiFi" gets the unknown icon.
     */
    private static int resolveSpec(String spec) {
        if (spec == null) {
            return R.drawable.ic_qs_unknown;
        }
        switch (spec) {
            case "wifi": return R.drawable.ic_qs_wifi;
            case "bluetooth": return R.drawable.ic_qs_bluetooth;
            case "data": return R.drawable.ic_qs_mobile_data;
            case "hotspot": return R.drawable.ic_qs_hotspot;
            case "nfc": return R.drawable.ic_qs_nfc;
            case "airplane": return R.drawable.ic_qs_airplane;
            case "dark": return R.drawable.ic_qs_dark;
            case "battery": return R.drawable.ic_qs_battery_saver;
            case "reading": return R.drawable.ic_qs_reading;
            case "location": return R.drawable.ic_qs_location;
            case "dnd": return R.drawable.ic_qs_dnd;
            case "camera": return R.drawable.ic_qs_camera;
            case "flashlight": return R.drawable.ic_qs_flashlight;
            case "screenshot": return R.drawable.ic_qs_screenshot;
            case "rotation": return R.drawable.ic_qs_rotation;
            case "silent": return R.drawable.ic_qs_silent;
            case "vibrate": return R.drawable.ic_qs_vibrate;
            default: return R.drawable.ic_qs_unknown;
        }
    }
}
