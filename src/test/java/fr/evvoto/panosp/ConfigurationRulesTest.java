package fr.evvoto.panosp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import fr.evvoto.panosp.ui.PanOSPTheme;
import fr.galmerex.ui.background.GibBackgroundDrawable;
import fr.galmerex.ui.navigation.SectionState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The rules the configuration's jobs rest on: how a background is painted, readable text, page selection. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConfigurationRulesTest {
    private static final int RED = 0xFFFF0000;
    private static final int BLUE = 0xFF0000FF;

    private static Bitmap paint(int type, int direction, float radius) {
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        GibBackgroundDrawable drawable = new GibBackgroundDrawable(type, RED, BLUE, direction, radius);
        drawable.setBounds(0, 0, 100, 100);
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static boolean reddish(int color) {
        return Color.red(color) > 200 && Color.blue(color) < 55;
    }

    private static boolean bluish(int color) {
        return Color.blue(color) > 200 && Color.red(color) < 55;
    }

    @Test
    public void backgroundsPaintTheirTypeAndDirection() {
        Bitmap solid = paint(0, 2, 0f);
        assertTrue(reddish(solid.getPixel(1, 1)) && reddish(solid.getPixel(98, 98)));

        Bitmap topBottom = paint(1, 0, 0f);
        assertTrue(reddish(topBottom.getPixel(50, 0)) && bluish(topBottom.getPixel(50, 99)));
        Bitmap leftRight = paint(1, 1, 0f);
        assertTrue(reddish(leftRight.getPixel(0, 50)) && bluish(leftRight.getPixel(99, 50)));
        Bitmap bottomTop = paint(1, 2, 0f);
        assertTrue(bluish(bottomTop.getPixel(50, 0)) && reddish(bottomTop.getPixel(50, 99)));
        Bitmap rightLeft = paint(1, 3, 0f);
        assertTrue(bluish(rightLeft.getPixel(0, 50)) && reddish(rightLeft.getPixel(99, 50)));

        Bitmap centerOut = paint(2, 4, 0f);
        assertTrue(reddish(centerOut.getPixel(50, 50)) && bluish(centerOut.getPixel(0, 0)));
        Bitmap outCenter = paint(2, 5, 0f);
        assertTrue(bluish(outCenter.getPixel(50, 50)) && reddish(outCenter.getPixel(0, 0)));

        assertEquals(0, Color.alpha(paint(0, 0, 30f).getPixel(0, 0)));
    }

    @Test
    public void textColoursAreMadeReadableOnlyWhenTheyAreNot() {
        assertEquals(21d, PanOSPTheme.contrastRatio(Color.WHITE, Color.BLACK), 0.01d);
        int background = 0xFF0F2767;
        assertEquals(Color.WHITE, PanOSPTheme.readableColor(Color.WHITE, background, 4.5d));
        int unreadable = 0xFF102870;
        int adjusted = PanOSPTheme.readableColor(unreadable, background, 4.5d);
        assertTrue(PanOSPTheme.contrastRatio(adjusted, background) >= 4.5d);
        assertTrue(PanOSPTheme.contrastRatio(PanOSPTheme.readableColor(0xFFEEEEEE, Color.WHITE, 3d), Color.WHITE) >= 3d);
    }

    @Test
    public void sectionSelectionStaysWithinTheSections() {
        SectionState state = new SectionState();
        assertEquals(-1, state.adjacent(1));
        state.addSection();
        state.addSection();
        state.addSection();
        assertEquals(0, state.getSelected());
        assertFalse(state.select(3));
        assertFalse(state.select(0));
        assertTrue(state.select(2));
        assertEquals(2, state.adjacent(1));
        assertEquals(1, state.adjacent(-5));

        assertTrue(SectionState.isHorizontalSwipe(24f, 20f, 10f));
        assertFalse(SectionState.isHorizontalSwipe(23f, 20f, 10f));
        assertFalse(SectionState.isHorizontalSwipe(-9f, 0f, 10f));
    }
}
