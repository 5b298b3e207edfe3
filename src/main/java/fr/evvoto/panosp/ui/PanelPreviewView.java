/*
 * Builds an in-app preview of a notification panel from the stored preferences: a padded vertical
 * column holding a tile grid, a header label and a mock notification card, drawn at a reduced
 * scale. refresh() increments a generation counter, rebuilds the whole view tree, wraps it in a
 * ScaledPreviewFrame and starts a background thread to decode the configured panel image. The
 * decoded bitmap is posted back to the UI thread and applied only if no later refresh has run and
 * the stored URI still matches, so an image from an older build is dropped. Tile states come from
 * the status map given to the constructor, or from a fixed pattern when that map is empty.
 */
package fr.evvoto.panosp.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.util.Size;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.evvoto.panosp.R;
import fr.evvoto.panosp.config.PanOSPPreferences;
import fr.evvoto.panosp.tiles.PanTile;
import fr.evvoto.panosp.tiles.TileStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/** Live native preview of a fake notification panel, not a screenshot. */
public final class PanelPreviewView extends FrameLayout {
    /**
     * Minimum visible height of the scaled preview; the content's own minimum height is this
     * divided by PREVIEW_SCALE, so at density 2 the 680 px target becomes a content minimum of
     * round(680 / 0.65) = 1046 px.
     */
    private static final int MIN_PREVIEW_HEIGHT_DP = 340;
    /**
     * Content is laid out at full display width and drawn at 65% of that size.
     */
    private static final float PREVIEW_SCALE = 0.65f;

    private final PanOSPPreferences preferences;
    /**
     * Copied at construction, so later changes to the caller's map do not reach the preview.
     */
    private final Map<String, TileStatus> tileStatusSnapshot;
    /**
     * Each refresh takes a new value; image loads started by an earlier refresh see a mismatch and
     * discard their result.
     */
    private final AtomicLong renderGeneration = new AtomicLong();
    private ScaledPreviewFrame scaledFrame;

    public PanelPreviewView(Context context) {
        this(context, Collections.emptyMap());
    }

    public PanelPreviewView(Context context, Map<String, TileStatus> tileStatuses) {
        super(context);
        preferences = new PanOSPPreferences(context);
        // A null argument becomes an empty map, which makes createPreviewTiles fall back to its
        // synthetic active/inactive pattern.
        tileStatusSnapshot = tileStatuses == null ? Collections.emptyMap() : new HashMap<>(tileStatuses);
        setClipChildren(false);
        setClipToPadding(false);
        // Builds right away so the view has content as soon as it is constructed.
        refresh();
    }

