/*
 * A single tile cell: a rounded square with a tinted icon, above a label of up to two lines. bind
 * stores the tile, sets its icon through TileIconResolver and refreshes. refresh reads the label
 * and status and recolours the cell from the theme. applyVisualStyle resizes the square and icon,
 * then refreshes so the background's corner radius matches the new size. Until a tile is bound,
 * refresh does nothing.
 */
package fr.evvoto.panosp.ui;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.evvoto.panosp.tiles.PanTile;
import fr.evvoto.panosp.tiles.TileStatus;

public final class TileView extends LinearLayout {

    private final FrameLayout visualButton;
    private final ImageView iconView;
    private final TextView labelView;
    private PanTile tile;
    /**
     * Defaults used until a caller applies its own style; the constructor applies them once.
     */
    private int visualSizeDp = 53;
    private int tileCornerRadiusDp = 20;

    public TileView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        setClickable(true);
        setFocusable(true);
        setMinimumHeight(dp(48));
        setMinimumWidth(dp(48));
        setPadding(dp(2), dp(4), dp(2), dp(4));

        visualButton = new FrameLayout(context);
        addView(visualButton);

        iconView = new ImageView(context);
        iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // These 25dp params are replaced by applyVisualStyle at the end of the constructor.
        visualButton.addView(iconView, new FrameLayout.LayoutParams(dp(25), dp(25), Gravity.CENTER));

        labelView = new TextView(context);
        labelView.setGravity(Gravity.CENTER);
        labelView.setTextSize(9.5f);
        labelView.setMaxLines(2);
        labelView.setPadding(0, dp(4), 0, 0);
        labelView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        addView(labelView);
        applyVisualStyle(visualSizeDp, tileCornerRadiusDp);
    }

    public void bind(PanTile tile) {
        this.tile = tile;
        iconView.setImageResource(TileIconResolver.resolve(tile));
        refresh();
    }

    public PanTile getTile() {
        return tile;
    }

    public void applyVisualStyle(int tileSizeDp, int cornerRadiusDp) {
        // Size has a floor of 32dp, and the radius is clamped to 0 through half the size. For
        // example, size 53 with radius 40 gives 26 (53 / 2 in integer division).
        visualSizeDp = Math.max(32, tileSizeDp);
        tileCornerRadiusDp = Math.max(0, Math.min(cornerRadiusDp, visualSizeDp / 2));

        LayoutParams buttonParams = new LayoutParams(dp(visualSizeDp), dp(visualSizeDp));
        buttonParams.gravity = Gravity.CENTER_HORIZONTAL;
        visualButton.setLayoutParams(buttonParams);

        // The icon is about 48% of the square, kept within 20 to 30 dp. Size 53 gives round(25.44)
        // = 25, and size 80 gives 38, capped to 30.
        int iconSizeDp = Math.max(20, Math.min(30, Math.round(visualSizeDp * 0.48f)));
        FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(dp(iconSizeDp), dp(iconSizeDp), Gravity.CENTER);
        iconView.setLayoutParams(iconParams);
        // Minimum height is the square (at least 48dp) plus 30dp for the label and padding.
        setMinimumHeight(dp(Math.max(48, visualSizeDp) + 30));
        refresh();
    }

    public void refresh() {
        if (tile == null) {
            return;
        }
        labelView.setText(tile.getDisplayText());

        // Any status other than ACTIVE or INACTIVE, including null, uses the unavailable colours
        // and 70% alpha.
        TileStatus status = tile.getStatus();
        int background;
        int foreground;
        int label;
        if (status == TileStatus.ACTIVE) {
            background = PanOSPTheme.tileActiveBackground(getContext());
            foreground = PanOSPTheme.tileActiveForeground(getContext());
            label = PanOSPTheme.primaryText(getContext());
        } else if (status == TileStatus.INACTIVE) {
            background = PanOSPTheme.tileInactiveBackground(getContext());
            foreground = PanOSPTheme.tileInactiveForeground(getContext());
            label = PanOSPTheme.secondaryText(getContext());
        } else {
            background = PanOSPTheme.tileUnavailableBackground(getContext());
            foreground = PanOSPTheme.tileUnavailableForeground(getContext());
            label = PanOSPTheme.tileUnavailableForeground(getContext());
        }
        // A new drawable is built on each refresh so it uses the current size and radius.
        visualButton.setBackground(createShapeBackground(background));
        iconView.setColorFilter(foreground);
        labelView.setTextColor(label);
        setAlpha(status == TileStatus.ACTIVE || status == TileStatus.INACTIVE ? 1f : 0.70f);
    }

    private GradientDrawable createShapeBackground(int color) {
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.RECTANGLE);
        background.setColor(color);
        background.setCornerRadius(dp(Math.max(0, Math.min(tileCornerRadiusDp, visualSizeDp / 2))));
        return background;
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
