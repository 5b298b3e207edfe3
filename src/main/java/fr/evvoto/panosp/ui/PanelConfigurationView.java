/*
 * Builds a settings screen as a vertical layout: a row of tappable tab headers above a
 * SectionPager that holds four pages (backup and language, layout sliders, theme and background,
 * selected tiles). Every control writes its value straight into PanOSPPreferences and then
 * refreshes the two PanelPreviewView previews. Theme changes also ask the host MainActivity to
 * refresh its global appearance. refreshFromPreferences pushes stored values back into the sliders
 * while the shared refreshing flag is set, so their listeners do not write them back. The
 * selected-tile list is rebuilt from stored preferences after every add, remove or drag-and-drop.
 * Actions that need the host (export, import, reset, language, background image) run only when the
 * context is a MainActivity.
 */
package fr.evvoto.panosp.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import fr.galmerex.colorpicker.SvColorPicker;
import fr.galmerex.ui.background.BackgroundConfig;
import fr.galmerex.ui.background.BackgroundSelector;
import fr.galmerex.ui.navigation.SectionPager;
import fr.evvoto.panosp.MainActivity;
import fr.evvoto.panosp.R;
import fr.evvoto.panosp.config.PanOSPPreferences;
import fr.evvoto.panosp.tiles.TileStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class PanelConfigurationView extends LinearLayout {

    /**
     * Cells per row in the tile picker grid. A short last row is padded with empty weighted views,
     * so every cell keeps the same width.
     */
    private static final int PICKER_COLUMNS = 4;

    /**
     * Text colour for labels, slider captions, the selected tab and its underline indicator.
     */
    private static final int GIB_TEXT_PRIMARY = Color.rgb(255, 248, 240);

    /**
     * Text colour for hints, summaries and tabs that are not selected.
     */
    private static final int GIB_TEXT_SECONDARY = Color.rgb(200, 207, 216);

    private final PanOSPPreferences preferences;

    /**
     * Tile statuses handed to both previews. They are copied into a new HashMap at construction,
     * so later changes to the caller's map are not seen; a null argument becomes an empty map.
     */
    private final Map<String, TileStatus> tilePreviewSnapshot;

    /**
     * Holds one row per selected tile. It stays null until build creates it, and
     * renderSelectedTiles returns early while it is null.
     */
    private LinearLayout selectedTilesContainer;

    /**
     * Preview shown on the layout page. It is refreshed together with themePreview after every
     * change.
     */
    private PanelPreviewView dispositionPreview;

    private PanelPreviewView themePreview;

    /**
     * Edits background type, both colours and direction. It is resynced from preferences by
     * refreshAppearanceRows.
     */
    private BackgroundSelector backgroundSelector;

    /**
     * Round swatch in the accent row, repainted by setColorSwatch with the stored accent colour.
     */
    private View accentColorSwatch;

    /**
     * Slider fields are filled during build and null-checked in refreshFromPreferences, which sets
     * each from its stored value.
     */
    private SeekBar columnsSeek;

    private SeekBar rowsSeek;

    private SeekBar sizeSeek;

    private SeekBar radiusSeek;

    private SeekBar opacitySeek;

    private SeekBar panelCornerRadiusSeek;

    private SeekBar notificationTextSeek;

    private SeekBar notificationBackgroundOpacitySeek;

    private SeekBar backgroundImageOpacitySeek;

    private SectionPager pager;

    private LinearLayout headerTabs;

    /**
     * Tab label views in tab order. Index i here and in pageIndicators belong to the same tab, and
     * updatePagerHeader relies on both lists having the same size and order.
     */
    private final List<TextView> pageTabs = new ArrayList<>();

    private final List<View> pageIndicators = new ArrayList<>();

    /**
     * Index of the section the pager shows. The pager's selection listener keeps it up to date.
     */
    private int currentPage;

    /**
     * Page that addCard wraps cards into, using a ScrollView. When it is null, addCard adds the
     * card to this view directly. It is only set while build runs.
     */
    private LinearLayout activePage;

    /**
     * Card that addRangeControl puts new sliders into. When it is null, sliders are added to this
     * view directly.
     */
    private LinearLayout activeCard;

    /**
     * True while code, not the user, sets slider progress. The slider listener then records the
     * value without calling its handler, so nothing is written back to preferences.
     */
    private boolean refreshing;

    /**
     * Starts with an empty tile status snapshot, so the previews get no tile states.
     */
    public PanelConfigurationView(Context context) {
        this(context, Collections.emptyMap());
    }

    public PanelConfigurationView(Context context, Map<String, TileStatus> tilePreviewSnapshot) {
        super(context);
        preferences = new PanOSPPreferences(context);
        this.tilePreviewSnapshot = tilePreviewSnapshot == null
                ? Collections.emptyMap()
                : new HashMap<>(tilePreviewSnapshot);
        // build must run before refreshFromPreferences, because the refresh targets the sliders,
        // selector and containers that build creates.
        setOrientation(VERTICAL);
        build();
        refreshFromPreferences();
    }

    /**
     * Copies every stored value into its slider with refreshing set. The listeners then only
     * update their captions and accepted values. After that it resyncs the theme rows, previews
     * and tile rows.
     */
    public void refreshFromPreferences() {
        refreshing = true;
        if (columnsSeek != null) columnsSeek.setProgress(preferences.getTileColumns());
        if (rowsSeek != null) rowsSeek.setProgress(preferences.getTileRows());
        if (sizeSeek != null) sizeSeek.setProgress(preferences.getTileSizeDp());
        if (radiusSeek != null) {
            // The corner radius slider's range depends on the tile size. For example, size 64 dp
            // gives a maximum of 32, and a stored radius of 40 is shown as 32. Only the slider is
            // clamped; the stored value is left as it is.
            int maxRadius = preferences.getTileSizeDp() / 2;
            radiusSeek.setMax(maxRadius);
            radiusSeek.setProgress(Math.min(preferences.getTileCornerRadiusDp(), maxRadius));
        }
        if (opacitySeek != null) opacitySeek.setProgress(preferences.getPanelOpacityPercent());
        if (panelCornerRadiusSeek != null) panelCornerRadiusSeek.setProgress(preferences.getPanelCornerRadiusDp());
        if (notificationTextSeek != null) {
            notificationTextSeek.setProgress(preferences.getNotificationTextSizeSp());
        }
        if (notificationBackgroundOpacitySeek != null) {
            notificationBackgroundOpacitySeek.setProgress(preferences.getNotificationBackgroundOpacityPercent());
        }
        if (backgroundImageOpacitySeek != null) {
            backgroundImageOpacitySeek.setProgress(preferences.getPanelBackgroundImageOpacityPercent());
        }
        // Cleared before the remaining refreshes so that later user moves reach the handlers
        // again.
        refreshing = false;
        refreshAppearanceRows();
        refreshPanelPreviews();
        renderSelectedTiles();
    }

    /**
     * Pages are created and registered in a fixed order that must match the titles used by
     * createPagerHeader and registerPage. While a page is built, activePage and activeCard tell
     * addCard and addRangeControl where to place views.
     */
    private void build() {
        addView(createPagerHeader());

        pager = new SectionPager(getContext());
        pager.setPrimaryNavigation(true);
        pager.setNavigationVisible(false);
        pager.setBackgroundColor(Color.TRANSPARENT);
        pager.setSwipeEnabled(true);
        // Keeps currentPage and the header highlight in step whether the section changes by swipe
        // or by a tab tap.
        pager.setOnSectionSelectedListener(index -> {
            currentPage = index;
            updatePagerHeader();
        });
        // Zero height with weight 1 lets the pager fill whatever height the header leaves.
        addView(pager, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout backupPage = createPage();
        // addCard reads this tag so that cards on this page wrap their content instead of
        // stretching to fill the page.
        backupPage.setTag("backup_page");
        activePage = backupPage;
        backupPage.addView(sectionTitle(R.string.app_language));
        LinearLayout languageCard = createCard();
        Button languageButton = new Button(getContext());
        languageButton.setAllCaps(false);
        styleActionButton(languageButton);
        // Text and click handling are set only when the host is MainActivity. Otherwise the button
        // shows no text and does nothing.
        if (getContext() instanceof MainActivity) {
            MainActivity activity = (MainActivity) getContext();
            languageButton.setText(getResources().getString(R.string.app_language_value,
                    activity.getCurrentLanguageLabel()));
            languageButton.setOnClickListener(v -> activity.showLanguageDialog());
        }
        LayoutParams languageButtonParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        languageButtonParams.topMargin = dp(2);
        languageButtonParams.bottomMargin = dp(4);
        languageCard.addView(languageButton, languageButtonParams);
        addCard(languageCard);
        backupPage.addView(sectionTitle(R.string.panel_config_configuration_heading));
        LinearLayout configCard = createCard();
        Button exportButton = new Button(getContext());
        exportButton.setAllCaps(false);
        styleActionButton(exportButton);
        exportButton.setText(R.string.panel_config_export);
        // Export, import and reset are handed to the host activity. Under any other context a tap
        // does nothing.
        exportButton.setOnClickListener(v -> {
            if (getContext() instanceof MainActivity) ((MainActivity) getContext()).exportPanelConfiguration();
        });
        LayoutParams exportParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        exportParams.topMargin = dp(4); exportParams.bottomMargin = dp(4); configCard.addView(exportButton, exportParams);
        Button importButton = new Button(getContext());
        importButton.setAllCaps(false);
        styleActionButton(importButton);
        importButton.setText(R.string.panel_config_import);
        importButton.setOnClickListener(v -> {
            if (getContext() instanceof MainActivity) ((MainActivity) getContext()).importPanelConfiguration();
        });
        LayoutParams importParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        importParams.topMargin = dp(4); importParams.bottomMargin = dp(4); configCard.addView(importButton, importParams);
        Button resetButton = new Button(getContext());
        resetButton.setAllCaps(false);
        styleActionButton(resetButton);
        resetButton.setText(R.string.panel_config_reset);
        resetButton.setOnClickListener(v -> {
            if (getContext() instanceof MainActivity) ((MainActivity) getContext()).resetPanelConfiguration();
        });
        LayoutParams resetParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        resetParams.topMargin = dp(4); resetParams.bottomMargin = dp(4); configCard.addView(resetButton, resetParams);
        addCard(configCard);
        registerPage(backupPage);

        LinearLayout layoutPage = createPage();
        activePage = layoutPage;
        // activeCard is set so that the range controls created next are placed inside layoutCard,
        // not directly in this view.
        LinearLayout layoutCard = activeCard = createCard();
        dispositionPreview = new PanelPreviewView(getContext(), tilePreviewSnapshot);
        LayoutParams previewParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        previewParams.bottomMargin = dp(12);
        // The preview is added to the page before addCard wraps the card, so it sits above the
        // scrolling card and does not scroll with it.
        layoutPage.addView(dispositionPreview, previewParams);
        // Each layout handler stores the new value and refreshes the previews. Returning true
        // tells the slider listener to keep the value as accepted.
        columnsSeek = addRangeControl(R.string.panel_config_columns,
                PanOSPPreferences.MIN_TILE_COLUMNS, PanOSPPreferences.MAX_TILE_COLUMNS,
                value -> {
                    preferences.setTileColumns(value);
                    refreshPanelPreviews();
                    return true;
                });
        rowsSeek = addRangeControl(R.string.panel_config_rows,
                PanOSPPreferences.MIN_TILE_ROWS, PanOSPPreferences.MAX_TILE_ROWS,
                value -> {
                    preferences.setTileRows(value);
                    refreshPanelPreviews();
                    return true;
                });
        sizeSeek = addRangeControl(R.string.panel_config_tile_size,
                PanOSPPreferences.MIN_TILE_SIZE_DP, PanOSPPreferences.MAX_TILE_SIZE_DP,
                value -> {
                    // A new tile size also shrinks the radius slider's range to half the size. For
                    // example, size 40 gives a maximum of 20, and a stored radius of 24 is lowered
                    // to 20 both in preferences and on the slider. The setProgress call comes from
                    // code, so the radius handler is not called.
                    preferences.setTileSizeDp(value);
                    if (radiusSeek != null) {
                        int maxRadius = value / 2;
                        radiusSeek.setMax(maxRadius);
                        if (preferences.getTileCornerRadiusDp() > maxRadius) {
                            preferences.setTileCornerRadiusDp(maxRadius);
                            radiusSeek.setProgress(maxRadius);
                        }
                    }
                    refreshPanelPreviews();
                    return true;
                });
        // The initial maximum comes from the stored tile size. The size handler and
        // refreshFromPreferences change it later.
        radiusSeek = addRangeControl(R.string.panel_config_corner_radius,
                PanOSPPreferences.MIN_TILE_CORNER_RADIUS_DP,
                preferences.getTileSizeDp() / 2,
                value -> {
                    preferences.setTileCornerRadiusDp(value);
                    refreshPanelPreviews();
                    return true;
                });
        opacitySeek = addRangeControl(R.string.panel_config_panel_opacity,
                PanOSPPreferences.MIN_PANEL_OPACITY_PERCENT,
                PanOSPPreferences.MAX_PANEL_OPACITY_PERCENT, value -> {
                    preferences.setPanelOpacityPercent(value);
                    refreshPanelPreviews();
                    return true;
                });
        panelCornerRadiusSeek = addRangeControl(R.string.panel_config_panel_corner_radius,
                PanOSPPreferences.MIN_PANEL_CORNER_RADIUS_DP,
                PanOSPPreferences.MAX_PANEL_CORNER_RADIUS_DP, value -> {
                    preferences.setPanelCornerRadiusDp(value);
                    refreshPanelPreviews();
                    return true;
                });
        notificationTextSeek = addRangeControl(R.string.panel_config_notification_text_size,
                PanOSPPreferences.MIN_NOTIFICATION_TEXT_SIZE_SP,
                PanOSPPreferences.MAX_NOTIFICATION_TEXT_SIZE_SP, value -> {
                    preferences.setNotificationTextSizeSp(value);
                    refreshPanelPreviews();
                    return true;
                });
        notificationBackgroundOpacitySeek = addRangeControl(R.string.panel_config_notification_background_opacity,
                PanOSPPreferences.MIN_NOTIFICATION_BACKGROUND_OPACITY_PERCENT,
                PanOSPPreferences.MAX_NOTIFICATION_BACKGROUND_OPACITY_PERCENT, value -> {
                    preferences.setNotificationBackgroundOpacityPercent(value);
                    refreshPanelPreviews();
                    return true;
                });
        // Cleared before wrapping, so any slider created later is not placed inside layoutCard.
        activeCard = null;
        addCard(layoutCard);
        registerPage(layoutPage);

        LinearLayout themePage = createPage();
        activePage = themePage;
        LinearLayout themeCard = createCard();
        themePreview = new PanelPreviewView(getContext(), tilePreviewSnapshot);
        LayoutParams themePreviewParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        themePreviewParams.bottomMargin = dp(12);
        themePage.addView(themePreview, themePreviewParams);
        // Starts from the stored background fields and accent colour. refreshAppearanceRows pushes
        // later changes into it.
        backgroundSelector = new BackgroundSelector(getContext(), readBackgroundConfig(), preferences.getThemeAccentColor());
        backgroundSelector.setColor1Summary(getContext().getString(R.string.panel_config_background_color_1_summary));
        backgroundSelector.setColor2Summary(getContext().getString(R.string.panel_config_background_color_2_summary));
        // All four background fields are stored before appearanceChanged runs, so the previews and
        // host redraw from a complete configuration.
        backgroundSelector.setOnBackgroundChangedListener(config -> {
            preferences.setThemeBackgroundType(config.type);
            preferences.setThemeBackgroundColor(config.color1);
            preferences.setThemeBackgroundColor2(config.color2);
            preferences.setThemeBackgroundDirection(config.direction);
            appearanceChanged();
        });
        themeCard.addView(backgroundSelector, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        accentColorSwatch = new View(getContext());
        // Tapping anywhere on the accent row opens the single-colour dialog. The swatch view gets
        // its colour from refreshAppearanceRows.
        addAppearanceRow(themeCard, R.string.panel_config_theme_accent, R.string.panel_config_theme_accent_summary,
                accentColorSwatch, v -> showAccentColorDialog());

        // Paints the accent swatch and resyncs the selector now that both exist.
        refreshAppearanceRows();
        Button backgroundImageButton = new Button(getContext());
        backgroundImageButton.setAllCaps(false);
        styleActionButton(backgroundImageButton);
        backgroundImageButton.setText(R.string.panel_config_background_image_choose);
        // Picking and clearing the background image are delegated to the host activity. They do
        // nothing under any other context.
        backgroundImageButton.setOnClickListener(v -> {
            if (getContext() instanceof MainActivity) ((MainActivity) getContext()).selectPanelBackgroundImage();
        });
        LayoutParams imageButtonParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        imageButtonParams.topMargin = dp(4);
        imageButtonParams.bottomMargin = dp(4);
        themeCard.addView(backgroundImageButton, imageButtonParams);
        Button removeBackgroundImageButton = new Button(getContext());
        removeBackgroundImageButton.setAllCaps(false);
        styleActionButton(removeBackgroundImageButton);
        removeBackgroundImageButton.setText(R.string.panel_config_background_image_remove);
        removeBackgroundImageButton.setOnClickListener(v -> {
            if (getContext() instanceof MainActivity) ((MainActivity) getContext()).clearPanelBackgroundImage();
        });
        LayoutParams removeImageButtonParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        removeImageButtonParams.topMargin = dp(4); removeImageButtonParams.bottomMargin = dp(4);
        themeCard.addView(removeBackgroundImageButton, removeImageButtonParams);
        // Set here, after the image buttons, so the image opacity slider appears below them inside
        // themeCard.
        activeCard = themeCard;
        backgroundImageOpacitySeek = addRangeControl(R.string.panel_config_background_image_opacity,
                PanOSPPreferences.MIN_PANEL_BACKGROUND_IMAGE_OPACITY_PERCENT,
                PanOSPPreferences.MAX_PANEL_BACKGROUND_IMAGE_OPACITY_PERCENT,
                value -> { preferences.setPanelBackgroundImageOpacityPercent(value); refreshPanelPreviews(); return true; });
        // Works because addRangeControl makes the caption the first child of the slider's parent.
        centerRangeControlLabel(backgroundImageOpacitySeek);
        activeCard = null;
        addCard(themeCard);
        registerPage(themePage);

        // This page has no sliders, so activeCard stays null. Its card is still wrapped in a
        // ScrollView because activePage is set.
        LinearLayout tilesPage = activePage = createPage();
        LinearLayout tilesCard = createCard();
        TextView reorderHint = new TextView(getContext());
        reorderHint.setText(R.string.panel_config_reorder_hint);
        reorderHint.setTextColor(GIB_TEXT_SECONDARY);
        reorderHint.setTextSize(13f);
        reorderHint.setPadding(dp(10), dp(6), dp(10), dp(6));
        tilesCard.addView(reorderHint);
        // Filled and rebuilt by renderSelectedTiles from the stored tile order.
        selectedTilesContainer = new LinearLayout(getContext());
        selectedTilesContainer.setOrientation(VERTICAL);
        tilesCard.addView(selectedTilesContainer);
        Button addTileButton = new Button(getContext());
        addTileButton.setAllCaps(false);
        styleActionButton(addTileButton);
        addTileButton.setText(R.string.panel_config_open_tile_picker);
        addTileButton.setOnClickListener(v -> showTilePicker());
        LayoutParams addButtonParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        addButtonParams.topMargin = 0;
        tilesCard.addView(addTileButton, addButtonParams);
        addCard(tilesCard);
        registerPage(tilesPage);

        // Cleared after the last page, so any later addCard call adds to this view directly.
        activePage = null;
        // Syncs the header highlight with whichever section the pager starts on.
        currentPage = pager.getCurrentSection();
        updatePagerHeader();
    }

    /**
     * Builds one tab per page title. Each tab holds an uppercased label and a 2 dp underline, and
     * both are stored in pageTabs and pageIndicators in the same order. Tapping a tab asks the
     * pager to select that index, and the pager's listener then updates the highlight.
     */
    private View createPagerHeader() {
        FrameLayout wrapper = new FrameLayout(getContext());
        wrapper.setPadding(0, dp(2), 0, dp(18));
        headerTabs = new LinearLayout(getContext());
        headerTabs.setOrientation(HORIZONTAL);
        headerTabs.setGravity(Gravity.TOP);
        int[] titles = {
                R.string.panel_config_backup_reset_tab,
                R.string.panel_config_layout,
                R.string.panel_config_theme_colors,
                R.string.panel_config_selected_tiles,
        };
        for (int i = 0; i < titles.length; i++) {
            // A final copy of the loop index is captured by the click lambda.
            final int index = i;
            LinearLayout tab = new LinearLayout(getContext());
            tab.setOrientation(VERTICAL);
            tab.setGravity(Gravity.CENTER_HORIZONTAL);
            tab.setPadding(dp(4), dp(2), dp(4), 0);
            tab.setClickable(true);
            tab.setFocusable(true);
            tab.setOnClickListener(v -> pager.selectSection(index, true));
            TextView label = new TextView(getContext());
            label.setText(getResources().getString(titles[i])
                    .toUpperCase(getResources().getConfiguration().getLocales().get(0)));
            label.setTextSize(11f);
            label.setGravity(Gravity.CENTER);
            label.setMaxLines(2);
            label.setMinLines(1);
            label.setTextColor(GIB_TEXT_SECONDARY);
            label.setPadding(0, 0, 0, dp(5));
            pageTabs.add(label);
            tab.addView(label, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(36)));
            View indicator = new View(getContext());
            indicator.setBackgroundColor(Color.TRANSPARENT);
            pageIndicators.add(indicator);
            LinearLayout.LayoutParams indicatorParams = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, dp(2));
            indicatorParams.topMargin = dp(3);
            tab.addView(indicator, indicatorParams);
            // Zero width with weight 1 gives all four tabs equal width across the header.
            headerTabs.addView(tab, new LinearLayout.LayoutParams(0, dp(52), 1f));
        }
        FrameLayout.LayoutParams tabsParams = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        tabsParams.leftMargin = 0;
        tabsParams.rightMargin = 0;
        wrapper.addView(headerTabs, tabsParams);
        return wrapper;
    }

    private LinearLayout createPage() {
        LinearLayout page = new LinearLayout(getContext());
        page.setOrientation(VERTICAL);
        page.setPadding(0, dp(4), 0, 0);
        return page;
    }

    /**
     * The next page's index is the pager's current section count, so pages must be registered in
     * title order. Registering a fifth page throws IllegalStateException.
     */
    private void registerPage(View page) {
        int index = pager.getSectionCount();
        int[] titles = {
                R.string.panel_config_backup_reset_tab,
                R.string.panel_config_layout,
                R.string.panel_config_theme_colors,
                R.string.panel_config_selected_tiles,
        };
        if (index >= titles.length) throw new IllegalStateException("Unexpected PanOSP configuration page");
        // The section title is uppercased the same way as the header tab labels.
        pager.addSection(getResources().getString(titles[index])
                .toUpperCase(getResources().getConfiguration().getLocales().get(0)), page);
    }

    /**
     * The selected tab gets the primary colour, full alpha and a visible underline. The others get
     * the secondary colour, 0.72 alpha and a transparent underline.
     */
    private void updatePagerHeader() {
        for (int i = 0; i < pageTabs.size(); i++) {
            boolean selected = i == currentPage;
            pageTabs.get(i).setTextColor(selected ? GIB_TEXT_PRIMARY : GIB_TEXT_SECONDARY);
            pageTabs.get(i).setAlpha(selected ? 1f : 0.72f);
            pageIndicators.get(i).setBackgroundColor(selected ? GIB_TEXT_PRIMARY : Color.TRANSPARENT);
        }
    }

    /**
     * Relies on the structure that addRangeControl builds: the caption is the first child of the
     * slider's parent LinearLayout. Any other structure makes it return without changes.
     */
    private void centerRangeControlLabel(SeekBar seekBar) {
        if (seekBar == null) return;
        ViewParent parent = seekBar.getParent();
        if (!(parent instanceof LinearLayout)) return;
        LinearLayout layout = (LinearLayout) parent;
        if (layout.getChildCount() == 0 || !(layout.getChildAt(0) instanceof TextView)) return;
        TextView label = (TextView) layout.getChildAt(0);
        label.setGravity(Gravity.CENTER);
        label.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
    }

    /**
     * Returning false rejects the value, and the slider listener then moves the slider back to its
     * last accepted value.
     */
    private interface ValueChangeHandler { boolean onValueChanged(int newValue); }

    /**
     * Builds a vertical container with a caption and a slider, and places it in activeCard or this
     * view. The caption is refreshed on every progress change with the label and the current
     * value. The handler is called only for user changes made while refreshing is false.
     */
    private SeekBar addRangeControl(int labelRes, int min, int max, ValueChangeHandler handler) {
        LinearLayout container = new LinearLayout(getContext());
        container.setOrientation(VERTICAL);
        container.setPadding(dp(12), dp(8), dp(12), dp(6));
        TextView label = new TextView(getContext());
        label.setTextColor(GIB_TEXT_PRIMARY);
        label.setTextSize(14f);
        container.addView(label);
        SeekBar seekBar = createComfortableSeekBar(min, max);
        container.addView(seekBar, new LayoutParams(LayoutParams.MATCH_PARENT, dp(48)));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Last value that was accepted or set by code. It is the value a rejected change snaps
            // back to.
            private int acceptedValue = min;
            @Override public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
                label.setText(getResources().getString(R.string.panel_config_value,
                        getResources().getString(labelRes), progress));
                // Changes made by code, or made during a refresh, are recorded as accepted without
                // calling the handler.
                if (refreshing || !fromUser) { acceptedValue = progress; return; }
                if (handler.onValueChanged(progress)) { acceptedValue = progress; }
                else { refreshing = true; s.setProgress(acceptedValue); refreshing = false; }
            }
            // Each drag starts from the slider's current progress, so a rejection returns to where
            // the touch began.
            @Override public void onStartTrackingTouch(SeekBar seekBar) { acceptedValue = seekBar.getProgress(); }
            @Override public void onStopTrackingTouch(SeekBar seekBar) { }
        });
        // setMin has already moved the progress to min, so a stored min fires no progress event.
        label.setText(getResources().getString(R.string.panel_config_value, getResources().getString(labelRes), min));
        if (activeCard != null) activeCard.addView(container);
        else addView(container);
        return seekBar;
    }

    /**
     * Removes every row and recreates one per stored tile spec, in stored order. It runs after
     * every add, remove and drop, so rows always match preferences.
     */
    private void renderSelectedTiles() {
        if (selectedTilesContainer == null) return;
        selectedTilesContainer.removeAllViews();
        for (final String spec : preferences.getTileSpecs()) {
            View row = createSelectedTileRow(spec);
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            params.topMargin = dp(2); params.bottomMargin = dp(2);
            selectedTilesContainer.addView(row, params);
        }
    }

    /**
     * Builds a row with the tile name, a drag handle and a remove button. The row itself is the
     * drop target, and the spec is captured so each listener knows which tile it belongs to.
     */
    private View createSelectedTileRow(String spec) {
        LinearLayout row = tileRow();
        row.addView(tileLabel(spec), new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        Button handle = compactButton("\u2261");
        handle.setContentDescription(getResources().getString(R.string.panel_config_drag, tileName(spec)));
        handle.setOnLongClickListener(v -> {
            // The dragged row is dimmed. handleTileDrag restores alpha 1 on drag end, and the rows
            // are rebuilt after a drop.
            row.setAlpha(0.55f);
            // No ClipData is sent. The spec travels as the drag's local state, and handleTileDrag
            // reads it back.
            row.startDragAndDrop(null, new View.DragShadowBuilder(row), spec, 0);
            return true;
        });
        row.addView(handle);
        row.setOnDragListener((v, event) -> handleTileDrag(row, spec, event));
        Button remove = compactButton("\u2212");
        remove.setContentDescription(getResources().getString(R.string.panel_config_remove, tileName(spec)));
        remove.setOnClickListener(v -> removeTile(spec));
        row.addView(remove);
        return row;
    }

    private LinearLayout tileRow() {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(10), dp(3), dp(6), dp(3));
        row.setBackground(createSubtleRowBackground());
        return row;
    }

    private TextView tileLabel(String spec) {
        TextView label = new TextView(getContext());
        label.setText(tileName(spec));
        label.setTextColor(GIB_TEXT_PRIMARY);
        label.setTextSize(15f);
        label.setGravity(Gravity.CENTER_VERTICAL);
        label.setMinHeight(dp(48));
        return label;
    }

    private Button compactButton(String text) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setTextColor(resolveAccentColor());
        button.setTextSize(20f);
        button.setMinWidth(dp(48));
        button.setMinimumWidth(dp(48));
        button.setMinHeight(dp(48));
        button.setMinimumHeight(dp(48));
        button.setPadding(dp(4), 0, dp(4), 0);
        button.setStateListAnimator(null);
        button.setBackground(createCompactButtonBackground());
        return button;
    }

    /**
     * Shows a dialog with a title, a hint, a scrolling grid of tiles not yet selected, and an OK
     * button that only dismisses it. The scroll height is the smaller of 520 dp and 62% of screen
     * height. For example, a 2000 px screen at density 2.75 gives min(1430, 1240) = 1240 px.
     */
    private void showTilePicker() {
        Dialog dialog = new Dialog(getContext());
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(VERTICAL);
        root.setPadding(dp(18), dp(16), dp(18), dp(16));
        root.setBackground(fr.evvoto.panosp.ui.PanOSPDialogStyler.roundedBackground(getContext()));
        root.setClipToOutline(true);
        TextView title = sectionTitle(R.string.panel_config_tile_picker_title);
        title.setPadding(0, 0, 0, dp(4));
        root.addView(title);
        TextView hint = new TextView(getContext());
        hint.setText(R.string.panel_config_tile_picker_explanation);
        hint.setTextColor(Color.LTGRAY);
        hint.setTextSize(13f);
        hint.setPadding(0, 0, 0, dp(10));
        root.addView(hint);
        ScrollView scroll = new ScrollView(getContext());
        scroll.setFillViewport(false);
        final LinearLayout content = new LinearLayout(getContext());
        content.setOrientation(VERTICAL);
        scroll.addView(content, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        root.addView(scroll, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                Math.min(dp(520), Math.round(getResources().getDisplayMetrics().heightPixels * 0.62f))));
        Button close = new Button(getContext());
        close.setAllCaps(false);
        close.setText(android.R.string.ok);
        close.setTextColor(resolveAccentColor());
        close.setOnClickListener(v -> dialog.dismiss());
        root.addView(close, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        dialog.setContentView(root);
        // The grid is filled before the dialog is shown. Each pick re-renders it in place, so the
        // dialog stays open while several tiles are added.
        renderTilePickerGrid(content, dialog);
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            // Window settings are applied after show: a transparent window background lets the
            // rounded root background show, and the width spans the screen.
            window.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(Color.TRANSPARENT));
            window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Lists every available spec that is not already selected, keeping the available order. If
     * none are left, it shows a single message. Otherwise it adds a heading and rows of
     * PICKER_COLUMNS cells. For example, 6 available specs give one row of four cells and a second
     * row of two cells plus two 1 px spacer views.
     */
    private void renderTilePickerGrid(LinearLayout content, Dialog dialog) {
        content.removeAllViews();
        List<String> selected = preferences.getTileSpecs();
        List<String> available = new ArrayList<>();
        for (String spec : preferences.getAvailableTileSpecs()) if (!selected.contains(spec)) available.add(spec);
        if (available.isEmpty()) {
            TextView empty = new TextView(getContext());
            empty.setText(R.string.panel_config_all_tiles_selected);
            empty.setTextColor(Color.GRAY);
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(0, dp(24), 0, dp(24));
            content.addView(empty);
            return;
        }
        TextView panosp = new TextView(getContext());
        panosp.setText(R.string.panel_config_tile_picker_panosp);
        panosp.setTextColor(Color.WHITE);
        panosp.setTextSize(14f);
        panosp.setTypeface(null, Typeface.BOLD);
        panosp.setPadding(0, dp(4), 0, dp(8));
        content.addView(panosp);
        for (int i = 0; i < available.size(); i += PICKER_COLUMNS) {
            LinearLayout row = new LinearLayout(getContext());
            row.setOrientation(HORIZONTAL);
            row.setGravity(Gravity.TOP);
            for (int c = 0; c < PICKER_COLUMNS; c++) if (i + c < available.size()) {
                row.addView(createTilePickerCell(available.get(i + c), content, dialog),
                        new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
            } else row.addView(new View(getContext()), new LinearLayout.LayoutParams(0, 1, 1f));
            content.addView(row);
        }
    }

    /**
     * Both the icon and the label add the tile and then re-render the grid, so the added tile
     * disappears from the picker at once.
     */
    private View createTilePickerCell(String spec, LinearLayout content, Dialog dialog) {
        LinearLayout cell = new LinearLayout(getContext());
        cell.setOrientation(VERTICAL);
        cell.setGravity(Gravity.CENTER_HORIZONTAL);
        cell.setPadding(dp(3), dp(6), dp(3), dp(10));
        ImageButton icon = new ImageButton(getContext());
        icon.setImageResource(tileIconRes(spec));
        icon.setColorFilter(Color.WHITE);
        icon.setPadding(dp(12), dp(12), dp(12), dp(12));
        icon.setBackground(createPickerTileBackground());
        icon.setContentDescription(getResources().getString(R.string.panel_config_add, tileName(spec)));
        icon.setOnClickListener(v -> { addTile(spec); renderTilePickerGrid(content, dialog); });
        cell.addView(icon, new LinearLayout.LayoutParams(dp(52), dp(52)));
        TextView label = new TextView(getContext());
        label.setText(tileName(spec));
        label.setTextColor(Color.LTGRAY);
        label.setTextSize(11f);
        label.setGravity(Gravity.CENTER);
        label.setMaxLines(2);
        label.setPadding(0, dp(4), 0, 0);
        label.setOnClickListener(v -> { addTile(spec); renderTilePickerGrid(content, dialog); });
        cell.addView(label, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return cell;
    }

    private GradientDrawable createPickerTileBackground() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(Color.rgb(55, 55, 55));
        drawable.setCornerRadius(dp(26));
        return drawable;
    }

    /**
     * The minimum is set before the maximum. The tint uses the accent colour read at creation, so
     * sliders that already exist keep that tint when the accent later changes.
     */
    private SeekBar createComfortableSeekBar(int min, int max) {
        SeekBar seekBar = new SeekBar(getContext());
        seekBar.setMin(min);
        seekBar.setMax(max);
        seekBar.setSplitTrack(false);
        ColorStateList accent = ColorStateList.valueOf(resolveAccentColor());
        seekBar.setProgressTintList(accent);
        seekBar.setThumbTintList(accent);
        return seekBar;
    }

    private int resolveAccentColor() {
        return preferences.getThemeAccentColor();
    }

    /**
     * Every selected row receives the drag events. Drags whose local state is not a String are
     * refused. At drag start, only known specs are accepted. Entering a row dims it unless it is
     * the dragged tile. A drop moves the tile and schedules a rebuild of the rows.
     */
    private boolean handleTileDrag(LinearLayout row, String targetSpec, DragEvent event) {
        Object localState = event.getLocalState();
        if (!(localState instanceof String)) return false;
        String draggedSpec = (String) localState;
        switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED: return preferences.isKnownTileSpec(draggedSpec);
            case DragEvent.ACTION_DRAG_ENTERED: if (!draggedSpec.equals(targetSpec)) row.setAlpha(0.65f); return true;
            case DragEvent.ACTION_DRAG_EXITED: row.setAlpha(1f); return true;
            case DragEvent.ACTION_DROP:
                row.setAlpha(1f); moveTileToSpec(draggedSpec, targetSpec);
                // The rebuild is posted, so the rows are replaced after this drag event returns,
                // not while the dropped-on row is still handling it.
                selectedTilesContainer.post(this::renderSelectedTiles); return true;
            case DragEvent.ACTION_DRAG_ENDED: row.setAlpha(1f); return true;
            default: return true;
        }
    }

    // Moves the dragged tile so that it sits just before the target tile.
    private void moveTileToSpec(String draggedSpec, String targetSpec) {
        // The stored list is copied before it is changed. Missing specs, or a drop on the same
        // tile, leave the order untouched.
        List<String> specs = new ArrayList<>(preferences.getTileSpecs());
        int from = specs.indexOf(draggedSpec), to = specs.indexOf(targetSpec);
        if (from < 0 || to < 0 || from == to) return;
        // The insert index is computed before the removal is evaluated, which is why 1 is
        // subtracted when moving forward. For example, in [a,b,c,d], dropping a on c gives from 0
        // and to 2; removing a leaves [b,c,d], and inserting at 1 gives [b,a,c,d]. Dropping d on b
        // gives from 3 and to 1, and the result is [a,d,b,c].
        specs.add(from < to ? to - 1 : to, specs.remove(from));
        preferences.setTileSpecs(specs);
        refreshPanelPreviews();
    }

    /**
     * A spec that is already selected is ignored. A new spec is appended at the end, and both the
     * rows and the previews are refreshed.
     */
    private void addTile(String spec) {
        List<String> specs = new ArrayList<>(preferences.getTileSpecs());
        if (specs.contains(spec)) return;
        specs.add(spec); preferences.setTileSpecs(specs); renderSelectedTiles(); refreshPanelPreviews();
    }

    private void removeTile(String spec) {
        List<String> specs = new ArrayList<>(preferences.getTileSpecs());
        // Any removal is refused while one tile or none remains, whatever the spec is, and a toast
        // is shown instead.
        if (specs.size() <= 1) { Toast.makeText(getContext(), R.string.panel_config_keep_one_tile, Toast.LENGTH_SHORT).show(); return; }
        specs.remove(spec); preferences.setTileSpecs(specs); renderSelectedTiles(); refreshPanelPreviews();
    }

    /**
     * Builds a row that is clickable as a whole, with a title, a summary and an optional swatch in
     * a 48 dp frame. It returns the summary view. A summaryRes of 0 leaves the summary empty.
     */
    private TextView addAppearanceRow(LinearLayout parent, int titleRes, int summaryRes, View swatch, OnClickListener listener) {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(8), 0, 0, 0);
        row.setMinimumHeight(dp(64));
        row.setOnClickListener(listener);
        row.setClickable(true);
        row.setFocusable(true);
        LinearLayout textBlock = new LinearLayout(getContext());
        textBlock.setOrientation(VERTICAL);
        textBlock.setPadding(0, dp(16), 0, dp(16));
        TextView title = new TextView(getContext());
        title.setText(titleRes);
        title.setTextColor(GIB_TEXT_PRIMARY);
        title.setTextSize(16f);
        textBlock.addView(title);
        TextView summary = new TextView(getContext());
        if (summaryRes != 0) {
            summary.setText(summaryRes);
        }
        summary.setTextColor(GIB_TEXT_SECONDARY);
        summary.setTextSize(14f);
        summary.setMaxLines(10);
        textBlock.addView(summary);
        row.addView(textBlock, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        if (swatch != null) {
            FrameLayout wrapper = new FrameLayout(getContext());
            wrapper.setForegroundGravity(Gravity.CENTER);
            wrapper.addView(swatch, new FrameLayout.LayoutParams(dp(26), dp(26), Gravity.CENTER));
            LayoutParams wrapperParams = new LayoutParams(dp(48), dp(48));
            wrapperParams.leftMargin = dp(16);
            row.addView(wrapper, wrapperParams);
        }
        parent.addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return summary;
    }

    private BackgroundConfig readBackgroundConfig() {
        return new BackgroundConfig(preferences.getThemeBackgroundType(), preferences.getThemeBackgroundColor(),
                preferences.getThemeBackgroundColor2(), preferences.getThemeBackgroundDirection());
    }

    /**
     * Pushes the stored background configuration and accent colour into the selector, sets its two
     * summaries again, and repaints the accent swatch. The null checks make it harmless before
     * build has created these views.
     */
    private void refreshAppearanceRows() {
        if (backgroundSelector != null) {
            backgroundSelector.setConfig(readBackgroundConfig());
            backgroundSelector.setAccentColor(preferences.getThemeAccentColor());
            backgroundSelector.setColor1Summary(getContext().getString(R.string.panel_config_background_color_1_summary));
            backgroundSelector.setColor2Summary(getContext().getString(R.string.panel_config_background_color_2_summary));
        }
        setColorSwatch(accentColorSwatch, preferences.getThemeAccentColor());
    }

    private void setColorSwatch(View swatch, int color) {
        if (swatch == null) return;
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(color);
        drawable.setStroke(dp(1), Color.rgb(136, 136, 136));
        swatch.setBackground(drawable);
    }

    /**
     * The chosen colour is passed to setThemeAccentColor only when OK is pressed.
     */
    private void showAccentColorDialog() {
        showSingleColorDialog(R.string.panel_config_theme_accent, preferences.getThemeAccentColor(),
                preferences::setThemeAccentColor);
    }

    /**
     * Opens a colour dialog with a saturation/value picker and a hue slider. The pending colour is
     * held in selected[0], and only OK hands it to the consumer and runs appearanceChanged. Cancel
     * just dismisses the dialog. The pending colour is always forced opaque; for example,
     * 0x00336699 becomes 0xFF336699.
     */
    private void showSingleColorDialog(int titleRes, int initialColor, ColorConsumer consumer) {
        Dialog dialog = new Dialog(getContext());
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(VERTICAL);
        root.setPadding(dp(20), dp(16), dp(20), dp(12));
        root.setBackground(fr.evvoto.panosp.ui.PanOSPDialogStyler.roundedBackground(getContext()));
        root.setClipToOutline(true);

        TextView title = new TextView(getContext());
        title.setText(titleRes);
        title.setTextColor(GIB_TEXT_PRIMARY);
        title.setTextSize(20f);
        root.addView(title);

        SvColorPicker picker = new SvColorPicker(getContext());
        picker.setColor(initialColor);
        LayoutParams pickerParams = new LayoutParams(LayoutParams.MATCH_PARENT, dp(240));
        pickerParams.topMargin = dp(14);
        root.addView(picker, pickerParams);

        // The hue slider runs from 0 to 360 and starts at the rounded HSV hue of the initial
        // colour.
        SeekBar hueSeek = createComfortableSeekBar(0, 360);
        float[] hsv = new float[3];
        Color.colorToHSV(initialColor, hsv);
        hueSeek.setMax(360);
        hueSeek.setProgress(Math.round(hsv[0]));
        root.addView(hueSeek, new LayoutParams(LayoutParams.MATCH_PARENT, dp(48)));

        // A one-element array lets both listener lambdas update the pending colour.
        int[] selected = { initialColor | 0xFF000000 };
        picker.setOnColorChangeListener((color, fromUser) -> {
            // Only user changes update the pending colour. Colours set on the picker by code are
            // ignored here.
            if (fromUser) selected[0] = color | 0xFF000000;
        });
        hueSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!fromUser) return;
                // Moves the picker to the new hue, then reads back the colour that results from
                // it.
                picker.setHue(progress);
                selected[0] = picker.getColor() | 0xFF000000;
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        LinearLayout actions = new LinearLayout(getContext());
        actions.setGravity(Gravity.END);
        Button cancel = new Button(getContext());
        cancel.setText(android.R.string.cancel);
        fr.evvoto.panosp.ui.PanOSPDialogStyler.styleDialogAction(cancel);
        Button ok = new Button(getContext());
        ok.setText(android.R.string.ok);
        fr.evvoto.panosp.ui.PanOSPDialogStyler.styleDialogAction(ok);
        actions.addView(cancel);
        actions.addView(ok);
        root.addView(actions);

        cancel.setOnClickListener(v -> dialog.dismiss());
        ok.setOnClickListener(v -> {
            consumer.accept(selected[0]);
            appearanceChanged();
            dialog.dismiss();
        });
        dialog.setContentView(root);
        dialog.show();
        // The shared styler runs first, and the window overrides below then win. The window gets
        // no dim, sits at the bottom centre 16 dp up, and is 88% of screen width; for example,
        // 1080 px gives 950 px.
        fr.evvoto.panosp.ui.PanOSPDialogStyler.apply(dialog);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            window.setLayout(Math.round(getResources().getDisplayMetrics().widthPixels * 0.88f),
                    LayoutParams.WRAP_CONTENT);
            android.view.WindowManager.LayoutParams params = window.getAttributes();
            params.y = dp(16);
            params.dimAmount = 0f;
            window.setAttributes(params);
        }
    }

    /**
     * Resyncs the theme rows and both previews, then asks the host activity to refresh its global
     * appearance when it is a MainActivity.
     */
    private void appearanceChanged() {
        refreshAppearanceRows();
        refreshPanelPreviews();
        if (getContext() instanceof MainActivity) {
            ((MainActivity) getContext()).refreshGlobalAppearance();
        }
    }

    private void refreshPanelPreviews() {
        if (dispositionPreview != null) dispositionPreview.refresh();
        if (themePreview != null) themePreview.refresh();
    }

    /**
     * Unknown specs fall back to the app_name string through tileLabelRes.
     */
    private String tileName(String spec) { return getResources().getString(tileLabelRes(spec)); }

    private int tileLabelRes(String spec) {
        switch (spec) {
            case "wifi": return R.string.tile_wifi; case "data": return R.string.tile_mobile_data;
            case "battery": return R.string.tile_battery_saver; case "bluetooth": return R.string.tile_bluetooth;
            case "camera": return R.string.tile_camera; case "airplane": return R.string.tile_airplane;
            case "silent": return R.string.tile_silent; case "vibrate": return R.string.tile_vibrate;
            case "rotation": return R.string.tile_rotation; case "nfc": return R.string.tile_nfc;
            case "reading": return R.string.tile_reading_mode; case "location": return R.string.tile_location;
            case "dark": return R.string.tile_dark_mode; case "flashlight": return R.string.tile_flashlight;
            case "dnd": return R.string.tile_dnd; case "screenshot": return R.string.tile_screenshot;
            case "hotspot": return R.string.tile_hotspot; default: return R.string.app_name;
        }
    }

    /**
     * Unknown specs fall back to ic_qs_unknown, so the picker still shows an icon.
     */
    private int tileIconRes(String spec) {
        switch (spec) {
            case "wifi": return R.drawable.ic_qs_wifi;
            case "data": return R.drawable.ic_qs_mobile_data;
            case "battery": return R.drawable.ic_qs_battery_saver;
            case "bluetooth": return R.drawable.ic_qs_bluetooth;
            case "camera": return R.drawable.ic_qs_camera;
            case "airplane": return R.drawable.ic_qs_airplane;
            case "silent": return R.drawable.ic_qs_silent;
            case "vibrate": return R.drawable.ic_qs_vibrate;
            case "rotation": return R.drawable.ic_qs_rotation;
            case "nfc": return R.drawable.ic_qs_nfc;
            case "reading": return R.drawable.ic_qs_reading;
            case "location": return R.drawable.ic_qs_location;
            case "dark": return R.drawable.ic_qs_dark;
            case "flashlight": return R.drawable.ic_qs_flashlight;
            case "dnd": return R.drawable.ic_qs_dnd;
            case "screenshot": return R.drawable.ic_qs_screenshot;
            case "hotspot": return R.drawable.ic_qs_hotspot;
            default: return R.drawable.ic_qs_unknown;
        }
    }

    private interface ColorConsumer { void accept(int color); }

    /**
     * Translucent rounded background shared by cards and the ScrollViews that wrap them.
     */
    private GradientDrawable createGibClockSectionBackground() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(dp(14));
        drawable.setColor(Color.argb(20, 255, 255, 255));
        drawable.setStroke(dp(1), Color.argb(40, 255, 255, 255));
        return drawable;
    }

    private LinearLayout createCard() {
        LinearLayout card = new LinearLayout(getContext());
        card.setOrientation(VERTICAL);
        card.setPadding(dp(12), dp(4), dp(12), dp(6));
        card.setBackground(createGibClockSectionBackground());
        return card;
    }

    /**
     * Inside a page, the card is wrapped in a ScrollView that takes over the rounded background,
     * and the card turns transparent so the background is drawn once. On the backup page the
     * scroll view wraps its content; on other pages it takes weight 1 and fills the rest of the
     * page. Without a page, the card is added to this view with the margin params.
     */
    private void addCard(LinearLayout card) {
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(4); params.bottomMargin = dp(10);
        if (activePage != null) {
            ScrollView scroll = new ScrollView(getContext());
            scroll.setFillViewport(false);
            scroll.setClipToPadding(false);
            scroll.setVerticalScrollBarEnabled(false);
            scroll.setBackground(createGibClockSectionBackground());
            scroll.setClipToOutline(true);
            card.setBackgroundColor(Color.TRANSPARENT);
            scroll.addView(card, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            LayoutParams pageParams = "backup_page".equals(activePage.getTag())
                    ? new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
                    : new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f);
            pageParams.topMargin = dp(2);
            pageParams.bottomMargin = dp(2);
            activePage.addView(scroll, pageParams);
        }
        else addView(card, params);
    }

    private GradientDrawable createSubtleRowBackground() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(Color.argb(10, 255, 255, 255));
        drawable.setCornerRadius(dp(10));
        return drawable;
    }

    private GradientDrawable createCompactButtonBackground() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(Color.argb(14, 255, 255, 255));
        drawable.setStroke(dp(1), Color.argb(35, 255, 255, 255));
        drawable.setCornerRadius(dp(12));
        return drawable;
    }

    /**
     * Uses the theme's selectableItemBackground for touch feedback. If the theme does not resolve
     * it, the background falls back to transparent. The TypedArray is recycled right after the
     * lookup.
     */
    private void styleActionButton(Button button) {
        button.setAllCaps(false);
        button.setTextSize(16f);
        button.setTextColor(GIB_TEXT_PRIMARY);
        button.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        button.setMinHeight(dp(52));
        button.setMinimumHeight(dp(52));
        button.setPadding(dp(4), dp(8), dp(4), dp(8));
        TypedArray attrs = getContext().obtainStyledAttributes(
                new int[] { android.R.attr.selectableItemBackground });
        int resourceId = attrs.getResourceId(0, 0);
        attrs.recycle();
        if (resourceId != 0) button.setBackgroundResource(resourceId);
        else button.setBackgroundColor(Color.TRANSPARENT);
        button.setStateListAnimator(null);
        button.setElevation(0f);
    }

    /**
     * Section titles use the accent colour read when they are created.
     */
    private TextView sectionTitle(int labelRes) {
        TextView label = new TextView(getContext());
        label.setText(labelRes); label.setTextColor(resolveAccentColor()); label.setTextSize(16f);
        label.setPadding(dp(2), dp(14), 0, dp(6)); return label;
    }

    /**
     * Converts dp to pixels using the display density and rounds to the nearest pixel. For
     * example, at density 2.75, dp(12) = 33.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
}