    /**
     * Throws away all children and rebuilds from the current preferences; the generation is bumped
     * before anything else so a still-running image load from the previous build cannot apply its
     * bitmap.
     */
    public void refresh() {
        long generation = renderGeneration.incrementAndGet();
        removeAllViews();

        PreviewContent content = new PreviewContent(getContext());
        content.build();

        scaledFrame = new ScaledPreviewFrame(getContext(), PREVIEW_SCALE, dp(MIN_PREVIEW_HEIGHT_DP));
        // The frame ignores these size hints for its child and measures it at full display width
        // with unbounded height.
        scaledFrame.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(scaledFrame, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Started only after the tree exists; until it completes the content shows the background
        // without an image.
        loadBackgroundImageAsync(content, generation);
    }

    private final class PreviewContent extends LinearLayout {
        PreviewContent(Context context) {
            super(context);
            setOrientation(VERTICAL);
        }

        void build() {
            setPadding(dp(12), dp(10), dp(12), dp(12));
            setMinimumHeight(Math.round(dp(MIN_PREVIEW_HEIGHT_DP) / PREVIEW_SCALE));
            // Null bitmap gives the colour or gradient background only; loadBackgroundImageAsync
            // may replace it later.
            applyPanelBackground(this, null);

            // Both dimensions are clamped to at least 1, so zero or negative preferences still
            // give a one-cell grid.
            int columns = Math.max(1, preferences.getTileColumns());
            int rows = Math.max(1, preferences.getTileRows());
            TileGridView grid = new TileGridView(getContext(), columns, rows,
                    preferences.getTileSizeDp(), preferences.getTileCornerRadiusDp(), true);
            // One preview tile per grid cell.
            grid.setTiles(createPreviewTiles(columns * rows));
            addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            TextView separator = new TextView(getContext());
            separator.setText(R.string.notifications_header);
            separator.setTextColor(PanOSPTheme.secondaryText(getContext()));
            separator.setTextSize(14f);
            separator.setPadding(dp(2), dp(10), 0, dp(7));
            addView(separator, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            addView(createNotificationPreview(), notificationLayoutParams());
        }
    }

    /**
     * Keeps only configured specs that tileLabelRes recognises, falls back to four default specs
     * when none remain, then cycles through the list to fill every cell; specs [wifi, dnd] with
     * max 5 give wifi, dnd, wifi, dnd, wifi.
     */
    private List<PanTile> createPreviewTiles(int max) {
        List<PanTile> tiles = new ArrayList<>();
        List<String> visibleSpecs = preferences.getTileSpecs();
        List<String> previewSpecs = new ArrayList<>();
        for (String spec : visibleSpecs) {
            if (tileLabelRes(spec) != 0) previewSpecs.add(spec);
        }
        if (previewSpecs.isEmpty()) {
            previewSpecs.add("wifi");
            previewSpecs.add("bluetooth");
            previewSpecs.add("flashlight");
            previewSpecs.add("rotation");
        }

        // A non-positive max still produces one tile.
        int count = Math.max(1, max);
        for (int index = 0; index < count; index++) {
            String spec = previewSpecs.get(index % previewSpecs.size());
            int label = tileLabelRes(spec);
            TileStatus status;
            // With a snapshot, specs missing from it show as INACTIVE; without one, indices 0, 3,
            // 6 and so on are ACTIVE.
            if (!tileStatusSnapshot.isEmpty()) {
                status = tileStatusSnapshot.get(spec);
                if (status == null) status = TileStatus.INACTIVE;
            } else {
                status = index % 3 == 0 ? TileStatus.ACTIVE : TileStatus.INACTIVE;
            }
            tiles.add(new PreviewTile(getContext(), spec, label, status));
        }
        return tiles;
    }

    /**
     * Tile with a fixed status; clicks do nothing and long clicks report not handled.
     */
    private static final class PreviewTile extends PanTile {
        private final TileStatus status;

        PreviewTile(Context context, String spec, int labelRes, TileStatus status) {
            super(context, spec, labelRes);
            this.status = status;
        }

        @Override public TileStatus getStatus() { return status; }
        @Override public void handleClick() { /* preview only */ }
        @Override public boolean handleLongClick() { return false; }
    }

    private LinearLayout createNotificationPreview() {
        LinearLayout notification = new LinearLayout(getContext());
        notification.setOrientation(LinearLayout.VERTICAL);
        notification.setPadding(dp(14), dp(10), dp(14), dp(10));

        int backgroundBase = PanOSPTheme.notificationBackground(getContext());
        // Converts a 0–100 percentage to an alpha byte, e.g. 50% gives round(127.5) = 128.
        int alpha = Math.round(preferences.getNotificationBackgroundOpacityPercent() * 255f / 100f);
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.RECTANGLE);
        // Keeps the theme colour's RGB but replaces its alpha with the configured opacity.
        background.setColor(Color.argb(alpha, Color.red(backgroundBase), Color.green(backgroundBase), Color.blue(backgroundBase)));
        // The card's corners follow the tile corner radius setting, not the panel one.
        background.setCornerRadius(dp(preferences.getTileCornerRadiusDp()));
        notification.setBackground(background);

        int textSize = preferences.getNotificationTextSizeSp();
        TextView title = new TextView(getContext());
        title.setText(R.string.app_name);
        title.setTextColor(PanOSPTheme.notificationPrimaryText(getContext()));
        // The title is drawn one sp larger than the body text.
        title.setTextSize(textSize + 1);
        title.setTypeface(null, Typeface.BOLD);
        notification.addView(title);

        TextView text = new TextView(getContext());
        text.setText(R.string.panel_config_theme_notification_preview);
        text.setTextColor(PanOSPTheme.notificationSecondaryText(getContext()));
        text.setTextSize(textSize);
        text.setPadding(0, dp(3), 0, 0);
        notification.addView(text);

        notification.setClickable(false);
        notification.setFocusable(false);
        return notification;
    }

    private LinearLayout.LayoutParams notificationLayoutParams() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = dp(8);
        return params;
    }

