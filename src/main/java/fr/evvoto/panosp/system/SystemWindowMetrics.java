package fr.evvoto.panosp.system;

import android.content.Context;
import android.graphics.Insets;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;

/**
 * Pixel sizes of the system bars and of the screen area that the panel window covers.
 */
public final class SystemWindowMetrics {
    private static final int FALLBACK_STATUS_BAR_DP = 24;
    public static final int TRIGGER_BAND_EXTRA_DP = 16;

    private SystemWindowMetrics() {}

    /**
     * The status bar inset of the current window metrics, else the system dimension, else 24 dp.
     */
    public static int getStatusBarHeight(Context context) {
        WindowManager windowManager = context.getSystemService(WindowManager.class);
        if (windowManager != null) {
            int inset = barInsets(windowManager, WindowInsets.Type.statusBars()).top;
            if (inset > 0) return inset;
        }
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (id != 0) {
            int height = context.getResources().getDimensionPixelSize(id);
            if (height > 0) return height;
        }
        return dp(context, FALLBACK_STATUS_BAR_DP);
    }

    public static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * The height of the open panel window: the current window height less the navigation bar,
     * always taller than the trigger band so the window grows when the panel opens.
     */
    public static int getUsableScreenHeight(Context context, WindowManager windowManager, int statusBarHeight) {
        int height;
        if (windowManager != null) {
            WindowMetrics metrics = windowManager.getCurrentWindowMetrics();
            height = metrics.getBounds().height()
                    - barInsets(windowManager, WindowInsets.Type.navigationBars()).bottom;
        } else {
            height = context.getResources().getDisplayMetrics().heightPixels;
        }
        return Math.max(height, statusBarHeight + dp(context, TRIGGER_BAND_EXTRA_DP) + 1);
    }

    private static Insets barInsets(WindowManager windowManager, int types) {
        return windowManager.getCurrentWindowMetrics().getWindowInsets().getInsetsIgnoringVisibility(types);
    }
}
