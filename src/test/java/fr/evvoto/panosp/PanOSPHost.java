package fr.evvoto.panosp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import fr.evvoto.panosp.accessibility.PanOSPAccessibilityServiceCore;

import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** What Android does for the app in the start and the tests: binding, windows, fingers. */
public final class PanOSPHost {
    private PanOSPHost() {}

    /** Creates the accessibility service and calls onServiceConnected, as the system does once enabled. */
    public static PanOSPAccessibilityService connectAccessibilityService() throws Exception {
        PanOSPAccessibilityService service = Robolectric.setupService(PanOSPAccessibilityService.class);
        // onServiceConnected is declared on the core class. getDeclaredMethod does not search
        // superclasses, so looking it up on the service class would fail.
        Method connected = PanOSPAccessibilityServiceCore.class.getDeclaredMethod("onServiceConnected");
        connected.setAccessible(true);
        connected.invoke(service);
        // Runs the work posted during connect, such as adding the band window, before the test
        // looks for it.
        ShadowLooper.idleMainLooper();
        return service;
    }

    /** The trigger band window the service added, the last window shown. */
    public static View band(Context context) {
        List<View> windows = windows(context);
        // Only valid while nothing adds a window after the service does.
        return windows.get(windows.size() - 1);
    }

    /** The windows the context's window manager shows. */
    public static List<View> windows(Context context) {
        return ((ShadowWindowManagerImpl) Shadow.extract(context.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    /** A finger pressing at (x, fromY), moving to toY in steps and lifting there. */
    public static void drag(View view, float x, float fromY, float toY) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, fromY, 0));
        // 20 moves 16 ms apart, like display frames. For a drag from 5 to 800, step 10 is at 5 +
        // 795 × 10 / 20 = 402.5.
        int steps = 20;
        for (int step = 1; step <= steps; step++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            // Each event carries the advanced clock, so the view sees real time between moves.
            view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x, fromY + (toY - fromY) * step / steps, 0));
        }
        // The finger rests 300 ms at the end before lifting.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, toY, 0));
        settle(view);
    }

    /** A finger tapping at (x, y). */
    public static void tap(View view, float x, float y) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        settle(view);
    }

    /**
     * Lets a second of frames pass, drawing the window on each as the display does, so that
     * animations driven from drawing (computeScroll) run their course.
     */
    public static void settle(View window) {
        for (int frame = 0; frame < 60; frame++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            // The window is drawn only once it is laid out, since createBitmap rejects a zero
            // width or height.
            if (window.getWidth() > 0 && window.getHeight() > 0) {
                window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
            }
        }
    }

    /** Lets background work finish and its result reach the UI thread, until the condition holds or 10 s pass. */
    public static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // On timeout this returns quietly, so callers must check the condition themselves.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
    }

    /** A finger moving a slider to the given value, as the user would. */
    public static void slide(SeekBar seekBar, int value) throws Exception {
        // setProgressInternal is not public. Passing fromUser true makes the change listener see a
        // user change, which setProgress would not report.
        Method setProgress = ProgressBar.class.getDeclaredMethod("setProgressInternal", int.class, boolean.class, boolean.class);
        setProgress.setAccessible(true);
        setProgress.invoke(seekBar, value, true, false);
    }

    /** The first view under root with the given text or content description, cast to the given type. */
    public static <T extends View> T labelled(View root, Class<T> type, String label) {
        for (T view : find(root, type)) {
            CharSequence text = view instanceof TextView ? ((TextView) view).getText() : null;
            // A missing text or description compares as empty, so an empty label matches the first
            // view that has neither.
            if (label.contentEquals(text == null ? "" : text) || label.contentEquals(
                    view.getContentDescription() == null ? "" : view.getContentDescription())) return view;
        }
        // Unlike findText, a miss throws instead of returning null.
        throw new AssertionError("nothing labelled " + label);
    }

    /** The nearest clickable view holding the given view: what a finger on it presses. */
    public static View clickableHolder(View view) {
        while (!view.isClickable()) view = (View) view.getParent();
        return view;
    }

    /** Every view of the given type under root, in drawing order. */
    public static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(root, type, found);
        return found;
    }

    /** The first text view under root whose text starts with the given text. */
    public static TextView findText(View root, String text) {
        for (TextView view : find(root, TextView.class)) {
            // Prefix match: the first view in tree order whose text starts with the given text
            // wins.
            if (view.getText() != null && view.getText().toString().startsWith(text)) return view;
        }
        return null;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), type, found);
        }
    }
}
