/*
 * Holds the panel's palette and sizes. Fixed dimensions and neutral greys are constants, while
 * user-chosen colours are read from a new PanOSPPreferences instance on each call. Text and icon
 * colours go through readableColor. It keeps the preferred colour when its contrast against the
 * surface meets a threshold (4.5 for primary text, 3.0 for secondary text and icons), and
 * otherwise falls back to black or white. Contrast uses the sRGB relative-luminance ratio from
 * WCAG.
 */
package fr.evvoto.panosp.ui;

import android.content.Context;
import android.graphics.Color;

import fr.evvoto.panosp.config.PanOSPPreferences;

public final class PanOSPTheme {
    /** Panel inset in dp. */
    public static final int PANEL_PADDING_DP = 12;

    public static final int TILE_HORIZONTAL_GAP_DP = 4;
    public static final int TILE_VERTICAL_GAP_DP = 6;
    public static final int BRIGHTNESS_HEIGHT_DP = 44;
    /**
     * Must stay at or below BRIGHTNESS_HEIGHT_DP, because BrightnessControlView splits the
     * difference into top and bottom insets around the track.
     */
    public static final int BRIGHTNESS_TRACK_HEIGHT_DP = 33;
    public static final int DEFAULT_TILE_COLUMNS = 5;

    public static final int TILE_INACTIVE_BACKGROUND = Color.rgb(36, 36, 36);
    public static final int TILE_UNAVAILABLE_BACKGROUND = Color.rgb(28, 28, 28);

    public static final int BRIGHTNESS_TRACK_BACKGROUND = Color.rgb(38, 38, 38);
    public static final int BRIGHTNESS_TRACK_PROGRESS = Color.rgb(170, 170, 170);
    public static final int AUTO_BUTTON_BACKGROUND = Color.rgb(38, 38, 38);
    public static final int AUTO_BUTTON_ACTIVE_BACKGROUND = Color.rgb(58, 58, 58);

    public static final int TEXT_SECONDARY = Color.rgb(185, 185, 185);

    private PanOSPTheme() {}

    public static int panelBackground(Context context) {
        return prefs(context).getThemeBackgroundColor();
    }

    public static int accent(Context context) {
        return prefs(context).getThemeAccentColor();
    }

    /**
     * Primary text is checked against the user's panel background at ratio 4.5.
     */
    public static int primaryText(Context context) {
        PanOSPPreferences prefs = prefs(context);
        return readableColor(prefs.getThemePrimaryTextColor(),
                prefs.getThemeBackgroundColor(),
                4.5d);
    }

    public static int secondaryText(Context context) {
        PanOSPPreferences prefs = prefs(context);
        return readableColor(prefs.getThemeSecondaryTextColor(),
                prefs.getThemeBackgroundColor(),
                3.0d);
    }

    public static int tileActiveBackground(Context context) {
        return accent(context);
    }

    public static int tileInactiveBackground(Context context) {
        return TILE_INACTIVE_BACKGROUND;
    }

    public static int tileUnavailableBackground(Context context) {
        return TILE_UNAVAILABLE_BACKGROUND;
    }

    /**
     * Active tiles use the accent as their background, so the foreground is checked against the
     * accent rather than the panel colour.
     */
    public static int tileActiveForeground(Context context) {
        return readableColor(prefs(context).getThemePrimaryTextColor(),
                tileActiveBackground(context),
                4.5d);
    }

    public static int tileInactiveForeground(Context context) {
        return readableColor(prefs(context).getThemeSecondaryTextColor(),
                tileInactiveBackground(context),
                3.0d);
    }

    /**
     * First finds a readable secondary colour on the unavailable grey, then moves 55% of the way
     * toward it. With white text on rgb(28, 28, 28), each channel is round(28 * 0.45 + 255 * 0.55)
     * = 153, giving a dimmed grey whose contrast is not re-checked.
     */
    public static int tileUnavailableForeground(Context context) {
        int normal = readableColor(prefs(context).getThemeSecondaryTextColor(),
                tileUnavailableBackground(context),
                3.0d);
        return blend(tileUnavailableBackground(context), normal, 0.55f);
    }

    public static int notificationBackground(Context context) {
        // A fixed grey that ignores both the context and the preferences.
        return Color.rgb(34, 34, 34);
    }

    public static int notificationPrimaryText(Context context) {
        return readableColor(prefs(context).getThemePrimaryTextColor(),
                notificationBackground(context),
                4.5d);
    }

    public static int notificationSecondaryText(Context context) {
        return readableColor(prefs(context).getThemeSecondaryTextColor(),
                notificationBackground(context),
                3.0d);
    }

    public static int brightnessBackground(Context context) {
        return BRIGHTNESS_TRACK_BACKGROUND;
    }

