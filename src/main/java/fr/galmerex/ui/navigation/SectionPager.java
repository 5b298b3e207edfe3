/*
 * Builds a section navigator: a header with a horizontally scrolling row of tab TextViews and an
 * optional right-edge overflow indicator, above a ViewPager whose pages are the views passed to
 * addSection. Tab clicks, selectSection and swipes all go through the ViewPager, whose
 * page-selected callback commits the index into SectionState, restyles the tabs, scrolls the
 * chosen tab into view and notifies the listener. The inner pager refuses swipes while swiping is
 * off, after a second finger goes down, or when the gesture starts on a protected view.
 * setPrimaryNavigation must run before the first addSection.
 */
package fr.galmerex.ui.navigation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

/** Section navigation with a scrollable tab row above a ViewPager. */
public final class SectionPager extends LinearLayout {
    private SectionAppearance appearance = SectionAppearance.DEFAULT;
    public interface OnSectionSelectedListener { void onSectionSelected(int section); }
    public interface GestureProtection { boolean protects(View view); }

    /**
     * Holds the committed selection; pages and tabs grow in step with its count, so index i in
     * each list names the same section.
     */
    private final SectionState state = new SectionState();
    private final FrameLayout header;
    private final HorizontalScrollView menu;
    private final LinearLayout tabRow;
    private final List<View> pages = new ArrayList<>();
    private final List<TextView> tabs = new ArrayList<>();
    private final PagerAdapter pageAdapter;
    private final NativePager body;
    private View overflow;
    private OnSectionSelectedListener listener;
    /**
     * The default protects no view, so only the swipe flag and a second finger block swipes.
     */
    private GestureProtection protection = view -> false;
    private boolean swipeEnabled;
    private boolean primaryNavigation;

