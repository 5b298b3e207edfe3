/*
 * Lays a flat list of tiles out in pages of fixed columns by rows and shows them in a horizontally
 * paged view, with a text line under it for the current page when there are several pages.
 * setTiles drops nulls, works out the page count and calls rebuildPages. rebuildPages throws away
 * every page and TileView and builds new ones, recording each tile's view in tileViews so refresh
 * and width changes can reach them. A tap on a tile schedules three delayed refreshes of every
 * tile. In preview mode swiping and all tile input are turned off.
 */
package fr.evvoto.panosp.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import fr.evvoto.panosp.R;
import fr.evvoto.panosp.tiles.PanTile;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class TileGridView extends LinearLayout {

    /**
     * Delays after a tap at which every tile is re-read; three staggered passes pick up tile state
     * that settles at different times.
     */
    private static final long REFRESH_FAST_MS = 250;
    private static final long REFRESH_MEDIUM_MS = 850;
    private static final long REFRESH_SLOW_MS = 1700;

    private final List<PanTile> allTiles = new ArrayList<>();
    /**
     * Insertion-ordered map from tile to its current view, emptied and refilled on each rebuild.
     * If the same tile appears twice in the list, only its last view is kept here and refreshed.
     */
    private final Map<PanTile, TileView> tileViews = new LinkedHashMap<>();
    /**
     * One prebuilt layout per page; the adapter hands these out instead of inflating views.
     */
    private final List<View> pages = new ArrayList<>();
    private final TilePager pager;
    private final TextView pageIndicator;
    private final int columns;
    private final int rows;
    private final int requestedTileSizeDp;
    private final int tileCornerRadiusDp;
    private final boolean previewMode;
    /**
     * Starts at 1 so the page indicator stays hidden until setTiles runs.
     */
    private int pageCount = 1;
    private int currentPage;

    /**
     * Serves the prebuilt pages. Returning POSITION_NONE from getItemPosition makes the pager drop
     * and re-add every page whenever the data set changes.
     */
    private final PagerAdapter pageAdapter = new PagerAdapter() {
        @Override public int getCount() { return pages.size(); }

        @Override public Object instantiateItem(ViewGroup container, int position) {
            View page = pages.get(position);
            // The page may still be attached from an earlier instantiate; adding a view that
            // already has a parent would throw.
            if (page.getParent() == null) {
                container.addView(page, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            return page;
        }

        @Override public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override public int getItemPosition(Object object) { return POSITION_NONE; }

        @Override public boolean isViewFromObject(View view, Object object) { return view == object; }
    };

    public TileGridView(Context context, int columns, int rows, int tileSizeDp, int tileCornerRadiusDp) {
        this(context, columns, rows, tileSizeDp, tileCornerRadiusDp, false);
    }

    public TileGridView(Context context, int columns, int rows, int tileSizeDp, int tileCornerRadiusDp, boolean previewMode) {
        super(context);
        // Clamped to at least 1 so page capacity and the row ceiling division never divide by
        // zero.
        this.columns = Math.max(1, columns);
        this.rows = Math.max(1, rows);
        this.requestedTileSizeDp = tileSizeDp;
        this.tileCornerRadiusDp = tileCornerRadiusDp;
        this.previewMode = previewMode;
        setOrientation(VERTICAL);

        pager = new TilePager(context);
        // In preview mode the pager ignores swipes and stays on its current page.
        pager.setPagingEnabled(!previewMode);
        pager.setAdapter(pageAdapter);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override public void onPageSelected(int position) {
                currentPage = position;
                updatePageIndicator();
            }
        });
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        pageIndicator = new TextView(context);
        pageIndicator.setTextColor(PanOSPTheme.TEXT_SECONDARY);
        pageIndicator.setTextSize(11f);
        pageIndicator.setGravity(Gravity.CENTER);
        pageIndicator.setPadding(0, 0, 0, dp(2));
        addView(pageIndicator, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // pageCount is still 1 here, so this hides the indicator.
        updatePageIndicator();
    }

    public void setTiles(Iterable<PanTile> tiles) {
        allTiles.clear();
        if (tiles != null) {
            for (PanTile tile : tiles) {
                if (tile != null) {
                    allTiles.add(tile);
                }
            }
        }
        int capacity = getPageCapacity();
        // Ceiling division with a floor of one page. For example, 9 tiles with a 4 by 2 grid
        // (capacity 8) give (9 + 7) / 8 = 2 pages, and no tiles still give 1 page.
        pageCount = Math.max(1, (allTiles.size() + capacity - 1) / capacity);
        // Keeps the selected page in range when the list shrinks.
        currentPage = Math.min(currentPage, pageCount - 1);
        rebuildPages();
    }

    public void refresh() {
        for (TileView tile : tileViews.values()) {
            tile.refresh();
        }
    }

    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw) {
            applyResponsiveTileSize(w);
            pager.requestLayout();
        }
    }

    private void rebuildPages() {
        // Detaching the adapter first makes the pager let go of the old pages before the list they
        // come from is cleared.
        pager.setAdapter(null);
        pages.clear();
        tileViews.clear();

        int capacity = getPageCapacity();
        for (int page = 0; page < pageCount; page++) {
            LinearLayout pageLayout = new LinearLayout(getContext());
            pageLayout.setOrientation(VERTICAL);
            int start = page * capacity;
            int end = Math.min(start + capacity, allTiles.size());
            int pageTileCount = Math.max(0, end - start);
            // An empty first page gets 0 rows, so it is built as an empty layout.
            int pageRows = getRowsForTileCount(pageTileCount);
            for (int row = 0; row < pageRows; row++) {
                LinearLayout rowLayout = createRow();
                for (int column = 0; column < columns; column++) {
                    int index = start + row * columns + column;
                    // Slots after the last tile get an invisible placeholder with the same weight,
                    // so tiles in a short last row keep the same width as tiles in full rows.
                    if (index < end) {
                        PanTile tile = allTiles.get(index);
                        TileView tileView = createTileView(tile);
                        rowLayout.addView(tileView);
                        tileViews.put(tile, tileView);
                    } else {
                        LinearLayout empty = new LinearLayout(getContext());
                        empty.setVisibility(INVISIBLE);
                        rowLayout.addView(empty, createCellLayoutParams());
                    }
                }
                pageLayout.addView(rowLayout);
            }
            pages.add(pageLayout);
        }
        if (pages.isEmpty()) {
            LinearLayout empty = new LinearLayout(getContext());
            empty.setOrientation(VERTICAL);
            pages.add(empty);
        }
        pager.setAdapter(pageAdapter);
        // Keeps every page attached so none is destroyed while swiping. For example, 3 pages give
        // a limit of 2.
        pager.setOffscreenPageLimit(Math.max(1, pages.size() - 1));
        pager.setCurrentItem(Math.min(currentPage, pages.size() - 1), false);
        updatePageIndicator();
        // Before the first layout getWidth is 0, and the requested size is applied unchanged.
        applyResponsiveTileSize(getWidth());
        pager.requestLayout();
    }

    private void updatePageIndicator() {
        if (pageCount <= 1) {
            pageIndicator.setVisibility(GONE);
            return;
        }
        pageIndicator.setVisibility(VISIBLE);
        // Shows the page number counted from 1 and the total through the string resource.
        pageIndicator.setText(getContext().getString(R.string.tile_page_indicator, currentPage + 1, pageCount));
    }

    private int getPageCapacity() {
        return Math.max(1, columns * rows);
    }

    private int getRowsForTileCount(int tileCount) {
        if (tileCount <= 0) {
            return 0;
        }
        // Ceiling division capped at rows; for example, 5 tiles in 4 columns need 2 rows.
        int detectedRows = (tileCount + columns - 1) / columns;
        return Math.max(1, Math.min(rows, detectedRows));
    }

    private LinearLayout createRow() {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        LayoutParams rowParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        rowParams.bottomMargin = dp(6);
        row.setLayoutParams(rowParams);
        return row;
    }

    /**
     * Builds one cell at the requested size. Outside preview mode a click always schedules
     * refreshes, while a long click does so only when the tile reports it handled the press. That
     * result is also returned to the view system.
     */
    private TileView createTileView(PanTile tile) {
        TileView tileView = new TileView(getContext());
        tileView.setLayoutParams(createCellLayoutParams());
        tileView.applyVisualStyle(requestedTileSizeDp, tileCornerRadiusDp);
        tileView.bind(tile);
        if (previewMode) {
            tileView.setClickable(false);
            tileView.setFocusable(false);
            tileView.setLongClickable(false);
        } else {
            tileView.setOnClickListener(v -> {
                tile.handleClick();
                scheduleStateRefreshes();
            });
            tileView.setOnLongClickListener(v -> {
                boolean handled = tile.handleLongClick();
                if (handled) {
                    scheduleStateRefreshes();
                }
                return handled;
            });
        }
        return tileView;
    }

    private void applyResponsiveTileSize(int parentWidth) {
        int effectiveSizeDp = requestedTileSizeDp;
        if (parentWidth > 0) {
            // Width per column less an 8dp gutter, never below 40dp, converted back to dp. For
            // example, at 1080 px wide with 4 columns and density 3: 270 - 24 = 246 px, which is
            // 82 dp.
            int maxByWidth = Math.round((float) Math.max(dp(40), parentWidth / columns - dp(8))
                    / getResources().getDisplayMetrics().density);
            // Only ever shrinks: a requested size of 53 stays 53 when 82 dp would fit.
            effectiveSizeDp = Math.min(requestedTileSizeDp, maxByWidth);
        }
        for (TileView tileView : tileViews.values()) {
            tileView.applyVisualStyle(effectiveSizeDp, tileCornerRadiusDp);
        }
    }

    private void scheduleStateRefreshes() {
        // Callbacks are posted on this view. Each one refreshes whatever views tileViews holds
        // when it runs, and repeated taps stack further callbacks.
        postDelayed(this::refresh, REFRESH_FAST_MS);
        postDelayed(this::refresh, REFRESH_MEDIUM_MS);
        postDelayed(this::refresh, REFRESH_SLOW_MS);
    }

    private LinearLayout.LayoutParams createCellLayoutParams() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
        // 2dp on each side leaves 4dp between neighbours. Width 0 with weight 1 splits the row
        // equally between its cells.
        int margin = dp(4) / 2;
        params.setMargins(margin, 0, margin, 0);
        return params;
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * ViewPager that can have swiping switched off and that takes its height from its tallest
     * page.
     */
    private final class TilePager extends ViewPager {
        private boolean pagingEnabled = true;

        TilePager(Context context) {
            super(context);
            setOverScrollMode(OVER_SCROLL_NEVER);
        }

        void setPagingEnabled(boolean pagingEnabled) {
            this.pagingEnabled = pagingEnabled;
        }

        @Override public boolean onInterceptTouchEvent(MotionEvent ev) {
            if (!pagingEnabled) {
                return false;
            }
            try {
                return super.onInterceptTouchEvent(ev);
            } catch (IllegalArgumentException ignored) {
                return false;
            }
        }

        @Override public boolean onTouchEvent(MotionEvent ev) {
            if (!pagingEnabled) {
                return false;
            }
            try {
                return super.onTouchEvent(ev);
            } catch (IllegalArgumentException ignored) {
                return false;
            }
        }

        @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int maxChildHeight = 0;
            // Each page is measured at the exact pager width with unbounded height, so it reports
            // its natural height.
            int childWidth = MeasureSpec.makeMeasureSpec(Math.max(0, width), MeasureSpec.EXACTLY);
            int childHeight = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            for (View page : pages) {
                page.measure(childWidth, childHeight);
                maxChildHeight = Math.max(maxChildHeight, page.getMeasuredHeight());
            }
            // The tallest page's height, at least 1 px, becomes the exact height, so every page
            // fits and the pager never measures to zero.
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Math.max(1, maxChildHeight), MeasureSpec.EXACTLY));
        }
    }
}
