/*
 * Restyles Android dialogs after they are shown. It gives them a rounded dark window with no dim
 * behind, accent-coloured action buttons, and accent tints applied recursively to checkable
 * controls, sliders, progress bars and text fields. The accent is read once per apply() from
 * PanOSPPreferences and passed down. apply() needs a dialog that has already been shown, because
 * AlertDialog creates its buttons on first show; before that getButton returns null and those
 * buttons are skipped.
 */
package fr.evvoto.panosp.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import fr.evvoto.panosp.config.PanOSPPreferences;

public final class PanOSPDialogStyler {

    private PanOSPDialogStyler() {}

    /**
     * The dialog is shown before apply() so that its buttons and decor view exist when they are
     * styled.
     */
    public static AlertDialog show(AlertDialog.Builder builder) {
        final AlertDialog dialog = builder.create();
        dialog.show();
        apply(dialog);
        return dialog;
    }


    /**
     * A dialog without a window is left untouched.
     */
    public static void apply(Dialog dialog) {
        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }

        window.setBackgroundDrawable(roundedBackground(dialog.getContext()));
        // Clipping the decor view to its outline keeps child content inside the rounded corners of
        // the background set just above.
        window.getDecorView().setClipToOutline(true);
        // The dim flag is cleared and dimAmount is set to zero, so nothing behind the dialog is
        // darkened.
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams layout = window.getAttributes();
        layout.dimAmount = 0.0f;
        window.setAttributes(layout);

        int accent = new PanOSPPreferences(dialog.getContext()).getThemeAccentColor();
        // Only AlertDialog has the positive, negative and neutral buttons; any button a dialog
        // lacks comes back null and is skipped.
        if (dialog instanceof AlertDialog) {
            AlertDialog alertDialog = (AlertDialog) dialog;
            styleDialogAction(
                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE),
                    accent);
            styleDialogAction(
                    alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE),
                    accent);
            styleDialogAction(
                    alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL),
                    accent);
        }
        styleControls(window.getDecorView(), accent);
    }

    /**
     * Entry point for single buttons outside apply(); the accent is read from the preferences of
     * the button's own context.
     */
    public static void styleDialogAction(Button button) {
        if (button == null) {
            return;
        }
        styleDialogAction(button,
                new PanOSPPreferences(button.getContext()).getThemeAccentColor());
    }

    private static void styleDialogAction(Button button, int accent) {
        if (button == null) {
            return;
        }
        button.setTextColor(accent);
        TypedValue ripple = new TypedValue();
        // Uses the theme's selectableItemBackground ripple when it resolves to a real resource id,
        // and a transparent background otherwise. Either way, the default button fill is replaced
        // so that only the accent text shows.
        if (button.getContext().getTheme().resolveAttribute(
                android.R.attr.selectableItemBackground, ripple, true)
                && ripple.resourceId != 0) {
            button.setBackgroundResource(ripple.resourceId);
        } else {
            button.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    public static GradientDrawable roundedBackground(Context context) {
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.RECTANGLE);
        // The corner radius is 14 dp converted to pixels, for example 42 px at density 3. The fill
        // is a fixed dark grey, not the theme background preference.
        background.setCornerRadius(14f * context.getResources().getDisplayMetrics().density);
        background.setColor(Color.rgb(48, 48, 48));
        return background;
    }

    /**
     * Walks the view tree depth first and styles each view by type. The branch order matters:
     * SeekBar extends ProgressBar, so its check must come first to also tint the thumb. ViewGroups
     * are always descended into, even when the group itself matched a branch.
     */
    private static void styleControls(View view, int accent) {
        int inactive = Color.argb(160, 255, 255, 255);
        // ColorStateList uses the first matching state set, and the empty set matches every state,
        // so it must stay last. Checked or focused controls get the accent; all others get white
        // at alpha 160.
        ColorStateList tint = new ColorStateList(new int[][]{
                new int[]{android.R.attr.state_checked},
                new int[]{}
        }, new int[]{accent, inactive});
        ColorStateList focusTint = new ColorStateList(new int[][]{
                new int[]{android.R.attr.state_focused},
                new int[]{}
        }, new int[]{accent, inactive});

        if (view instanceof CompoundButton) {
            ((CompoundButton) view).setButtonTintList(tint);
        } else if (view instanceof CheckedTextView) {
            CheckedTextView checked = (CheckedTextView) view;
            checked.setCheckMarkTintList(tint);
            checked.setCompoundDrawableTintList(tint);
        } else if (view instanceof SeekBar) {
            SeekBar seekBar = (SeekBar) view;
            seekBar.setProgressTintList(ColorStateList.valueOf(accent));
            seekBar.setThumbTintList(ColorStateList.valueOf(accent));
        } else if (view instanceof ProgressBar) {
            ((ProgressBar) view).setProgressTintList(ColorStateList.valueOf(accent));
        } else if (view instanceof EditText) {
            ((EditText) view).setBackgroundTintList(focusTint);
        }

        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                styleControls(group.getChildAt(i), accent);
            }
        }
    }
}
