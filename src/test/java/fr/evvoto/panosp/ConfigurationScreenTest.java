package fr.evvoto.panosp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ClipDescription;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import fr.evvoto.panosp.config.PanOSPPreferences;
import fr.evvoto.panosp.ui.PanelBackgroundDrawable;
import fr.evvoto.panosp.ui.PanelConfigurationView;
import fr.evvoto.panosp.ui.PanelPreviewView;
import fr.evvoto.panosp.ui.TileView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h840dp")
public class ConfigurationScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private View screen;
    private PanOSPPreferences preferences;

    @Before
    public void openFromThePanelsEditButton() {
        activity = Robolectric.buildActivity(MainActivity.class, MainActivityTest.configurationIntent()).setup().get();
        screen = activity.getWindow().getDecorView();
        preferences = new PanOSPPreferences(app);
    }

    private SeekBar slider(String label) {
        TextView title = PanOSPHost.find(screen, TextView.class).stream()
                .filter(view -> view.getText().toString().startsWith(label + ":")).findFirst().get();
        return PanOSPHost.find((View) title.getParent(), SeekBar.class).get(0);
    }

    private static View dialogView() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private static int pixel(Drawable drawable, int x, int y) {
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, 100, 100);
        drawable.draw(new Canvas(bitmap));
        return bitmap.getPixel(x, y);
    }

    static void assertNear(int expected, int actual) {
        assertTrue(Integer.toHexString(actual) + " is not near " + Integer.toHexString(expected),
                Math.abs(Color.red(expected) - Color.red(actual)) < 24
                        && Math.abs(Color.green(expected) - Color.green(actual)) < 24
                        && Math.abs(Color.blue(expected) - Color.blue(actual)) < 24);
    }

    private Drawable previewBackground() {
        PanelPreviewView preview = PanOSPHost.find(screen, PanelPreviewView.class).get(1);
        for (View view : PanOSPHost.find(preview, View.class)) {
            if (view.getBackground() instanceof PanelBackgroundDrawable) return view.getBackground();
        }
        throw new AssertionError("no panel background in the preview");
    }

    @Test
    public void layoutSlidersAreStoredAndShownInThePreviewAndThePanel() throws Exception {
        PanOSPHost.slide(slider("Columns"), 3);
        PanOSPHost.slide(slider("Rows"), 1);
        PanOSPHost.slide(slider("Tile corner radius"), 30);
        PanOSPHost.slide(slider("Tile size"), 40);
        PanOSPHost.slide(slider("Panel opacity"), 60);
        PanOSPHost.slide(slider("Notification text size"), 16);
        ShadowLooper.idleMainLooper();

        assertEquals(3, preferences.getTileColumns());
        assertEquals(1, preferences.getTileRows());
        assertEquals(40, preferences.getTileSizeDp());
        assertEquals(20, preferences.getTileCornerRadiusDp());
        assertEquals(20, slider("Tile corner radius").getProgress());
        assertEquals(60, preferences.getPanelOpacityPercent());
        assertEquals(16, preferences.getNotificationTextSizeSp());
        PanelPreviewView layoutPreview = PanOSPHost.find(screen, PanelPreviewView.class).get(0);
        assertEquals(3, PanOSPHost.find(layoutPreview, TileView.class).size());

        PanOSPAccessibilityService service = PanOSPHost.connectAccessibilityService();
        View band = PanOSPHost.band(service);
        PanOSPHost.drag(band, 100, 5, 800);
        int pages = (preferences.getTileSpecs().size() + 2) / 3;
        assertEquals("1 / " + pages, PanOSPHost.findText(band, "1 / ").getText().toString());
        service.onDestroy();

        // Opened again, the sliders at their lowest step still show their values.
        View reopened = Robolectric.buildActivity(MainActivity.class, MainActivityTest.configurationIntent())
                .setup().get().getWindow().getDecorView();
        PanOSPHost.labelled(reopened, TextView.class, "Columns: 3");
        PanOSPHost.labelled(reopened, TextView.class, "Rows: 1");
    }

    @Test
    public void themeChoicesAreStoredAndReachThePreviewsAndTheActivity() throws Exception {
        PanOSPHost.clickableHolder(PanOSPHost.labelled(screen, TextView.class, "Background type")).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);

        PanOSPHost.clickableHolder(PanOSPHost.labelled(screen, TextView.class, "Colour 1")).performClick();
        PanOSPHost.slide(PanOSPHost.find(dialogView(), SeekBar.class).get(0), 120);
        PanOSPHost.labelled(dialogView(), Button.class, "OK").performClick();
        int color1 = preferences.getThemeBackgroundColor();

        PanOSPHost.clickableHolder(PanOSPHost.labelled(screen, TextView.class, "Colour 2")).performClick();
        PanOSPHost.slide(PanOSPHost.find(dialogView(), SeekBar.class).get(0), 0);
        PanOSPHost.labelled(dialogView(), Button.class, "OK").performClick();
        int color2 = preferences.getThemeBackgroundColor2();

        PanOSPHost.clickableHolder(PanOSPHost.labelled(screen, TextView.class, "Direction")).performClick();
        PanOSPHost.labelled(dialogView(), View.class, "Bottom to top").performClick();
        PanOSPHost.labelled(dialogView(), Button.class, "OK").performClick();

        PanOSPHost.clickableHolder(PanOSPHost.labelled(screen, TextView.class, "Accent colour")).performClick();
        PanOSPHost.slide(PanOSPHost.find(dialogView(), SeekBar.class).get(0), 200);
        PanOSPHost.labelled(dialogView(), Button.class, "OK").performClick();

        assertEquals(1, preferences.getThemeBackgroundType());
        assertEquals(2, preferences.getThemeBackgroundDirection());
        float[] hsv = new float[3];
        Color.colorToHSV(color1, hsv);
        assertEquals(120f, hsv[0], 1f);
        Color.colorToHSV(color2, hsv);
        assertEquals(0f, hsv[0], 1f);
        Color.colorToHSV(preferences.getThemeAccentColor(), hsv);
        assertEquals(200f, hsv[0], 1f);
        assertNotEquals(PanOSPPreferences.DEFAULT_THEME_ACCENT_COLOR, preferences.getThemeAccentColor());

        assertNear(color2, pixel(previewBackground(), 50, 2));
        assertNear(color1, pixel(previewBackground(), 50, 97));
        View root = ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertNear(color2, pixel(root.getBackground(), 50, 2));
        assertNear(color1, pixel(root.getBackground(), 50, 97));
        assertEquals(color1, activity.getWindow().getStatusBarColor());
    }

    private View tileRow(String name) {
        return (View) PanOSPHost.labelled(screen, TextView.class, name).getParent();
    }

    /** The spec of the layout preview's tile at the given place. */
    private String previewTile(int index) {
        ShadowLooper.idleMainLooper();
        PanelPreviewView preview = PanOSPHost.find(screen, PanelPreviewView.class).get(0);
        return PanOSPHost.find(preview, TileView.class).get(index).getTile().getSpec();
    }

    private static DragEvent drag(int action, String spec) {
        return DragEvent.obtain(action, 0, 0, 0, 0, 0, spec, new ClipDescription("tile", new String[0]), null, null, null, false);
    }

    @Test
    public void tilesReorderByDragAreRemovedButNeverTheLastAndAddedFromThePicker() {
        List<String> order = preferences.getTileSpecs();
        String first = order.get(0), third = order.get(2);
        View target = tileRow(activity.getString(titleOf(third)));
        assertTrue(PanOSPHost.labelled(tileRow(activity.getString(titleOf(first))), Button.class,
                "Move " + activity.getString(titleOf(first))).performLongClick());
        assertTrue(target.dispatchDragEvent(drag(DragEvent.ACTION_DRAG_STARTED, first)));
        target.dispatchDragEvent(drag(DragEvent.ACTION_DROP, first));
        ShadowLooper.idleMainLooper();
        List<String> expected = new ArrayList<>(order);
        expected.add(1, expected.remove(0));
        assertEquals(expected, preferences.getTileSpecs());
        assertEquals(expected.get(0), previewTile(0));

        preferences.setTileSpecs(Arrays.asList("wifi", "dnd"));
        PanOSPHost.find(screen, PanelConfigurationView.class).get(0).refreshFromPreferences();
        PanOSPHost.labelled(screen, Button.class, "Remove Do not disturb").performClick();
        assertEquals(List.of("wifi"), preferences.getTileSpecs());
        assertEquals("wifi", previewTile(1));
        PanOSPHost.labelled(screen, Button.class, "Remove Wi-Fi").performClick();
        assertEquals(List.of("wifi"), preferences.getTileSpecs());
        assertEquals("At least one tile must stay", ShadowToast.getTextOfLatestToast());

        PanOSPHost.labelled(screen, Button.class, "Add a tile").performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        PanOSPHost.labelled(picker.getWindow().getDecorView(), ImageButton.class, "Add Do not disturb").performClick();
        assertEquals(List.of("wifi", "dnd"), preferences.getTileSpecs());
        assertEquals("dnd", previewTile(1));
        preferences.setTileSpecs(preferences.getAvailableTileSpecs());
        PanOSPHost.labelled(picker.getWindow().getDecorView(), ImageButton.class, "Add Camera").performClick();
        assertNotNull(PanOSPHost.findText(picker.getWindow().getDecorView(), "All tiles are already in the panel"));
    }

    private static int titleOf(String spec) {
        switch (spec) {
            case "wifi": return R.string.tile_wifi;
            case "data": return R.string.tile_mobile_data;
            case "location": return R.string.tile_location;
            default: throw new AssertionError(spec);
        }
    }
}
