/*
 * Base type for panel tiles. Subclasses supply the status and tap handling, while this class turns
 * the spec, the label resource and the status into display strings.
 */
package fr.evvoto.panosp.tiles;

import android.content.Context;

import fr.evvoto.panosp.R;

public abstract class PanTile {
    private final String spec;
    private final int labelRes;
    protected final Context context;

    protected PanTile(Context context, String spec, int labelRes) {
        this.context = context;
        this.spec = spec;
        this.labelRes = labelRes;
    }

    public String getSpec() {
        return spec;
    }

    public String getLabel() {
        return context.getString(labelRes);
    }

    public String getStateLabel() {
        // UNAVAILABLE and any unmatched value share the unavailable string by falling through to
        // default.
        switch (getStatus()) {
            case ACTIVE:
                return context.getString(R.string.tile_state_on);
            case INACTIVE:
                return context.getString(R.string.tile_state_off);
            case UNAVAILABLE:
            default:
                return context.getString(R.string.tile_state_unavailable);
        }
    }

    public String getDisplayText() {
        // Joins the label and the state label with a newline, so the label text sits on the first
        // line and the on, off or unavailable text on the second.
        return getLabel() + "\n" + getStateLabel();
    }

    public abstract TileStatus getStatus();

    public abstract void handleClick();

    public boolean handleLongClick() {
        return false;
    }
}
