/*
 * Robolectric tests for how PanOSPPreferences loads the "panosp_preferences" store when it is
 * constructed. Each test seeds that store before creating the object, because the constructor is
 * what writes defaults, migrates an older layout or reads back stored values. The tests then check
 * the raw stored keys or the getters. A first run with nothing stored should get the default
 * values and config version 1. A store without a version should keep its values and gain the
 * missing ones. A current store with bad values should read back clamped or filtered.
 */
package fr.evvoto.panosp.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PanOSPPreferencesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Opens the same named file the class under test uses, so a test can seed keys before
     * construction and inspect what the constructor wrote afterwards.
     */
    private SharedPreferences stored() {
        return context.getSharedPreferences("panosp_preferences", Context.MODE_PRIVATE);
    }

    @Test
    public void aFirstRunLoadsTheShippedDefaultConfiguration() {
        PanOSPPreferences preferences = new PanOSPPreferences(context);

        assertEquals(1, stored().getInt("panel_config_version", 0));
        assertEquals(PanOSPPreferences.DEFAULT_TILE_ORDER, stored().getString("tile_order", null));
        assertEquals(PanOSPPreferences.DEFAULT_TILE_COLUMNS, stored().getInt("tile_columns", 0));
        assertEquals(PanOSPPreferences.DEFAULT_THEME_BACKGROUND_COLOR, stored().getInt("theme_background_color", 0));
        assertEquals(PanOSPPreferences.DEFAULT_NOTIFICATION_BACKGROUND_OPACITY_PERCENT,
                preferences.getNotificationBackgroundOpacityPercent());
        assertEquals(1f, stored().getFloat("panel_background_image_uv_bottom_right_x", 0f), 0f);
        assertNull(preferences.getPanelBackgroundImageUri());
    }

    @Test
    public void anOlderConfigurationIsMigratedKeepingTheUsersChoices() {
        // No panel_config_version is written, so this looks like an older configuration; commit()
        // finishes the write before the constructor reads it.
        stored().edit().putString("tile_order", "dnd,wifi").putInt("tile_rows", 2).commit();

        PanOSPPreferences preferences = new PanOSPPreferences(context);

        List<String> expected = new ArrayList<>(Arrays.asList("dnd", "wifi"));
        // The user's order comes first, then every other available spec is appended in catalogue
        // order: "dnd,wifi" is followed by each remaining spec.
        for (String spec : PanOSPPreferences.AVAILABLE_TILE_SPECS) if (!expected.contains(spec)) expected.add(spec);
        assertEquals(expected, preferences.getTileSpecs());
        assertEquals(2, preferences.getTileRows());
        assertEquals(PanOSPPreferences.DEFAULT_TILE_COLUMNS, preferences.getTileColumns());
        assertEquals(1, stored().getInt("panel_config_version", 0));
    }

    @Test
    public void outOfRangeValuesReadBackClamped() {
        // Version 1 is stored, so no migration runs and these out-of-range values reach the
        // getters unchanged in storage.
        stored().edit().putInt("panel_config_version", 1).putInt("tile_columns", 10).putInt("tile_rows", 0)
                .putInt("panel_opacity_percent", 5).putInt("theme_background_direction", 9)
                .putInt("theme_accent_color", 0x00123456).putString("tile_order", "foo,wifi,wifi").commit();

        PanOSPPreferences preferences = new PanOSPPreferences(context);

        assertEquals(PanOSPPreferences.MAX_TILE_COLUMNS, preferences.getTileColumns());
        assertEquals(PanOSPPreferences.MIN_TILE_ROWS, preferences.getTileRows());
        assertEquals(PanOSPPreferences.MIN_PANEL_OPACITY_PERCENT, preferences.getPanelOpacityPercent());
        // A stored direction of 9 is expected to come back as 5.
        assertEquals(5, preferences.getThemeBackgroundDirection());
        // A colour with zero alpha reads back fully opaque: 0x00123456 becomes 0xFF123456.
        assertEquals(0xFF123456, preferences.getThemeAccentColor());
        // The unknown "foo" is dropped and the repeated "wifi" collapses to one entry; unlike
        // migration, no missing specs are appended.
        assertEquals(List.of("wifi"), preferences.getTileSpecs());
    }
}
