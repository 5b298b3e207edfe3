/*
 * Holds an immutable set of five color ints that SectionPager reads for its background, tab text,
 * icon tints and active underline. DEFAULT replaces a null appearance.
 */
package fr.galmerex.ui.navigation;

/** Ready-made or application-provided section tab colors. */
public final class SectionAppearance {
    public static final SectionAppearance DEFAULT = new SectionAppearance(
            0xFF101216,
            0xFF9DC9C2,
            0xFFECEFF4,
            0xFF283C3B,
            0xFF101216);

    public final int backgroundColor;
    public final int activeTabColor;
    public final int activeTextColor;
    public final int inactiveTextColor;
    public final int inactiveTabColor;

    /**
     * Parameters list both text colors before the tab colors, unlike the field order, so
     * positional calls such as DEFAULT must follow this signature.
     */
    public SectionAppearance(
            int backgroundColor,
            int activeTextColor,
            int inactiveTextColor,
            int activeTabColor,
            int inactiveTabColor) {
        this.backgroundColor = backgroundColor;
        this.activeTextColor = activeTextColor;
        this.inactiveTextColor = inactiveTextColor;
        this.activeTabColor = activeTabColor;
        this.inactiveTabColor = inactiveTabColor;
    }
}