    public SectionPager(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(appearance.backgroundColor);
        header = new FrameLayout(context);
        menu = new HorizontalScrollView(context);
        menu.setHorizontalScrollBarEnabled(false);
        tabRow = new LinearLayout(context);
        tabRow.setOrientation(HORIZONTAL);
        menu.addView(tabRow, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        header.addView(menu, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // The secondary-level height is 52dp; setPrimaryNavigation edits these same layout params
        // to 76dp.
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, dp(52)));
        pageAdapter = new PagerAdapter() {
            @Override public int getCount() { return pages.size(); }
            @Override public Object instantiateItem(ViewGroup container, int position) {
                View page = pages.get(position);
                // Pages stay in the list for good: destroyItem only detaches them, so a detached
                // page is re-added here, while one still in this container is returned as is.
                if (page.getParent() == null) {
                    container.addView(page, new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                } else if (page.getParent() != container) {
                    // A view with another parent cannot be added to the container, so this case is
                    // rejected outright.
                    throw new IllegalStateException("Page attached outside SectionPager");
                }
                return page;
            }
            @Override public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
            @Override public boolean isViewFromObject(View view, Object object) { return view == object; }
        };
        body = new NativePager(context);
        body.setAdapter(pageAdapter);
        body.setOffscreenPageLimit(1);
        // Selection is committed only here, so user swipes and setCurrentItem calls share one
        // path.
        body.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override public void onPageSelected(int position) { commitSelection(position); }
        });
        addView(body, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

        menu.setOnScrollChangeListener((view, x, y, oldX, oldY) -> updateOverflow());
        // After the menu is resized, the selected tab is scrolled back into view without
        // animation.
        menu.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop,
                oldRight, oldBottom) -> { updateOverflow(); revealSelected(false); });
        tabRow.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop,
                oldRight, oldBottom) -> updateOverflow());
    }

    public void setAppearance(SectionAppearance appearance) {
        // updateTabs then reapplies text colors, icon tints and fresh underline drawables.
        this.appearance = appearance == null ? SectionAppearance.DEFAULT : appearance;
        setBackgroundColor(this.appearance.backgroundColor);
        updateTabs();
    }
    public int getCurrentSection() { return state.getSelected(); }
    public int getSectionCount() { return state.getCount(); }
    public void setSwipeEnabled(boolean enabled) {
        swipeEnabled = enabled;
        // Turning swipes off mid-drag would leave the pager between pages, so it snaps back to the
        // committed section.
        if (!enabled) body.restoreCurrentSection();
    }
    public boolean isSwipeEnabled() { return swipeEnabled; }

    /** Switches to taller tabs with optional top icons; must be called before any section is added. */
    public void setPrimaryNavigation(boolean primaryNavigation) {
        // Tabs are styled once, when addSection creates them, so switching levels later would
        // leave existing tabs in the other style.
        if (state.getCount() != 0) {
            throw new IllegalStateException("Navigation level must be selected before adding sections");
        }
        this.primaryNavigation = primaryNavigation;
        ViewGroup.LayoutParams headerParams = header.getLayoutParams();
        headerParams.height = dp(primaryNavigation ? 76 : 52);
        header.setLayoutParams(headerParams);
    }
    public boolean isPrimaryNavigation() { return primaryNavigation; }

    public void setNavigationVisible(boolean visible) {
        header.setVisibility(visible ? VISIBLE : GONE);
    }
    public boolean isNavigationVisible() { return header.getVisibility() != GONE; }
    public void setOnSectionSelectedListener(OnSectionSelectedListener listener) {
        this.listener = listener;
    }
    public void setGestureProtection(GestureProtection protection) {
        this.protection = protection == null ? view -> false : protection;
    }

    public void setRightOverflowIndicator(View indicator) {
        // header.addView would fail on a view that already has a parent.
        if (indicator != null && indicator.getParent() != null) {
            throw new IllegalArgumentException("Indicator already attached");
        }
        View old = overflow;
        if (old != null) header.removeView(old);
        overflow = indicator;
        if (indicator != null) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.RIGHT);
            header.addView(indicator, params);
            indicator.setVisibility(INVISIBLE);
            // Clicking the indicator scrolls toward the next tab cut off on the right.
            indicator.setOnClickListener(view -> revealNextHidden());
        }
        post(this::updateOverflow);
    }

    public void addSection(CharSequence title, View page) { addSection(title, 0, page); }

    public void addSection(CharSequence title, int iconResId, View page) {
        if (page == null || page.getParent() != null) {
            throw new IllegalArgumentException("Page already attached or null");
        }
        // The new index equals the count before adding and is captured by the click listener; the
        // third section added gets index 2.
        int section = state.getCount();
        TextView tab = new TextView(getContext());
        tab.setText(title);
        tab.setGravity(Gravity.CENTER);
        tab.setFocusable(true);
        tab.setOnClickListener(view -> selectSection(section, true));
        if (primaryNavigation) {
            tab.setTextSize(11);
            tab.setMaxLines(2);
            tab.setMinLines(1);
            tab.setPadding(dp(12), dp(2), dp(12), dp(3));
            tab.setMinWidth(dp(72));
            tab.setCompoundDrawablePadding(dp(5));
            // Icons appear only in primary mode with a non-zero id; mutate lets updateTabs tint
            // this tab's icon without changing other drawables loaded from the same resource.
            if (iconResId != 0) {
                Drawable icon = getContext().getDrawable(iconResId);
                if (icon != null) {
                    tab.setCompoundDrawablesRelativeWithIntrinsicBounds(
                            null, icon.mutate(), null, null);
                }
            }
        } else {
            tab.setTextSize(15);
            tab.setSingleLine(true);
            tab.setPadding(dp(16), 0, dp(16), 0);
            tab.setMinWidth(dp(64));
        }
        tabRow.addView(tab, new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        tabs.add(tab);
        pages.add(page);
        state.addSection();
        pageAdapter.notifyDataSetChanged();
        // A limit of size minus one keeps every page attached: 4 pages give limit 3, a single page
        // keeps the minimum of 1.
        body.setOffscreenPageLimit(Math.max(1, pages.size() - 1));
        // addSection has already set the state to 0, so select(0) returns false and the listener
        // is not called for this initial selection.
        if (pages.size() == 1) body.setCurrentItem(0, false);
        updateTabs();
        post(this::updateOverflow);
    }

    public void selectSection(int index, boolean animated) {
        // Out-of-range and current indexes are ignored; the state changes only later, when the
        // pager reports the page to commitSelection.
        if (index < 0 || index >= state.getCount() || index == state.getSelected()) return;
        body.setCurrentItem(index, animated);
    }

    public void showAdjacentSection(int direction) {
        if (direction == 0 || state.getSelected() < 0) return;
        // Only the sign counts, so -3 moves back one; at either end nothing happens, with no
        // wrap-around.
        int next = state.getSelected() + Integer.signum(direction);
        if (next >= 0 && next < state.getCount()) selectSection(next, true);
    }

    private void commitSelection(int index) {
        // select rejects the current or an out-of-range index, so the listener hears only real
        // changes.
        if (!state.select(index)) return;
        updateTabs();
        // Posted so the scroll uses tab bounds after the restyle, since the bold typeface can
        // change widths.
        post(() -> revealSelected(true));
        if (listener != null) listener.onSectionSelected(index);
    }

    private void updateTabs() {
        for (int i = 0; i < tabs.size(); i++) {
            TextView tab = tabs.get(i);
            boolean active = i == state.getSelected();
            tab.setSelected(active);
            int foreground = active ? appearance.activeTextColor : appearance.inactiveTextColor;
            tab.setTextColor(foreground);
            tab.setTypeface(null, active ? Typeface.BOLD : Typeface.NORMAL);
            if (primaryNavigation) {
                Drawable[] drawables = tab.getCompoundDrawablesRelative();
                // Index 1 is the top icon set in addSection; it takes the text color.
                if (drawables[1] != null) drawables[1].setTint(foreground);
            }
            tab.setBackground(new TabUnderlineDrawable(active));
        }
    }

    private void updateOverflow() {
        if (overflow == null) return;
        // With a 600px row and a 360px menu, scrollX 200 shows it (600 > 560), while scrollX 240
        // hides it (600 > 600 fails).
        overflow.setVisibility(SectionState.hasHiddenRight(tabRow.getWidth(),
                menu.getWidth(), menu.getScrollX()) ? VISIBLE : INVISIBLE);
    }

    private void revealSelected(boolean animated) {
        if (state.getSelected() >= 0) reveal(tabs.get(state.getSelected()), animated);
    }

    /**
     * Finds the smallest scroll that fits target in the viewport, treating a visible indicator as
     * covering the right edge.
     */
    private void reveal(View target, boolean animated) {
        int left = menu.getScrollX();
        int indicatorWidth = overflow != null && overflow.getVisibility() == VISIBLE
                ? overflow.getWidth() : 0;
        if (target.getLeft() < left) {
            left = target.getLeft();
        } else if (target.getRight() > left + menu.getWidth() - indicatorWidth) {
            // With menu 360, indicator 40, scrollX 0 and tab 300..420: 420 exceeds 320, so left
            // becomes 420 - 360 + 40 = 100.
            left = target.getRight() - menu.getWidth() + indicatorWidth;
        }
        // A tab wider than the usable width is aligned to its left edge so the start of its title
        // stays visible.
        if (target.getWidth() > menu.getWidth() - indicatorWidth) left = target.getLeft();
        int maximum = Math.max(0, tabRow.getWidth() - menu.getWidth());
        // Clamped to the valid scroll range; a row narrower than the menu gives maximum 0.
        left = Math.max(0, Math.min(left, maximum));
        if (animated) menu.smoothScrollTo(left, 0);
        else menu.scrollTo(left, 0);
        updateOverflow();
    }

    private void revealNextHidden() {
        int right = menu.getScrollX() + menu.getWidth()
                - (overflow == null ? 0 : overflow.getWidth());
        for (View tab : tabs) {
            if (tab.getRight() > right) {
                int leftEdge = tab.getLeft();
                // Moving at least 48dp past the current scroll makes each click advance even when
                // the hidden tab's left edge is already in view; the result is capped at the
                // maximum scroll.
                int minimumTarget = menu.getScrollX() + dp(48);
                int target = Math.min(Math.max(leftEdge, minimumTarget),
                        Math.max(0, tabRow.getWidth() - menu.getWidth()));
                menu.smoothScrollTo(target, 0);
                return;
            }
        }
    }

    /**
     * Decides once per gesture, at ACTION_DOWN, whether swiping may start; gestureBlocked keeps
     * that decision until ACTION_UP or ACTION_CANCEL.
     */
    private final class NativePager extends ViewPager {
        NativePager(Context context) { super(context); }
        private boolean gestureBlocked;

        @Override public boolean onInterceptTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    gestureBlocked = !swipeEnabled
                            || protectsDown(this, event.getRawX(), event.getRawY());
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    // A second finger blocks the rest of the gesture, so multi-touch inside pages
                    // never turns into a page swipe.
                    gestureBlocked = true;
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (gestureBlocked) {
                        gestureBlocked = false;
                        return false;
                    }
                    break;
            }
            if (gestureBlocked || !swipeEnabled) return false;
            try {
                return super.onInterceptTouchEvent(event);
            } catch (IllegalArgumentException ignored) {
                return false;
            }
        }

        @Override public boolean onTouchEvent(MotionEvent event) {
            // Blocked gestures stay unconsumed, but the flag is still reset at the gesture's end.
            if (gestureBlocked || !swipeEnabled) {
                if (event.getActionMasked() == MotionEvent.ACTION_UP
                        || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    gestureBlocked = false;
                }
                return false;
            }
            try {
                boolean consumed = super.onTouchEvent(event);
                if (event.getActionMasked() == MotionEvent.ACTION_UP
                        || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    gestureBlocked = false;
                }
                return consumed;
            } catch (IllegalArgumentException ignored) {
                gestureBlocked = false;
                return false;
            }
        }

        /**
         * Called when swiping is turned off mid-drag, to snap back from a partial page offset to
         * the committed section: setting the current item again is a no-op in ViewPager, while a
         * cancelled drag scrolls back to it.
         */
        void restoreCurrentSection() {
            gestureBlocked = false;
            // A synthetic cancel at zero time and position ends any drag in ViewPager's own
            // handling, then is recycled.
            MotionEvent cancel = MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_CANCEL, 0f, 0f, 0);
            super.onTouchEvent(cancel);
            cancel.recycle();
            int section = state.getSelected();
            // The range check skips the reset when there are no sections and the state holds -1.
            if (section >= 0 && section < pages.size()) setCurrentItem(section, false);
        }
    }

    /**
     * Draws a 3dp bar in activeTabColor along the bottom of an active tab, inset 12dp per side;
     * inactive instances draw nothing.
     */
    private final class TabUnderlineDrawable extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final boolean active;
        TabUnderlineDrawable(boolean active) { this.active = active; }
        @Override public void draw(Canvas canvas) {
            if (!active) return;
            Rect bounds = getBounds();
            paint.setColor(appearance.activeTabColor);
            int horizontalInset = dp(12);
            int height = dp(3);
            // Math.max keeps the right edge from falling left of the start on tabs narrower than
            // 24dp.
            canvas.drawRect(bounds.left + horizontalInset, bounds.bottom - height,
                    Math.max(bounds.left + horizontalInset, bounds.right - horizontalInset),
                    bounds.bottom, paint);
        }
        @Override public void setAlpha(int alpha) {}
        @Override public void setColorFilter(ColorFilter filter) {
            paint.setColorFilter(filter);
        }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }

    /**
     * Depth-first search down from view, comparing the raw touch point with each view's visible
     * area in screen coordinates.
     */
    private boolean protectsDown(View view, float rawX, float rawY) {
        // A view that is not VISIBLE is skipped with all its children.
        if (view.getVisibility() != VISIBLE) return false;
        Rect visible = new Rect();
        if (!view.getLocalVisibleRect(visible)) return false;
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        visible.offset(location[0], location[1]);
        // A SeekBar protects any touch within 12dp above or below its visible area, whatever the x
        // position.
        if (view instanceof SeekBar && rawY >= visible.top - dp(12) && rawY <= visible.bottom + dp(12)) {
            return true;
        }
        // Other views protect only when the touch is inside them and the GestureProtection
        // callback accepts them.
        if (visible.contains((int) rawX, (int) rawY) && protection.protects(view)) return true;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (protectsDown(group.getChildAt(i), rawX, rawY)) return true;
            }
        }
        return false;
    }

    /**
     * At density 2.75, 52dp gives round(143.0) = 143 pixels.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
}
