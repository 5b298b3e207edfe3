/*
 * Builds a vertical settings list of four tappable rows (background type, first colour, second
 * colour, gradient direction) that edits an immutable BackgroundConfig through dialogs and reports
 * accepted values to an OnBackgroundChangedListener. Each dialog is registered through manage,
 * which records it as the single active dialog with an optional rollback. Its buttons, its cancel
 * listener and dismissDialogs all close it through finishDialog, which clears that state before
 * running the chosen action. New values flow through publish, which stores the config, redraws the
 * rows via refresh and notifies the listener, while setConfig replaces the value from outside
 * without notifying. Opening any dialog first dismisses the previous one with its rollback.
 */
package fr.galmerex.ui.background;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import fr.galmerex.colorpicker.SvColorPicker;
import fr.galmerex.ui.R;

import java.util.Objects;

public final class BackgroundSelector extends LinearLayout {
    /**
     * Called after each value published by this view, including every live tap in the direction
     * dialog and the revert when that dialog is cancelled; setConfig does not call it.
     */
    public interface OnBackgroundChangedListener {
        void onBackgroundChanged(BackgroundConfig config);
    }

    /**
     * Title strings indexed directly by a config's direction value in refresh and in the direction
     * dialog, so the entries must stay in the numeric order of the direction constants; the dialog
     * lays its buttons out in its own order.
     */
    private static final int[] DIRECTIONS = { R.string.gib_ui_background_top_bottom,
            R.string.gib_ui_background_left_right, R.string.gib_ui_background_bottom_top,
            R.string.gib_ui_background_right_left, R.string.gib_ui_background_center_out,
            R.string.gib_ui_background_out_center };
    private final TextView typeValue, color1Summary, color2Summary, directionValue;
    /**
     * color2Row and directionRow are the row layouts themselves, hidden together for solid
     * backgrounds.
     */
    private final View color1Swatch, color2Swatch, color2Row, directionRow;
    private OnBackgroundChangedListener listener;
    private BackgroundConfig config;
    /**
     * At most one dialog is open at a time; activeDialog identifies it, and rollback holds what
     * dismissDialogs runs to undo its live changes, or null when it made none.
     */
    private Dialog activeDialog;
    private Runnable rollback;
    /**
     * Frames of the open direction dialog, kept only so setAccentColor can recolour their borders;
     * cleared when the dialog closes.
     */
    private FrameLayout[] directionFrames;
    private int accentColor;

    public BackgroundSelector(Context context, BackgroundConfig config, int accentColor) {
        super(context);
        this.config = Objects.requireNonNull(config, "config");
        this.accentColor = accentColor;
        setOrientation(VERTICAL);
        // Rows are added in a fixed order, so child indices 2 and 3 below are the second-colour
        // and direction rows; reordering these calls breaks those lookups.
        typeValue = addRow(R.string.gib_ui_background_type, null, v -> showTypeDialog());
        color1Swatch = new View(context);
        color1Summary = addRow(R.string.gib_ui_background_color_1, color1Swatch, v -> showColorDialog(false));
        color2Swatch = new View(context);
        color2Summary = addRow(R.string.gib_ui_background_color_2, color2Swatch, v -> showColorDialog(true));
        // Summaries start empty, which hides their text views until a caller supplies text.
        setColor1Summary(null);
        setColor2Summary(null);
        color2Row = getChildAt(2);
        directionValue = addRow(R.string.gib_ui_background_gradient_type, null, v -> showDirectionDialog());
        directionRow = getChildAt(3);
        refresh();
    }

    public BackgroundConfig getConfig() {
        return config;
    }

    public int getAccentColor() {
        return accentColor;
    }

    public void setAccentColor(int accentColor) {
        this.accentColor = accentColor;
        // Rebuilds each open direction frame's border in the new colour, reading back the
        // selection that directionFrame stored in the frame's selected state.
        if (directionFrames != null)
            for (FrameLayout frame : directionFrames)
                directionFrame(frame, frame.isSelected());
        // Recolours the buttons, check marks and sliders already inside the open dialog's window.
        if (activeDialog != null && activeDialog.getWindow() != null)
            tintAccentControls(activeDialog.getWindow().getDecorView());
    }