    public static int brightnessProgress(Context context) {
        // Finds a primary colour readable on the accent at ratio 3.0, then blends it 57% over the
        // accent to get the fill colour.
        int darkIndicator = readableColor(prefs(context).getThemePrimaryTextColor(),
                accent(context), 3.0d);
        return blend(accent(context), darkIndicator, 0.57f);
    }

    public static int brightnessIcon(Context context) {
        // The icon sits over both the empty track and the fill, so it must reach ratio 3.0 against
        // both.
        return readableAcross(prefs(context).getThemePrimaryTextColor(),
                brightnessBackground(context),
                brightnessProgress(context),
                3.0d);
    }

    public static int autoBackground(Context context) {
        return brightnessBackground(context);
    }

    public static int autoActiveBackground(Context context) {
        return accent(context);
    }

    public static int autoText(Context context, boolean active) {
        return readableColor(prefs(context).getThemePrimaryTextColor(),
                active ? autoActiveBackground(context) : autoBackground(context),
                4.5d);
    }

    /**
     * ORing in 0xFF000000 forces both colours opaque, so a translucent preference is judged, and
     * returned, as opaque. For example, on rgb(36, 36, 36), a preferred rgb(60, 60, 60) scores
     * about 1.4 and fails 3.0. White then wins with about 15.5 against black's 1.35; on a tie,
     * black is chosen.
     */
    public static int readableColor(int color, int background, double minimumRatio) {
        int normalizedColor = color | 0xFF000000;
        int normalizedBackground = background | 0xFF000000;
        if (contrastRatio(normalizedColor, normalizedBackground) >= minimumRatio) {
            return normalizedColor;
        }
        double blackRatio = contrastRatio(Color.BLACK, normalizedBackground);
        double whiteRatio = contrastRatio(Color.WHITE, normalizedBackground);
        return blackRatio >= whiteRatio ? Color.BLACK : Color.WHITE;
    }

    /**
     * Unlike readableColor, the backgrounds are not forced opaque. The fallback picks whichever of
     * black or white has the better worst-case ratio over the two backgrounds.
     */
    private static int readableAcross(int color, int backgroundA, int backgroundB,
                                      double minimumRatio) {
        int normalizedColor = color | 0xFF000000;
        if (contrastRatio(normalizedColor, backgroundA) >= minimumRatio
                && contrastRatio(normalizedColor, backgroundB) >= minimumRatio) {
            return normalizedColor;
        }
        double blackRatio = Math.min(contrastRatio(Color.BLACK, backgroundA),
                contrastRatio(Color.BLACK, backgroundB));
        double whiteRatio = Math.min(contrastRatio(Color.WHITE, backgroundA),
                contrastRatio(Color.WHITE, backgroundB));
        return blackRatio >= whiteRatio ? Color.BLACK : Color.WHITE;
    }

    /**
     * The result runs from 1 for identical colours to 21 for black against white, (1 + 0.05) / (0
     * + 0.05), and argument order does not matter.
     */
    public static double contrastRatio(int firstColor, int secondColor) {
        double firstLuminance = luminance(firstColor);
        double secondLuminance = luminance(secondColor);
        double brightest = Math.max(firstLuminance, secondLuminance);
        double darkest = Math.min(firstLuminance, secondLuminance);
        return (brightest + 0.05d) / (darkest + 0.05d);
    }

    private static double luminance(int color) {
        // Alpha is ignored; only the linearised red, green and blue channels are weighted.
        return 0.2126d * linear(Color.red(color) / 255.0d)
                + 0.7152d * linear(Color.green(color) / 255.0d)
                + 0.0722d * linear(Color.blue(color) / 255.0d);
    }

    private static double linear(double channel) {
        // Channels at or below 0.04045 are on the linear segment of the sRGB curve; above it, the
        // power-curve branch applies.
        return channel <= 0.04045d
                ? channel / 12.92d
                : Math.pow((channel + 0.055d) / 1.055d, 2.4d);
    }

    /**
     * The ratio is clamped to 0..1 and gives the share of the second colour; 0.5 of black and
     * white gives rgb(128, 128, 128). Alpha is dropped and the result is always opaque.
     */
    public static int blend(int firstColor, int secondColor, float secondColorRatio) {
        float ratio = Math.max(0f, Math.min(1f, secondColorRatio));
        float inverseRatio = 1f - ratio;
        int red = Math.round(Color.red(firstColor) * inverseRatio + Color.red(secondColor) * ratio);
        int green = Math.round(Color.green(firstColor) * inverseRatio + Color.green(secondColor) * ratio);
        int blue = Math.round(Color.blue(firstColor) * inverseRatio + Color.blue(secondColor) * ratio);
        return Color.rgb(red, green, blue);
    }

    private static PanOSPPreferences prefs(Context context) {
        return new PanOSPPreferences(context);
    }
}