    private void applyPanelBackground(View view, Bitmap imageBitmap) {
        // Same percentage-to-alpha conversion as the notification card; the image opacity is
        // passed on as a raw percentage.
        int alpha = Math.round(preferences.getPanelOpacityPercent() * 255f / 100f);
        PanelBackgroundDrawable background =
                new PanelBackgroundDrawable(
                        preferences.getThemeBackgroundType(),
                        preferences.getThemeBackgroundColor(),
                        preferences.getThemeBackgroundColor2(),
                        preferences.getThemeBackgroundDirection(),
                        alpha,
                        imageBitmap,
                        preferences.getPanelBackgroundImageOpacityPercent(),
                        dp(preferences.getPanelCornerRadiusDp()),
                        preferences.getPanelBackgroundImageUvTopLeftX(),
                        preferences.getPanelBackgroundImageUvTopLeftY(),
                        preferences.getPanelBackgroundImageUvTopRightX(),
                        preferences.getPanelBackgroundImageUvTopRightY(),
                        preferences.getPanelBackgroundImageUvBottomLeftX(),
                        preferences.getPanelBackgroundImageUvBottomLeftY());
        view.setBackground(background);
    }

    /**
     * Does nothing when no image URI is set, leaving the plain background from build().
     */
    private void loadBackgroundImageAsync(PreviewContent content, long generation) {
        String uri = preferences.getPanelBackgroundImageUri();
        if (uri == null || uri.trim().isEmpty()) return;

        new Thread(() -> {
            Bitmap bitmap = decodeBitmap(uri);
            // A failed decode leaves the current background unchanged.
            if (bitmap == null) return;
            // View changes must happen on the UI thread, so the result is handed back through
            // post.
            post(() -> {
                // Discards the bitmap if refresh ran again, or if the URI setting changed, while
                // decoding.
                if (generation != renderGeneration.get()) return;
                if (!uri.equals(preferences.getPanelBackgroundImageUri())) return;
                applyPanelBackground(content, bitmap);
            });
        }, "PanOSP-preview-background").start();
    }

