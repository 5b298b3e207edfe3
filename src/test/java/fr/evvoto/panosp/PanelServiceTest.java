/*
 * Tests the accessibility service's panel from end to end. Connecting adds a trigger band overlay,
 * starts MainActivity with a boot refresh and registers the control gateway. A drag grows the same
 * window into the open shade. The tests then drive accessibility events, key events, tile clicks,
 * the edit button and the brightness controls, and check window params, started intents, global
 * actions and system settings. openPanel connects and drags, shade returns null when the panel is
 * closed, and tile finds a tile view by its spec. unbind guards against null because some tests
 * create no service or release it themselves.
 */
package fr.evvoto.panosp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import fr.evvoto.panosp.accessibility.PanOSPAccessibilityServiceCore;
import fr.evvoto.panosp.config.PanOSPPreferences;
import fr.evvoto.panosp.notifications.PanOSPNotificationListener;
import fr.evvoto.panosp.system.AccessibilityControlGateway;
import fr.evvoto.panosp.ui.PanOSPTheme;
import fr.evvoto.panosp.ui.ShadeView;
import fr.evvoto.panosp.ui.TileView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h840dp")
public class PanelServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private PanOSPAccessibilityService service;
    private PanOSPNotificationListener listener;

    @After
    public void unbind() {
        if (service != null) service.onDestroy();
        if (listener != null) listener.onDestroy();
    }

    private View openPanel() throws Exception {
        service = PanOSPHost.connectAccessibilityService();
        // Drops the boot-refresh start, so nextStarted returns only what the test causes.
        shadowOf(app).clearNextStartedActivities();
        View band = PanOSPHost.band(service);
        PanOSPHost.drag(band, 100, 5, 800);
        return band;
    }

    /**
     * A closed panel has no ShadeView in the band, so null means closed.
     */
    private static ShadeView shade(View band) {
        List<ShadeView> shades = PanOSPHost.find(band, ShadeView.class);
        return shades.isEmpty() ? null : shades.get(0);
    }

    /**
     * Fails the test when no tile with that spec is on the panel.
     */
    private TileView tile(View band, String spec) {
        for (TileView view : PanOSPHost.find(band, TileView.class)) {
            if (view.getTile().getSpec().equals(spec)) return view;
        }
        throw new AssertionError("no tile " + spec);
    }

    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Events from the system UI package are the ones the shade controller reacts to.
     */
    private static AccessibilityEvent systemUiEvent(int type) {
        AccessibilityEvent event = AccessibilityEvent.obtain(type);
        event.setPackageName("com.android.systemui");
        return event;
    }

    /**
     * Setting the WRITE_SETTINGS app op to errored makes the app lack that permission as the code
     * under test sees it.
     */
    private void denyWriteSettings() {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
    }

    private int bandHeight(View band) {
        return ((WindowManager.LayoutParams) band.getLayoutParams()).height;
    }

    @Test
    public void connectAddsTheTriggerBandAndRegistersTheGateway() throws Exception {
        int before = PanOSPHost.windows(app).size();
        service = PanOSPHost.connectAccessibilityService();

        WindowManager.LayoutParams band = (WindowManager.LayoutParams) PanOSPHost.band(service).getLayoutParams();
        assertEquals(WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY, band.type);
        float density = service.getResources().getDisplayMetrics().density;
        int statusBar = service.getResources().getDimensionPixelSize(
                service.getResources().getIdentifier("status_bar_height", "dimen", "android"));
        // The band is the status bar height plus 16 dp. At the default density of 1 that is the
        // status bar height plus 16 px.
        assertEquals(statusBar + Math.round(16 * density), band.height);
        assertTrue(AccessibilityControlGateway.isAvailable());
        Intent started = nextStarted();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // Connecting starts MainActivity once, carrying the boot-refresh extra.
        assertTrue(started.getBooleanExtra("fr.evvoto.panosp.INTERNAL_BOOT_REFRESH", false));

        service.onDestroy();
        service = null;
        // Destroying the service removes its band, so the window count returns to the earlier
        // value, and the gateway is unregistered.
        assertEquals(before, PanOSPHost.windows(app).size());
        assertFalse(AccessibilityControlGateway.isAvailable());
    }

    @Test
    public void dragOpensThePanelAndATapOnAnEmptyAreaClosesIt() throws Exception {
        service = PanOSPHost.connectAccessibilityService();
        View band = PanOSPHost.band(service);
        int trigger = bandHeight(band);

        PanOSPHost.drag(band, 100, 5, 800);
        ShadeView shade = shade(band);
        assertNotNull(shade);
        // The shade begins just below the status bar.
        assertEquals(shade.getTop(), service.getResources().getDimensionPixelSize(
                service.getResources().getIdentifier("status_bar_height", "dimen", "android")));
        assertTrue(bandHeight(band) > trigger);

        // The tap lands 10 px above the bottom of the enlarged window, outside the shade's
        // content, and closes the panel.
        PanOSPHost.tap(band, 100, bandHeight(band) - 10);
        assertNull(shade(band));
        // Closing shrinks the window back to exactly the trigger height.
        assertEquals(trigger, bandHeight(band));
    }

    @Test
    public void systemShadeEventsWhileOpenDismissItOncePer200MsAndNavigationClicksClose() throws Exception {
        View band = openPanel();
        // Waiting 300 ms lets any dismiss window opened while the panel opened run out, and the
        // list is cleared so only the events below are counted.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        List<Integer> actions = shadowOf(service).getGlobalActionsPerformed();
        actions.clear();

        service.onAccessibilityEvent(systemUiEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED));
        service.onAccessibilityEvent(systemUiEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED));
        // Two system UI events at the same instant give a single dismiss, because of the 200 ms
        // limit.
        assertEquals(Arrays.asList(AccessibilityService.GLOBAL_ACTION_DISMISS_NOTIFICATION_SHADE), actions);

        AccessibilityEvent back = systemUiEvent(AccessibilityEvent.TYPE_VIEW_CLICKED);
        back.setContentDescription("Back");
        // A Back click reported by system UI closes the panel.
        service.onAccessibilityEvent(back);
        PanOSPHost.settle(band);
        assertNull(shade(band));
    }

    @Test
    public void aVolumeKeyHidesTheOpenPanelUntilTheSystemVolumeUiIsGone() throws Exception {
        View band = openPanel();
        // onKeyEvent is not public on the core class, so it is called through reflection.
        Method onKeyEvent = PanOSPAccessibilityServiceCore.class.getDeclaredMethod("onKeyEvent", KeyEvent.class);
        onKeyEvent.setAccessible(true);

        onKeyEvent.invoke(service, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(0f, band.getAlpha(), 0f);
        assertTrue((((WindowManager.LayoutParams) band.getLayoutParams()).flags
                & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);

        // After 2.3 s the panel is visible and touchable again, and it was hidden rather than
        // closed: the shade is still there.
        ShadowLooper.idleMainLooper(2300, TimeUnit.MILLISECONDS);
        assertEquals(1f, band.getAlpha(), 0f);
        assertEquals(0, ((WindowManager.LayoutParams) band.getLayoutParams()).flags
                & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        assertNotNull(shade(band));
    }

    @Test
    public void editButtonOpensTheConfigurationWithTheLiveTileStates() throws Exception {
        View band = openPanel();
        // The edit button has no text, so it is found by its content description.
        ImageButton edit = (ImageButton) PanOSPHost.find(band, ImageButton.class).stream()
                .filter(button -> "Edit the panel".contentEquals(button.getContentDescription()))
                .findFirst().get();

        edit.performClick();

        Intent intent = nextStarted();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("fr.evvoto.panosp.OPEN_PANEL_CONFIGURATION", false));
        List<String> specs = intent.getStringArrayListExtra("fr.evvoto.panosp.TILE_PREVIEW_SPECS");
        // The specs are the stored tile order.
        assertEquals(new PanOSPPreferences(app).getTileSpecs(), specs);
        int wifi = specs.indexOf("wifi");
        // The status list runs parallel to the specs: the status at wifi's index is the name of
        // the live wifi tile's status.
        assertEquals(tile(band, "wifi").getTile().getStatus().name(),
                intent.getStringArrayListExtra("fr.evvoto.panosp.TILE_PREVIEW_STATUSES").get(wifi));
        PanOSPHost.settle(band);
        // Opening the configuration also closes the panel.
        assertNull(shade(band));
    }

    @Test
    public void tilesWithADirectControllerChangeTheSystemState() throws Exception {
        // These grants make each tile's direct path possible: the camera permission, a camera "0"
        // with a flash, and notification policy access for DND.
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA);
        CameraCharacteristics flash = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(flash).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(app.getSystemService(CameraManager.class)).addCamera("0", flash);
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationPolicyAccessGranted(true);
        View band = openPanel();
        AudioManager audio = app.getSystemService(AudioManager.class);

        tile(band, "rotation").performClick();
        // Rotation writes 1 to ACCELEROMETER_ROTATION; the setting reads 0 when unset.
        assertEquals(1, Settings.System.getInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0));

        tile(band, "flashlight").performClick();
        // The flashlight turns on the torch of camera "0".
        assertTrue(shadowOf(app.getSystemService(CameraManager.class)).getTorchMode("0"));

        tile(band, "silent").performClick();
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        tile(band, "vibrate").performClick();
        // Silent then vibrate each set the ringer mode directly.
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());

        tile(band, "dnd").performClick();
        assertTrue(app.getSystemService(NotificationManager.class).getCurrentInterruptionFilter()
                != NotificationManager.INTERRUPTION_FILTER_ALL);
        // None of these tiles fell back to a settings screen.
        assertNull(nextStarted());
    }

    @Test
    public void tilesWithoutPermissionOrControlOpenTheirSettingsScreen() throws Exception {
        denyWriteSettings();
        View band = openPanel();

        // Without write access, rotation shows UNAVAILABLE before any click.
        assertEquals("UNAVAILABLE", tile(band, "rotation").getTile().getStatus().name());
        tile(band, "rotation").performClick();
        // Clicking the unavailable tile opens the write-settings screen and closes the panel.
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, nextStarted().getAction());
        PanOSPHost.settle(band);
        assertNull(shade(band));

        // The panel is opened again before each further tile, because the previous step closed it.
        PanOSPHost.drag(band, 100, 5, 800);
        tile(band, "airplane").performClick();
        // Airplane mode opens its settings screen instead of changing the state.
        assertEquals(Settings.ACTION_AIRPLANE_MODE_SETTINGS, nextStarted().getAction());

        PanOSPHost.drag(band, 100, 5, 800);
        // A long press on wifi is consumed and opens the wifi settings panel.
        assertTrue(tile(band, "wifi").performLongClick());
        assertEquals(Settings.Panel.ACTION_WIFI, nextStarted().getAction());
    }

    @Test
    public void wifiGoesThroughTheGatewayToAutomationAndFallsBackToSettings() throws Exception {
        View band = openPanel();
        List<Integer> actions = shadowOf(service).getGlobalActionsPerformed();
        actions.clear();
        // Wifi starts enabled in this environment, so the click asks to turn it off.
        assertTrue(app.getSystemService(android.net.wifi.WifiManager.class).isWifiEnabled());

        tile(band, "wifi").performClick();
        assertEquals(Settings.Panel.ACTION_WIFI, nextStarted().getAction());
        // The wifi click opens the wifi settings panel, and the shade stays open at first.
        assertNotNull(shade(band));

        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertNull(shade(band));
        // After 5 s the shade has closed but no global action was sent. Nothing in the active
        // window could be toggled, so the settings panel is left open for the user instead of
        // being closed with Back.
        assertEquals(Arrays.asList(), actions);
    }

    @Test
    public void bluetoothAutomationWithoutTheConnectPermissionTrustsTheSwitchOnceItMatches() throws Exception {
        service = PanOSPHost.connectAccessibilityService();
        shadowOf(app).clearNextStartedActivities();
        // Without BLUETOOTH_CONNECT the adapter state cannot be read, so only the on-screen switch
        // can confirm the change.
        shadowOf(app).denyPermissions(android.Manifest.permission.BLUETOOTH_CONNECT);
        AccessibilityNodeInfo toggle = AccessibilityNodeInfo.obtain();
        toggle.setCheckable(true);
        toggle.setChecked(true);
        toggle.setVisibleToUser(true);
        toggle.setText("Bluetooth");
        // The fake active window is a single visible, checkable, checked node labelled Bluetooth,
        // so it already matches the request to enable.
        shadowOf(service).setRootInActiveWindow(toggle);
        List<Integer> actions = shadowOf(service).getGlobalActionsPerformed();
        actions.clear();

        // The gateway accepts the request and opens the Bluetooth settings screen.
        assertTrue(AccessibilityControlGateway.requestBluetoothEnabled(true));
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, nextStarted().getAction());

        // The settings screen is closed with Back as on success, not left open as a fallback.
        ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS);
        // Exactly one global action is sent, and it is Back.
        assertEquals(Arrays.asList(AccessibilityService.GLOBAL_ACTION_BACK), actions);
    }

    @Test
    public void tilesPageByRowsTimesColumns() throws Exception {
        PanOSPPreferences preferences = new PanOSPPreferences(app);
        preferences.setTileColumns(3);
        preferences.setTileRows(2);
        // The rows and columns are stored before the panel opens, so the grid is built with pages
        // of 6 tiles.
        View band = openPanel();

        // Rounds up: 7 specs give (7 + 5) / 6 = 2 pages, 12 give 2, and 13 give 3.
        int pages = (preferences.getTileSpecs().size() + 5) / 6;
        assertEquals("1 / " + pages, PanOSPHost.findText(band, "1 / ").getText().toString());
        // Every spec has a tile view, including those on later pages.
        assertEquals(preferences.getTileSpecs().size(), PanOSPHost.find(band, TileView.class).size());
    }

    @Test
    public void brightnessSliderWritesTheSystemBrightnessAndAutoFlipsTheMode() throws Exception {
        View band = openPanel();
        SeekBar slider = PanOSPHost.find(band, SeekBar.class).get(0);

        // The listener is called directly, as a user drag would call it. Progress 99 is stored as
        // brightness 100, one above the progress.
        shadowOf(slider).getOnSeekBarChangeListener().onProgressChanged(slider, 99, true);
        assertEquals(100, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));

        // An unset mode reads as 0.
        int mode = Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, 0);
        // The first Button in the panel is the brightness auto toggle.
        Button auto = PanOSPHost.find(band, Button.class).get(0);
        for (int flip = 1; flip <= 2; flip++) {
            auto.performClick();
            // Flip 1 expects |mode − 1|, the other mode; flip 2 expects |mode − 0|, the starting
            // mode. From 0 the setting goes 1 then 0, and from 1 it goes 0 then 1.
            assertEquals(Math.abs(mode - flip % 2), Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE));
            // The label stays readable on the button's own background in both modes.
            int background = ((GradientDrawable) auto.getBackground()).getColor().getDefaultColor();
            assertTrue(PanOSPTheme.contrastRatio(auto.getCurrentTextColor(), background) >= 4.5d);
        }
    }

    @Test
    public void brightnessWithoutWriteSettingsOpensTheWriteSettingsScreen() throws Exception {
        denyWriteSettings();
        View band = openPanel();
        Button auto = PanOSPHost.find(band, Button.class).get(0);
        // Without write access the auto button is relabelled "Permission".
        assertEquals("Permission", auto.getText().toString());

        auto.performClick();

        // Clicking it opens the write-settings screen instead of changing the mode.
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, nextStarted().getAction());
    }
}
