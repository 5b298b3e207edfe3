/*
 * Builds and owns the ordered list of panel tiles from the tile specs saved in preferences,
 * creating one controller of each kind up front for the tiles to share. reloadTiles rebuilds the
 * list in preference order and skips unknown and repeated specs. State changes from the hotspot
 * and mobile data controllers go through notifyStateChanged to a single listener. close detaches
 * that listener and closes the mobile data, flashlight and hotspot controllers.
 */
package fr.evvoto.panosp.tiles;

import android.content.Context;

import fr.evvoto.panosp.config.PanOSPPreferences;
import fr.evvoto.panosp.system.AirplaneModeController;
import fr.evvoto.panosp.system.BatterySaverController;
import fr.evvoto.panosp.system.BluetoothController;
import fr.evvoto.panosp.system.DndController;
import fr.evvoto.panosp.system.FlashlightController;
import fr.evvoto.panosp.system.HotspotController;
import fr.evvoto.panosp.system.LocationController;
import fr.evvoto.panosp.system.MobileDataController;
import fr.evvoto.panosp.system.PublicSystemControlBridge;
import fr.evvoto.panosp.system.RotationController;
import fr.evvoto.panosp.system.SettingsLauncher;
import fr.evvoto.panosp.system.WifiController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class TileHost {
    private final Context context;
    private final PanOSPPreferences preferences;
    private final SettingsLauncher settingsLauncher;
    private final PublicSystemControlBridge bridge;
    private final WifiController wifiController;
    private final MobileDataController mobileDataController;
    private final BluetoothController bluetoothController;
    private final FlashlightController flashlightController;
    private final RotationController rotationController;
    private final LocationController locationController;
    private final HotspotController hotspotController;
    private final AirplaneModeController airplaneModeController;
    private final DndController dndController;
    private final BatterySaverController batterySaverController;
    private final List<PanTile> tiles = new ArrayList<>();
    /**
     * The single listener read by notifyStateChanged; while it is null, change notifications are
     * dropped.
     */
    private Runnable stateChangeListener;

    public TileHost(Context context, Runnable panelCloser) {
        this.context = context;
        preferences = new PanOSPPreferences(context);
        settingsLauncher = new SettingsLauncher(context, panelCloser);
        bridge = new PublicSystemControlBridge(context);
        wifiController = new WifiController(context);
        mobileDataController = new MobileDataController(context);
        bluetoothController = new BluetoothController(context);
        flashlightController = new FlashlightController(context);
        rotationController = new RotationController(context);
        locationController = new LocationController(context);
        // The hotspot controller is wired to notifyStateChanged at construction, so its updates
        // reach whichever listener is set later, or none at all.
        hotspotController = new HotspotController(context, this::notifyStateChanged);
        airplaneModeController = new AirplaneModeController(context);
        dndController = new DndController(context);
        batterySaverController = new BatterySaverController(context);
        // This runs last because createTile reads the controller fields assigned above.
        reloadTiles();
    }

    public void reloadTiles() {
        // Clearing first makes repeated calls replace the list rather than append to it. The added
        // set is new for each reload, so duplicates are filtered only within one pass; e.g. the
        // specs wifi, wifi, foo yield a single Wi-Fi tile.
        tiles.clear();
        HashSet<String> added = new HashSet<>();
        for (String spec : preferences.getTileSpecs()) addTileIfKnown(spec, added);
    }

    public List<PanTile> getTiles() {
        // Returns a read-only view over the live list, so a later reloadTiles changes what earlier
        // callers see.
        return Collections.unmodifiableList(tiles);
    }

    public void setStateChangeListener(Runnable listener) {
        stateChangeListener = listener;
        // Mobile data gets the internal notifier rather than the raw listener, and its listener is
        // cleared when the new listener is null; the hotspot controller stays wired from
        // construction.
        mobileDataController.setStateChangeListener(listener == null ? null : this::notifyStateChanged);
    }

    public void close() {
        // Clearing the listener first means any controller callback arriving after this point
        // reaches no one.
        stateChangeListener = null;
        mobileDataController.close();
        flashlightController.close();
        hotspotController.close();
    }

    private void addTileIfKnown(String spec, Set<String> added) {
        // Null and already-added specs are skipped. A spec is recorded only when a tile was
        // actually built, so unknown specs never enter the set.
        if (spec == null || added.contains(spec)) return;
        PanTile tile = createTile(spec);
        if (tile != null) {
            tiles.add(tile);
            added.add(spec);
        }
    }

    private PanTile createTile(String spec) {
        // Each case creates a new tile bound to the shared controllers, and each case string must
        // match the spec that tile passes to PanTile. Unknown specs return null.
        switch (spec) {
            case "wifi": return new WifiTile(context, wifiController, bridge, settingsLauncher);
            case "data": return new MobileDataTile(context, mobileDataController, bridge, settingsLauncher);
            case "dark": return new DarkModeTile(context, settingsLauncher);
            case "silent": return new SilentTile(context);
            case "vibrate": return new VibrateTile(context);
            case "rotation": return new RotationTile(context, rotationController, settingsLauncher);
            case "reading": return new ReadingModeTile(context, settingsLauncher);
            case "bluetooth": return new BluetoothTile(context, bluetoothController, bridge, settingsLauncher);
            case "flashlight": return new FlashlightTile(context, flashlightController, settingsLauncher);
            case "location": return new LocationTile(context, locationController, bridge, settingsLauncher);
            case "hotspot": return new HotspotTile(context, hotspotController, bridge, settingsLauncher);
            case "nfc": return new NfcTile(context, settingsLauncher);
            case "camera": return new CameraTile(context, settingsLauncher);
            case "screenshot": return new ScreenshotTile(context);
            case "airplane": return new AirplaneModeTile(context, airplaneModeController, bridge, settingsLauncher);
            case "dnd": return new DndTile(context, dndController, bridge, settingsLauncher);
            case "battery": return new BatterySaverTile(context, batterySaverController, bridge, settingsLauncher);
            default: return null;
        }
    }

    private void notifyStateChanged() {
        // Copying the field to a local first means a setStateChangeListener(null) cannot null it
        // between the check and the run.
        Runnable listener = stateChangeListener;
        if (listener != null) listener.run();
    }
}
