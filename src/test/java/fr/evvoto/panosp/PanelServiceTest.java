package fr.evvoto.panosp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.WindowManager;

import fr.evvoto.panosp.system.AccessibilityControlGateway;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PanelServiceTest {

    @Test
    public void connectAddsTheTriggerBandAndRegistersTheGateway() throws Exception {
        PanOSPAccessibilityService service = PanOSPHost.connectAccessibilityService();

        List<View> windows = PanOSPHost.windows(service);
        WindowManager.LayoutParams band = (WindowManager.LayoutParams) windows.get(windows.size() - 1).getLayoutParams();
        assertEquals(WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY, band.type);
        float density = service.getResources().getDisplayMetrics().density;
        assertTrue(band.height > Math.round(16 * density));
        assertTrue(AccessibilityControlGateway.isAvailable());
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("fr.evvoto.panosp.INTERNAL_BOOT_REFRESH", false));

        int shown = windows.size();
        service.onDestroy();
        assertEquals(shown - 1, PanOSPHost.windows(service).size());
        assertFalse(AccessibilityControlGateway.isAvailable());
    }
}
