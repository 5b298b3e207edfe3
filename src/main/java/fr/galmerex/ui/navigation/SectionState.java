package fr.galmerex.ui.navigation;

/** Section count and selection state used by {@link SectionPager}. */
public final class SectionState {
    private int count;
    /**
     * -1 means no sections; the first addSection selects 0, so selected is never negative once
     * count is positive.
     */
    private int selected = -1;

    public int getCount() { return count; }
    public int getSelected() { return selected; }
    public void addSection() {
        count++;
        if (selected < 0) selected = 0;
    }

    public boolean select(int index) {
        if (index < 0 || index >= count || index == selected) return false;
        selected = index;
        return true;
    }

    /**
     * Steps one section by the sign of direction; at either end the current selection is returned,
     * and -1 when empty.
     */
    public int adjacent(int direction) {
        if (count == 0) return -1;
        int target = selected + Integer.signum(direction);
        return target < 0 || target >= count ? selected : target;
    }

    public static boolean isHorizontalSwipe(float dx, float dy, float threshold) {
        // Horizontal only if dx reaches the threshold and exceeds dy by over 15%; for dy 20, dx
        // must be above 23.
        return Math.abs(dx) >= threshold && Math.abs(dx) > Math.abs(dy) * 1.15f;
    }

    /** Whether the content extends past the right edge of the visible scroll area. */
    public static boolean hasHiddenRight(int contentWidth, int viewWidth, int scrollX) {
        // A zero-width view is not yet laid out, so nothing counts as hidden.
        return viewWidth > 0 && contentWidth > scrollX + viewWidth;
    }
}
