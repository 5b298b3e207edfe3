/*
 * Tests MainActivity under Robolectric: the setup rows that show whether the camera permission and
 * the accessibility service are enabled, the configuration screen that previews tile states handed
 * in by intent extras, a boot-refresh intent arriving while that screen is open, and resetting the
 * stored panel settings. configurationIntent builds the same extras the panel's edit button sends,
 * and previewStatuses launches the activity with such an intent and reads back what the preview
 * shows. Views are found by text prefix or by type through PanOSPHost, starting from the
 * activity's decor view.
 */
package fr.evvoto.panosp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.provider.Settings;
import android.widget.SeekBar;
import android.widget.TextView;

import fr.evvoto.panosp.config.PanOSPPreferences;
import fr.evvoto.panosp.tiles.TileStatus;
import fr.evvoto.panosp.ui.PanelConfigurationView;
import fr.evvoto.panosp.ui.PanelPreviewView;
import fr.evvoto.panosp.ui.TileView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Specs and statuses are parallel lists, matched by index: wifi is ACTIVE and dnd is INACTIVE.
     * Each call returns a new intent, so a test can overwrite the statuses extra without affecting
     * other tests.
     */
    static Intent configurationIntent() {
        return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("fr.evvoto.panosp.OPEN_PANEL_CONFIGURATION", true)
                .putStringArrayListExtra("fr.evvoto.panosp.TILE_PREVIEW_SPECS", new ArrayList<>(Arrays.asList("wifi", "dnd")))
                .putStringArrayListExtra("fr.evvoto.panosp.TILE_PREVIEW_STATUSES", new ArrayList<>(Arrays.asList("ACTIVE", "INACTIVE")));
    }

    @Test
    public void setupRowTurnsEnabledOnceThePermissionIsGranted() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // findText matches on a prefix, so the row is found whatever state follows the colon.
        TextView camera = PanOSPHost.findText(activity.getWindow().getDecorView(), "Camera permission");
        assertEquals("Camera permission: required", camera.getText().toString());

        // A click while the permission is missing asks for CAMERA; the shadow records the request
        // instead of showing a dialog.
        camera.performClick();
        assertEquals(Manifest.permission.CAMERA,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // Granting through the shadow does not notify the activity. The pause and resume that
        // follow are what let the row show the new state, so the row is refreshed on resume.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        controller.pause().resume();
        assertEquals("Camera permission: enabled",
                PanOSPHost.findText(activity.getWindow().getDecorView(), "Camera permission").getText().toString());

        // Writing the service component into the secure setting is what marks the service enabled.
        // The row is then expected to change after a boot-refresh intent, so that path reads the
        // setting again.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "fr.evvoto.panosp/.PanOSPAccessibilityService");
        // Android pauses an activity before it hands it a new intent, and resumes it after.
        controller.pause().newIntent(new Intent(activity, MainActivity.class)
                .putExtra("fr.evvoto.panosp.INTERNAL_BOOT_REFRESH", true)).resume();
        assertEquals("Accessibility service: enabled",
                PanOSPHost.findText(activity.getWindow().getDecorView(), "Accessibility service").getText().toString());
    }

    /**
     * Returns the statuses of the tile views inside the first PanelPreviewView, in drawing order.
     */
    private static List<TileStatus> previewStatuses(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        PanelPreviewView preview = PanOSPHost.find(activity.getWindow().getDecorView(), PanelPreviewView.class).get(0);
        return PanOSPHost.find(preview, TileView.class).stream().map(view -> view.getTile().getStatus())
                .collect(Collectors.toList());
    }

    @Test
    public void configurationPreviewsShowTheTileStatesHandedByThePanel() {
        // The default order starts wifi, data, location, bluetooth: the extras mark wifi active only.
        List<TileStatus> live = previewStatuses(configurationIntent());
        // Only wifi is both in the default order and in the extras. Data, location and bluetooth
        // have no status in the extras, so they show INACTIVE; dnd lies further down the list.
        assertEquals(List.of(TileStatus.ACTIVE, TileStatus.INACTIVE, TileStatus.INACTIVE, TileStatus.INACTIVE),
                live.subList(0, 4));

        // One status for two specs, so the lists cannot be paired by index.
        Intent unequal = configurationIntent().putStringArrayListExtra("fr.evvoto.panosp.TILE_PREVIEW_STATUSES",
                new ArrayList<>(List.of("ACTIVE")));
        // BROKEN is not a TileStatus name.
        Intent unknown = configurationIntent().putStringArrayListExtra("fr.evvoto.panosp.TILE_PREVIEW_STATUSES",
                new ArrayList<>(List.of("ACTIVE", "BROKEN")));
        for (Intent bad : List.of(unequal, unknown)) {
            // In both cases bluetooth now shows ACTIVE where the valid extras gave INACTIVE. So
            // malformed extras are dropped as a whole, and the preview falls back to another
            // source of state, instead of applying the part that parses.
            assertEquals(List.of(TileStatus.ACTIVE, TileStatus.INACTIVE, TileStatus.INACTIVE, TileStatus.ACTIVE),
                    previewStatuses(bad).subList(0, 4));
        }
    }

    @Test
    public void aBootRefreshKeepsTheScreenTheUserIsOn() {
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, configurationIntent()).setup();

        // This is the same intent the service sends to MainActivity when it connects.
        controller.pause().newIntent(new Intent(controller.get(), MainActivity.class)
                .putExtra("fr.evvoto.panosp.INTERNAL_BOOT_REFRESH", true)).resume();

        // Exactly one configuration view remains: the refresh neither leaves the screen nor stacks
        // a second copy.
        assertEquals(1, PanOSPHost.find(controller.get().getWindow().getDecorView(), PanelConfigurationView.class).size());
    }

    @Test
    public void resetRestoresTheShippedDefaults() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, configurationIntent()).setup().get();
        // This object reads and writes the same stored values the activity uses, as the checks
        // after the reset show.
        PanOSPPreferences preferences = new PanOSPPreferences(activity);
        preferences.setTileColumns(3);
        preferences.setTileSpecs(Arrays.asList("dnd", "wifi"));
        preferences.setThemeAccentColor(0xFF00FF00);

        activity.resetPanelConfiguration();

        assertEquals(PanOSPPreferences.DEFAULT_TILE_COLUMNS, preferences.getTileColumns());
        // The default order is stored as one comma-separated string, so the list is compared
        // against its split.
        assertEquals(Arrays.asList(PanOSPPreferences.DEFAULT_TILE_ORDER.split(",")), preferences.getTileSpecs());
        assertEquals(PanOSPPreferences.DEFAULT_THEME_ACCENT_COLOR, preferences.getThemeAccentColor());
        // The first SeekBar on this screen is the column count. Its progress has to follow the
        // reset, so the reset also refreshes the visible controls and not only the storage.
        SeekBar columns = PanOSPHost.find(activity.getWindow().getDecorView(), SeekBar.class).get(0);
        assertEquals(PanOSPPreferences.DEFAULT_TILE_COLUMNS, columns.getProgress());
    }
}