    public void setColor1Summary(CharSequence summary) {
        setSummary(color1Summary, summary);
    }

    public void setColor2Summary(CharSequence summary) {
        setSummary(color2Summary, summary);
    }

    private void setSummary(TextView view, CharSequence text) {
        view.setText(text);
        // Null and empty text both collapse the summary line, so the row shows only its title.
        view.setVisibility(text == null || text.length() == 0 ? GONE : VISIBLE);
    }

    private void tintAccentControls(View view) {
        // Walks the whole view tree depth first; a ViewGroup is searched for children after its
        // own tint check.
        if (view instanceof Button)
            ((Button) view).setTextColor(accentColor);
        else if (view instanceof CheckedTextView)
            ((CheckedTextView) view).setCheckMarkTintList(new ColorStateList(
                    new int[][] { new int[] { android.R.attr.state_checked }, new int[0] },
                    new int[] { accentColor, 0xA0FFFFFF }));
        else if (view instanceof SeekBar) {
            SeekBar bar = (SeekBar) view;
            bar.setProgressTintList(ColorStateList.valueOf(accentColor));
            bar.setThumbTintList(ColorStateList.valueOf(accentColor));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) tintAccentControls(group.getChildAt(i));
        }
    }

    public void setConfig(BackgroundConfig value) {
        Objects.requireNonNull(value, "config");
        // An equal value returns early, so an open dialog stays up and nothing is redrawn.
        if (value.equals(config)) return;
        // Any open dialog is dropped without its rollback, since restoring its original would
        // overwrite the new value.
        finishDialog(activeDialog, null);
        config = value;
        refresh();
    }

    public void setOnBackgroundChangedListener(OnBackgroundChangedListener listener) {
        this.listener = listener;
    }

    public void dismissDialogs() {
        // Runs the rollback, so an open direction dialog restores and publishes the config it
        // started from; the type and colour dialogs have no rollback and just close.
        finishDialog(activeDialog, rollback);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Closing dialogs here keeps them from outliving the view and reverts any direction
        // preview.
        dismissDialogs();
        super.onDetachedFromWindow();
    }

    private void publish(BackgroundConfig value) {
        config = value;
        refresh();
        // config and the rows are updated before the listener runs, so a listener that reads
        // getConfig sees the new value.
        if (listener != null) listener.onBackgroundChanged(value);
    }

    /**
     * Returns only the summary label; the title is fixed. The whole row is clickable and
     * focusable, and a preview view, when given, sits centred at 26dp inside a 48dp slot.
     */
    private TextView addRow(int title, View preview, View.OnClickListener onClick) {
        LinearLayout row = new LinearLayout(getContext());
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(8), 0, 0, 0);
        row.setMinimumHeight(dp(64));
        row.setOnClickListener(onClick);
        row.setFocusable(true);
        LinearLayout text = new LinearLayout(getContext());
        text.setOrientation(VERTICAL);
        text.setPadding(0, dp(16), 0, dp(16));
        label(text, title, 16);
        // Passing 0 leaves the summary without text, because label skips setText for 0.
        TextView summary = label(text, 0, 14);
        summary.setTextColor(getContext().getColor(R.color.gib_ui_background_text_secondary));
        summary.setMaxLines(10);
        row.addView(text, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        if (preview != null) {
            FrameLayout slot = new FrameLayout(getContext());
            slot.addView(preview, new FrameLayout.LayoutParams(dp(26), dp(26), Gravity.CENTER));
            LayoutParams params = new LayoutParams(dp(48), dp(48));
            params.leftMargin = dp(16);
            row.addView(slot, params);
        }
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return summary;
    }

    private void refresh() {
        typeValue.setText(
                config.type == BackgroundConfig.SOLID
                        ? R.string.gib_ui_background_solid
                        : R.string.gib_ui_background_gradient);
        // config.direction must be a valid index into DIRECTIONS; a value outside it throws here.
        directionValue.setText(DIRECTIONS[config.direction]);
        swatch(color1Swatch, config.color1);
        swatch(color2Swatch, config.color2);
        // Solid backgrounds use only color1, so the second-colour and direction rows are hidden,
        // though the color2 swatch is still updated.
        int visibility = config.type == BackgroundConfig.SOLID ? GONE : VISIBLE;
        color2Row.setVisibility(visibility);
        directionRow.setVisibility(visibility);
    }

    private void swatch(View view, int color) {
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.OVAL);
        shape.setColor(color);
        // Each call builds a fresh oval drawable outlined by a 1dp grey stroke.
        shape.setStroke(dp(1), 0xFF888888);
        view.setBackground(shape);
    }

    private void showTypeDialog() {
        // Opening a new dialog first closes the current one and runs its rollback.
        dismissDialogs();
        String[] choices = {
                getContext().getString(R.string.gib_ui_background_solid),
                getContext().getString(R.string.gib_ui_background_gradient) };
        AlertDialog dialog =
                new AlertDialog.Builder(
                                getContext(),
                                R.style.GibUi_BackgroundDialog)
                        .setTitle(R.string.gib_ui_background_type)
                        .setSingleChoiceItems(
                                choices,
                                config.type == BackgroundConfig.SOLID ? 0 : 1,
                                (d, which) -> {
                                    // Picking gradient keeps the current direction and derives the
                                    // gradient kind from it, RADIAL for directions from CENTER_OUT
                                    // upward and LINEAR otherwise; picking solid keeps both
                                    // colours and the direction for a later switch back.
                                    BackgroundConfig result =
                                            new BackgroundConfig(
                                                    which == 0
                                                            ? BackgroundConfig.SOLID
                                                            : config.direction >= BackgroundConfig.CENTER_OUT
                                                                    ? BackgroundConfig.RADIAL
                                                                    : BackgroundConfig.LINEAR,
                                                    config.color1,
                                                    config.color2,
                                                    config.direction);
                                    // A tap on an item closes the dialog and publishes at once,
                                    // with no OK step; activeDialog is read at click time, so a
                                    // dialog that is no longer active does nothing.
                                    finishDialog(activeDialog, () -> publish(result));
                                })
                        .setNegativeButton(
                                R.string.gib_ui_background_cancel,
                                (d, which) -> finishDialog(activeDialog, null))
                        .create();
        // No rollback is needed, since nothing is published until an item is chosen.
        manage(dialog, null);
        // The window, decor view and buttons are styled after show, which is when the alert dialog
        // builds them; styleDialogAction tolerates a null button.
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(dialogSurface());
            window.getDecorView().setClipToOutline(true);
            removeBackgroundDim(window);
        }
        styleDialogAction(dialog.getButton(DialogInterface.BUTTON_NEGATIVE));
        // List rows are created and recycled during layout, so their check marks are retinted on
        // every global layout pass rather than once; reading accentColor each time also picks up
        // later setAccentColor calls.
        dialog.getListView()
                .getViewTreeObserver()
                .addOnGlobalLayoutListener(
                        () -> {
                            for (int i = 0; i < dialog.getListView().getChildCount(); i++) {
                                View child = dialog.getListView().getChildAt(i);
                                if (child instanceof CheckedTextView)
                                    ((CheckedTextView) child)
                                            .setCheckMarkTintList(
                                                    new ColorStateList(
                                                            new int[][] {
                                                                new int[] {
                                                                    android.R.attr.state_checked
                                                                },
                                                                new int[0]
                                                            },
                                                            new int[] {
                                                                accentColor, 0xA0FFFFFF
                                                            }));
                            }
                        });
    }

    private void showDirectionDialog() {
        dismissDialogs();
        // Taps publish live, so the value from before the dialog is captured for Cancel, the back
        // key and dismissDialogs to restore.
        BackgroundConfig original = config;
        Dialog dialog =
                new Dialog(getContext(), R.style.GibUi_BackgroundDialog);
        LinearLayout root = dialogRoot(R.string.gib_ui_background_gradient_type, false);
        LinearLayout choices = new LinearLayout(getContext());
        choices.setGravity(Gravity.CENTER);
        // Display order pairs opposite directions (top and bottom, left and right, then the two
        // radial ones), unlike the index order of DIRECTIONS.
        int[] order = {BackgroundConfig.TOP_BOTTOM, BackgroundConfig.BOTTOM_TOP,
                BackgroundConfig.LEFT_RIGHT, BackgroundConfig.RIGHT_LEFT,
                BackgroundConfig.CENTER_OUT, BackgroundConfig.OUT_CENTER};
        FrameLayout[] frames = new FrameLayout[order.length];
        for (int i = 0; i < order.length; i++) {
            int direction = order[i];
            FrameLayout frame = new FrameLayout(getContext());
            frame.setFocusable(true);
            frame.setContentDescription(getContext().getString(DIRECTIONS[direction]));
            // Only the frame of the current direction starts highlighted.
            directionFrame(frame, direction == config.direction);
            View preview = new View(getContext());
            // Each preview draws its direction with fixed light and dark greys rather than the
            // user's colours, using the same radial-or-linear rule as elsewhere.
            preview.setBackground(
                    new GibBackgroundDrawable(
                            direction >= BackgroundConfig.CENTER_OUT
                                    ? BackgroundConfig.RADIAL
                                    : BackgroundConfig.LINEAR,
                            0xFFE0E0E0,
                            0xFF303030,
                            direction,
                            dp(5)));
            FrameLayout.LayoutParams params =
                    new FrameLayout.LayoutParams(dp(28), dp(48), Gravity.CENTER);
            params.setMargins(dp(3), dp(3), dp(3), dp(3));
            frame.addView(preview, params);
            LayoutParams frameParams = new LayoutParams(dp(36), dp(56));
            if (i > 0) frameParams.leftMargin = dp(6);
            choices.addView(frame, frameParams);
            frames[i] = frame;
            frame.setOnClickListener(
                    clicked -> {
                        // Moves the highlight to the tapped frame, then publishes immediately so
                        // the listener sees the preview while the dialog stays open.
                        for (int j = 0; j < frames.length; j++)
                            directionFrame(
                                    frames[j], order[j] == direction);
                        publish(
                                new BackgroundConfig(
                                        direction >= BackgroundConfig.CENTER_OUT
                                                ? BackgroundConfig.RADIAL
                                                : BackgroundConfig.LINEAR,
                                        config.color1,
                                        config.color2,
                                        direction));
                    });
        }
        root.addView(
                choices, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Cancel, the back key and dismissDialogs all run revert; OK republishes the current
        // config, notifying the listener once more with the last tapped value.
        Runnable revert = () -> publish(original);
        addActions(root, dialog, revert, () -> publish(config), true);
        manage(dialog, revert);
        // Set after the earlier dismissDialogs call, which clears this field, so these frames stay
        // reachable until this dialog closes.
        directionFrames = frames;
        // Touching outside cannot cancel and revert; only the buttons or the back key close it.
        dialog.setCanceledOnTouchOutside(false);
        // true makes it a full-width sheet at the bottom of the screen.
        show(dialog, root, true);
    }

    private void directionFrame(FrameLayout frame, boolean selected) {
        GradientDrawable border = new GradientDrawable();
        border.setCornerRadius(dp(8));
        border.setColor(Color.TRANSPARENT);
        border.setStroke(dp(selected ? 2 : 1), selected ? accentColor : 0xFF696969);
        frame.setBackground(border);
        frame.setSelected(selected);
    }

    private void showColorDialog(boolean second) {
        dismissDialogs();
        BackgroundConfig original = config;
        // The colour being edited: color2 when second is set, otherwise color1.
        int initial = second ? original.color2 : original.color1;
        int title =
                second
                        ? R.string.gib_ui_background_color_2
                        : R.string.gib_ui_background_color_1;
        Dialog dialog =
                new Dialog(getContext(), R.style.GibUi_BackgroundDialog);
        LinearLayout root = dialogRoot(title, true);
        SvColorPicker picker = new SvColorPicker(getContext());
        picker.setContentDescription(getContext().getString(title));
        picker.setColor(initial);
        LayoutParams pickerParams = new LayoutParams(LayoutParams.MATCH_PARENT, dp(240));
        pickerParams.topMargin = dp(14);
        root.addView(picker, pickerParams);
        SeekBar hue = new SeekBar(getContext());
        hue.setContentDescription(getContext().getString(R.string.gib_ui_background_hue));
        // The slider covers hue degrees 0 to 360 and starts at the initial colour's hue, for
        // example 120 for opaque pure green.
        hue.setMax(360);
        hue.setSplitTrack(false);
        hue.setProgressTintList(ColorStateList.valueOf(accentColor));
        hue.setThumbTintList(ColorStateList.valueOf(accentColor));
        float[] hsv = new float[3];
        Color.colorToHSV(initial, hsv);
        hue.setProgress(Math.round(hsv[0]));
        root.addView(hue, new LayoutParams(LayoutParams.MATCH_PARENT, dp(48)));
        // One-element array so the listeners can update the pending colour; it starts at the
        // initial colour and then holds the last colour the user made.
        int[] color = {initial};
        picker.setOnColorChangeListener((c, fromUser) -> {
            // Changes made by code, such as setColor and setHue, are ignored here; the hue
            // listener updates color[0] itself after setHue.
            if (!fromUser) return;
            // ORing with 0xFF000000 forces full opacity, so a picker value of 0x0000FF00 becomes
            // 0xFF00FF00.
            color[0] = 0xFF000000 | c;
        });
        hue.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar b, int progress, boolean fromUser) {
                        if (!fromUser) return;
                        // Moves the picker to the new hue and reads back its combined colour.
                        picker.setHue(progress);
                        color[0] = 0xFF000000 | picker.getColor();
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar b) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar b) {}
                });
        // Only the slot being edited changes, and the rest comes from config at OK time. Nothing
        // is published before OK, so Cancel and the back key need no rollback.
        Runnable ok =
                () ->
                        publish(
                                new BackgroundConfig(
                                        config.type,
                                        second ? config.color1 : color[0],
                                        second ? color[0] : config.color2,
                                        config.direction));
        // A null cancel action means Cancel only closes the dialog.
        addActions(root, dialog, null, ok, false);
        manage(dialog, null);
        show(dialog, root, false);
    }

    /**
     * color selects the larger padding and 20sp heading of the colour dialog; otherwise an 18sp
     * heading with 12dp of space below it is used.
     */
    private LinearLayout dialogRoot(int title, boolean color) {
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(VERTICAL);
        root.setPadding(
                dp(color ? 20 : 16), dp(color ? 16 : 14), dp(color ? 20 : 16), dp(color ? 12 : 10));
        // The root paints its own rounded surface and clips its children to it; show makes the
        // window background transparent so only this shape is visible.
        root.setBackground(dialogSurface());
        root.setClipToOutline(true);
        TextView heading = label(root, title, color ? 20 : 18);
        if (!color) heading.setPadding(0, 0, 0, dp(12));
        return root;
    }

    private GradientDrawable dialogSurface() {
        GradientDrawable surface = new GradientDrawable();
        surface.setCornerRadius(dp(14));
        surface.setColor(getContext().getColor(R.color.gib_ui_background_dialog));
        return surface;
    }

    private TextView label(LinearLayout parent, int text, int sp) {
        TextView label = new TextView(getContext());
        // 0 means no text resource and leaves the label empty.
        if (text != 0) label.setText(text);
        label.setTextSize(sp);
        label.setTextColor(getContext().getColor(R.color.gib_ui_background_text_primary));
        parent.addView(label);
        return label;
    }

    private void addActions(
            LinearLayout root,
            Dialog dialog,
            Runnable cancel,
            Runnable ok,
            boolean padded) {
        LinearLayout actions = new LinearLayout(getContext());
        actions.setGravity(Gravity.END);
        if (padded) actions.setPadding(0, dp(10), 0, 0);
        // Buttons are built with the dialog's context so they take the dialog's theme.
        Button cancelButton = new Button(dialog.getContext());
        cancelButton.setText(R.string.gib_ui_background_cancel);
        styleDialogAction(cancelButton);
        Button okButton = new Button(dialog.getContext());
        okButton.setText(R.string.gib_ui_background_ok);
        styleDialogAction(okButton);
        actions.addView(cancelButton);
        actions.addView(okButton);
        root.addView(actions);
        // Both go through finishDialog with this dialog, so a click after it stopped being active
        // does nothing; cancel may be null.
        cancelButton.setOnClickListener(v -> finishDialog(dialog, cancel));
        okButton.setOnClickListener(v -> finishDialog(dialog, ok));
    }

    /**
     * Makes dialog the active one and routes cancellation (the back key, or a touch outside where
     * allowed) to finishDialog with cancel as the action.
     */
    private void manage(Dialog dialog, Runnable cancel) {
        activeDialog = dialog;
        rollback = cancel;
        dialog.setOnCancelListener(d -> finishDialog(dialog, cancel));
    }

    private void finishDialog(Dialog dialog, Runnable action) {
        // Only the active dialog is closed; a null or different dialog, or a second call, does
        // nothing.
        if (dialog != null && dialog == activeDialog) {
            // State is cleared before dismiss and before the action, so a publish or a new dialog
            // started from the action begins with no active dialog.
            activeDialog = null;
            directionFrames = null;
            rollback = null;
            // Detaching the cancel listener keeps this dialog from calling finishDialog again
            // later.
            dialog.setOnCancelListener(null);
            dialog.dismiss();
            if (action != null) action.run();
        }
    }

    private void show(Dialog dialog, LinearLayout root, boolean bottomSheet) {
        // Content is set before show, and the window is adjusted after show, once it exists.
        dialog.setContentView(root);
        dialog.show();
        Window window = dialog.getWindow();
        if (window == null) return;
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        removeBackgroundDim(window);
        // Bottom sheet: full screen width, anchored 20dp above the bottom edge.
        if (bottomSheet) {
            window.setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            WindowManager.LayoutParams attrs = window.getAttributes();
            attrs.gravity = Gravity.BOTTOM;
            attrs.y = dp(20);
            window.setAttributes(attrs);
        } else {
            // Otherwise 88% of the screen width, centred, 16dp above the bottom; a screen 1080px
            // wide gives 950px.
            int width = (int) (getResources().getDisplayMetrics().widthPixels * .88f);
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            WindowManager.LayoutParams attrs = window.getAttributes();
            attrs.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            attrs.y = dp(16);
            window.setAttributes(attrs);
        }
    }

    private void removeBackgroundDim(Window window) {
        // Both the flag and dimAmount are cleared so nothing behind the dialog is darkened.
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams attrs = window.getAttributes();
        attrs.dimAmount = 0f;
        window.setAttributes(attrs);
    }

    private void styleDialogAction(Button button) {
        if (button == null) return;
        button.setTextColor(accentColor);
        TypedValue outValue = new TypedValue();
        // Uses the theme's selectable item background for touch feedback, and falls back to
        // transparent when the attribute is missing or is not a resource.
        boolean found =
                button.getContext()
                        .getTheme()
                        .resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
        if (found && outValue.resourceId != 0)
            button.setBackgroundResource(outValue.resourceId);
        else button.setBackgroundColor(Color.TRANSPARENT);
    }

    private int dp(int value) {
        // Converts dp to pixels with rounding; at density 2.625, dp(26) gives 68.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
