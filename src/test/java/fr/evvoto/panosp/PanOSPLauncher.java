/*
 * Runs the app's start sequence once as a single test and records it. The sequence is: launch
 * MainActivity with a launcher intent, connect the notification listener, connect the
 * accessibility service, drag its band down, then destroy the service. Each stage prints one line
 * through step, and a visible window is drawn to a PNG by snapshot. Native graphics mode makes the
 * drawing produce real pixels. The xhdpi qualifier gives a density of 2, so the pixel heights
 * printed are twice their dp values.
 */
package fr.evvoto.panosp;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.WindowManager;

import fr.evvoto.panosp.notifications.PanOSPNotificationListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * The start: does what Android does for PanOSP and no more. Launches MainActivity as the launcher
 * does, connects the notification listener and the accessibility service as the system does once
 * the user enables them, pulls the trigger band down like a finger, and writes a PNG of each
 * window that shows to target/screens/. Run with {@code mvn -q test -Dtest=PanOSPLauncher}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h840dp-xhdpi")
public class PanOSPLauncher {
    /**
     * A relative path, resolved against the working directory the tests run in.
     */
    private final File screens = new File("target/screens");

    @Test
    public void start() throws Exception {
        screens.mkdirs();
        Context context = RuntimeEnvironment.getApplication();

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(context, MainActivity.class);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        step("launcher opened MainActivity", snapshot(activity.getWindow().getDecorView(), "1-main-activity"));

        PanOSPNotificationListener listener = Robolectric.setupService(PanOSPNotificationListener.class);
        listener.onListenerConnected();
        step("notification listener connected", null);

        PanOSPAccessibilityService service = PanOSPHost.connectAccessibilityService();
        List<View> windows = PanOSPHost.windows(service);
        // The last window added is the trigger band, as PanOSPHost.band also assumes.
        View band = windows.get(windows.size() - 1);
        // The height is read from the window's layout params, in pixels.
        step("accessibility service connected, trigger band "
                + ((WindowManager.LayoutParams) band.getLayoutParams()).height + " px high",
                snapshot(band, "2-trigger-band"));

        // At density 2 the 840 dp screen is 1680 px tall, so the drag from y = 10 to 1400 stays on
        // screen.
        PanOSPHost.drag(band, 200, 10, 1400);
        // The same window, now grown, holds the open panel, so its new height is printed under the
        // same reference.
        step("finger pulled the band down, panel window "
                + ((WindowManager.LayoutParams) band.getLayoutParams()).height + " px high",
                snapshot(band, "3-panel-open"));

        service.onDestroy();
        // Prints true when the band is no longer among the windows the service's window manager
        // shows.
        step("accessibility service destroyed, trigger band removed: " + !PanOSPHost.windows(service).contains(band), null);
    }

    private File snapshot(View view, String name) throws Exception {
        // A view that has not been laid out has zero size. The width then falls back to the
        // display width and the height to the height requested in the layout params.
        int width = view.getWidth() > 0 ? view.getWidth() : view.getResources().getDisplayMetrics().widthPixels;
        int height = view.getHeight() > 0 ? view.getHeight() : view.getLayoutParams().height;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File(screens, name + ".png");
        try (OutputStream output = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 is ignored by the compressor.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        return file;
    }

    /**
     * Prints one line per stage, with the PNG path appended when a snapshot was taken.
     */
    private static void step(String what, File screen) {
        System.out.println("PanOSP: " + what + (screen == null ? "" : " -> " + screen.getPath()));
    }
}