    /**
     * Decodes the image bounded by the longer display edge and returns null on any exception; with
     * a 2400 px edge a 4000x3000 image scales by 0.6 to 2400x1800, while smaller images keep their
     * size.
     */
    private Bitmap decodeBitmap(String imageUri) {
        try {
            ImageDecoder.Source source = ImageDecoder.createSource(getContext().getContentResolver(), Uri.parse(imageUri));
            int target = Math.max(getResources().getDisplayMetrics().widthPixels,
                    getResources().getDisplayMetrics().heightPixels);
            return ImageDecoder.decodeBitmap(source, (decoder, info, imageSource) -> {
                Size size = info.getSize();
                int width = size.getWidth();
                int height = size.getHeight();
                int largest = Math.max(width, height);
                // The largest > 0 check avoids dividing by zero for an image reporting empty
                // dimensions.
                if (largest > target && largest > 0) {
                    float scale = target / (float) largest;
                    decoder.setTargetSize(Math.max(1, Math.round(width * scale)),
                            Math.max(1, Math.round(height * scale)));
                }
                // Forces a software-backed bitmap instead of a hardware one.
                decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
            });
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Returns 0 for any spec without a preview label; createPreviewTiles uses that to filter
     * specs.
     */
    private int tileLabelRes(String spec) {
        switch (spec) {
            case "wifi": return R.string.tile_wifi;
            case "bluetooth": return R.string.tile_bluetooth;
            case "vibrate": return R.string.tile_vibrate;
            case "silent": return R.string.tile_silent;
            case "dark": return R.string.tile_dark_mode;
            case "reading": return R.string.tile_reading_mode;
            case "hotspot": return R.string.tile_hotspot;
            case "battery": return R.string.tile_battery_saver;
            case "nfc": return R.string.tile_nfc;
            case "data": return R.string.tile_mobile_data;
            case "dnd": return R.string.tile_dnd;
            case "camera": return R.string.tile_camera;
            case "flashlight": return R.string.tile_flashlight;
            case "screenshot": return R.string.tile_screenshot;
            case "location": return R.string.tile_location;
            case "rotation": return R.string.tile_rotation;
            case "airplane": return R.string.tile_airplane;
            default: return 0;
        }
    }

    /**
     * Converts dp to pixels with rounding, e.g. 12 dp at density 2.75 gives 33 px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Visual preview scaler. Lays the content out at full screen width and
     * scales it down as a whole when drawing, centered horizontally.
     */
    private static final class ScaledPreviewFrame extends FrameLayout {
        private final float scale;
        private final int minimumVisibleHeight;
        /**
         * contentWidth, contentHeight and drawOffsetX are computed in onMeasure and read by
         * onLayout and dispatchDraw, so they are valid only after a measure pass.
         */
        private int contentWidth;
        private int contentHeight;
        private float drawOffsetX;

        ScaledPreviewFrame(Context context, float scale, int minimumVisibleHeight) {
            super(context);
            this.scale = scale;
            this.minimumVisibleHeight = minimumVisibleHeight;
            setWillNotDraw(false);
            setClipChildren(true);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
            // The logical width is always the full display width, whatever width the parent
            // offers.
            contentWidth = getResources().getDisplayMetrics().widthPixels;

            int logicalWidthSpec = MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY);
            // Unspecified height lets each child report its natural height.
            int logicalHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            int measuredHeight = 0;
            for (int index = 0; index < getChildCount(); index++) {
                View child = getChildAt(index);
                child.measure(logicalWidthSpec, logicalHeightSpec);
                measuredHeight = Math.max(measuredHeight, child.getMeasuredHeight());
            }
            contentHeight = measuredHeight;

            int visualWidth = Math.round(contentWidth * scale);
            // For example a 1080 px display at 0.65 gives a visual width of 702; 1200 px of
            // content becomes 780 px tall unless the minimum is larger.
            int visualHeight = Math.max(minimumVisibleHeight, Math.round(contentHeight * scale));
            // Centres the scaled content: a 1000 px parent and 702 px visual width give an offset
            // of 149 px, and a narrower parent gives 0.
            drawOffsetX = Math.max(0f, (parentWidth - visualWidth) / 2f);
            setMeasuredDimension(resolveSize(parentWidth, widthMeasureSpec),
                    resolveSize(visualHeight, heightMeasureSpec));
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            for (int index = 0; index < getChildCount(); index++) {
                View child = getChildAt(index);
                // Children keep their full logical size at the origin; shrinking happens only
                // while drawing.
                child.layout(0, 0, contentWidth, child.getMeasuredHeight());
            }
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            // Translating before scaling keeps the offset in unscaled parent pixels, and restoring
            // afterwards limits the transform to the children.
            int save = canvas.save();
            canvas.translate(drawOffsetX, 0f);
            canvas.scale(scale, scale);
            super.dispatchDraw(canvas);
            canvas.restoreToCount(save);
        }
    }
}
