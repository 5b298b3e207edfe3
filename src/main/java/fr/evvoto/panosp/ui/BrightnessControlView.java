/*
 * Builds a horizontal row with a brightness slider and an auto-brightness button, both backed by
 * BrightnessController. The slider is a SeekBar with an invisible thumb and a clipped, rounded
 * fill, with an icon overlaid in the same FrameLayout. User drags write brightness through the
 * controller when it can write. The button toggles automatic mode, or opens the write-settings
 * screen when write access is missing. refresh() copies the controller's current values into both
 * widgets; it runs at the end of construction and after each toggle, and is public so the owner
 * can resync.
 */
package fr.evvoto.panosp.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import fr.evvoto.panosp.R;
import fr.evvoto.panosp.config.PanOSPPreferences;
import fr.evvoto.panosp.system.BrightnessController;
import fr.evvoto.panosp.system.SettingsLauncher;

public final class BrightnessControlView extends LinearLayout {
    private final BrightnessController brightnessController;
    private final SettingsLauncher settingsLauncher;
    private final SeekBar brightnessSeek;
    private final Button autoButton;

    public BrightnessControlView(Context context,
                                 BrightnessController brightnessController,
                                 SettingsLauncher settingsLauncher) {
        super(context);
        this.brightnessController = brightnessController;
        this.settingsLauncher = settingsLauncher;

        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        final FrameLayout seekFrame = new FrameLayout(context);
        // Zero width with weight 1 lets the slider take all width left after the fixed 66 dp
        // button and its 8 dp margin.
        LayoutParams seekFrameParams =
                new LayoutParams(0, dp(PanOSPTheme.BRIGHTNESS_HEIGHT_DP), 1f);
        seekFrame.setLayoutParams(seekFrameParams);

        brightnessSeek = new SeekBar(context);
        // Progress is brightness minus one, so the slider spans controller values 1 to 255:
        // progress 0 writes 1 and progress 254 writes 255.
        brightnessSeek.setMax(254);
        brightnessSeek.setPadding(0, 0, 0, 0);
        brightnessSeek.setMinHeight(dp(PanOSPTheme.BRIGHTNESS_HEIGHT_DP));
        brightnessSeek.setMaxHeight(dp(PanOSPTheme.BRIGHTNESS_HEIGHT_DP));
        brightnessSeek.setSplitTrack(false);
        // With a 44 dp row and a 33 dp track, insetTop is 11 / 2 = 5 and insetBottom is 44 - 33 -
        // 5 = 6, so the odd leftover dp goes to the bottom.
        int insetTop = (PanOSPTheme.BRIGHTNESS_HEIGHT_DP - PanOSPTheme.BRIGHTNESS_TRACK_HEIGHT_DP) / 2;
        int insetBottom = PanOSPTheme.BRIGHTNESS_HEIGHT_DP - PanOSPTheme.BRIGHTNESS_TRACK_HEIGHT_DP - insetTop;
        brightnessSeek.setProgressDrawable(new InsetDrawable(
                createProgressDrawable(), 0, dp(insetTop), 0, dp(insetBottom)));
        // Because the thumb is transparent, the edge of the fill alone shows the level; a zero
        // offset keeps the fill flush with the frame's left edge.
        brightnessSeek.setThumb(new ColorDrawable(Color.TRANSPARENT));
        brightnessSeek.setThumbOffset(0);
        FrameLayout.LayoutParams seekParams = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                dp(PanOSPTheme.BRIGHTNESS_HEIGHT_DP));
        brightnessSeek.setLayoutParams(seekParams);

        brightnessSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The fromUser check stops setProgress calls from refresh() being written back to
                // the controller. The canWrite check also blocks writes if permission is lost
                // while dragging.
                if (fromUser && brightnessController.canWrite()) {
                    brightnessController.setBrightness(progress + 1);
                }
            }

            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        seekFrame.addView(brightnessSeek);

        // The icon is added after the slider, so it draws on top. Being neither clickable nor
        // focusable, it does not consume touches, which then reach the slider underneath.
        ImageView brightnessIcon = new ImageView(context);
        brightnessIcon.setImageResource(R.drawable.ic_qs_brightness);
        brightnessIcon.setColorFilter(PanOSPTheme.brightnessIcon(getContext()));
        brightnessIcon.setClickable(false);
        brightnessIcon.setFocusable(false);
        FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(
                dp(20),
                dp(20),
                Gravity.START | Gravity.CENTER_VERTICAL);
        iconParams.leftMargin = dp(12);
        seekFrame.addView(brightnessIcon, iconParams);

        addView(seekFrame);

        autoButton = new Button(context);
        autoButton.setAllCaps(false);
        autoButton.setTextSize(10);
        autoButton.setTextColor(PanOSPTheme.autoText(getContext(), false));
        autoButton.setMinWidth(0);
        autoButton.setMinimumWidth(0);
        autoButton.setPadding(dp(10), 0, dp(10), 0);

        LayoutParams buttonParams = new LayoutParams(dp(66), dp(PanOSPTheme.BRIGHTNESS_HEIGHT_DP));
        buttonParams.leftMargin = dp(8);
        autoButton.setLayoutParams(buttonParams);
        // Without write access the click only opens write settings. After a toggle, refresh()
        // re-reads the controller, so the label shows the stored mode rather than the requested
        // one.
        autoButton.setOnClickListener(v -> {
            if (!brightnessController.canWrite()) {
                settingsLauncher.openWriteSettings();
                return;
            }
            brightnessController.setAutomatic(!brightnessController.isAutomatic());
            refresh();
        });
        addView(autoButton);

        refresh();
    }

    /**
     * Reads the current state into the widgets; for example, a stored brightness of 128 shows as
     * progress 127. Without write access, the slider is disabled and the button shows the
     * settings-required label in its inactive style, and the method returns before isAutomatic is
     * read.
     */
    public void refresh() {
        boolean canWrite = brightnessController.canWrite();
        brightnessSeek.setEnabled(canWrite);
        int progress = brightnessController.getBrightness() - 1;
        brightnessSeek.setProgress(progress);

        if (!canWrite) {
            autoButton.setTextColor(PanOSPTheme.autoText(getContext(), false));
            autoButton.setText(R.string.settings_required);
            autoButton.setBackground(createAutoBackground(false));
            return;
        }

        boolean automatic = brightnessController.isAutomatic();
        autoButton.setTextColor(PanOSPTheme.autoText(getContext(), automatic));
        autoButton.setText(automatic ? R.string.auto_brightness_on : R.string.auto_brightness_off);
        autoButton.setBackground(createAutoBackground(automatic));
    }

    /**
     * SeekBar finds its layers by these ids and sets the level of the progress layer. Because the
     * ClipDrawable is anchored at START and clips horizontally, it reveals the rounded fill from
     * the left in proportion to progress.
     */
    private LayerDrawable createProgressDrawable() {
        GradientDrawable background = roundedDrawable(PanOSPTheme.BRIGHTNESS_TRACK_BACKGROUND);
        GradientDrawable progress = roundedDrawable(PanOSPTheme.BRIGHTNESS_TRACK_PROGRESS);
        ClipDrawable clippedProgress = new ClipDrawable(progress, Gravity.START,
                ClipDrawable.HORIZONTAL);
        LayerDrawable layers = new LayerDrawable(new Drawable[]{background, clippedProgress});
        layers.setId(0, android.R.id.background);
        layers.setId(1, android.R.id.progress);
        return layers;
    }

    /**
     * The corner radius is the user's tile radius capped at 22 dp, so a preference of 30 dp gives
     * 22 dp. Preferences are re-read on every call.
     */
    private GradientDrawable createAutoBackground(boolean active) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(active
                ? PanOSPTheme.autoActiveBackground(getContext())
                : PanOSPTheme.autoBackground(getContext()));
        drawable.setCornerRadius(dp(Math.min(new PanOSPPreferences(getContext()).getTileCornerRadiusDp(), 22)));
        return drawable;
    }

    /**
     * Uses the same 22 dp cap on the tile radius as the auto button, so the track and the button
     * corners match.
     */
    private GradientDrawable roundedDrawable(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(Math.min(new PanOSPPreferences(getContext()).getTileCornerRadiusDp(), 22)));
        return drawable;
    }

    private int dp(int value) {
        // Converts dp to pixels with rounding; for example, at density 2.75 the 44 dp row becomes
        // 121 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

}
