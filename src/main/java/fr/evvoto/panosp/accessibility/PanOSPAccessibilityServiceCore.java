/*
 * Hosts the app's shade logic as an accessibility service. On connect it brings MainActivity
 * forward and builds the shade controllers and the automation helper. Every event goes to the
 * automation first. SystemUI events then either collapse the app's own panel on a navigation click
 * or dismiss the system shade while suppression is active. Volume key presses reveal the system
 * volume UI while the panel is expanded, and every handler null-checks the fields because they are
 * only set once the service connects.
 */
package fr.evvoto.panosp.accessibility;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;

import fr.evvoto.panosp.MainActivity;
import fr.evvoto.panosp.system.AccessibilityControlGateway;
import fr.evvoto.panosp.system.NavigationEventDetector;
import fr.evvoto.panosp.system.SystemShadeController;
import fr.evvoto.panosp.ui.ShadeWindowController;

/**
 * Accessibility Service for detecting system shade and suppressing if needed.
 */
public class PanOSPAccessibilityServiceCore extends AccessibilityService {

    /**
     * Null until onServiceConnected runs; onDestroy clears only the window controller and the
     * automation, leaving these two in place.
     */
    private SystemShadeController systemShadeController;
    private ShadeWindowController shadeWindowController;
    private NavigationEventDetector navigationEventDetector;
    private SystemControlAutomation systemControlAutomation;

    /**
     * Uptime, process id and the instance's identity hash let log lines from different service
     * instances or restarts be told apart.
     */
    private void debug(String message) {
        Log.i("PANOSP_SHADE_DEBUG", "uptime=" + SystemClock.uptimeMillis() + " pid=" + android.os.Process.myPid()
                + " service=" + System.identityHashCode(this) + " " + message);
    }

    @Override
    protected void onServiceConnected() {
        debug("onServiceConnected enter oldController=" + System.identityHashCode(shadeWindowController));
        super.onServiceConnected();

        // The extra marks the launch as an internal refresh; NEW_TASK is needed because a Service
        // context has no activity task to start into.
        Intent bringToFront = new Intent(this, MainActivity.class);
        bringToFront.putExtra("fr.evvoto.panosp.INTERNAL_BOOT_REFRESH", true);
        bringToFront.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(bringToFront);

        // The system shade controller must exist before ShadeWindowController, which receives it
        // in its constructor.
        systemShadeController = new SystemShadeController(this);
        navigationEventDetector = new NavigationEventDetector();
        shadeWindowController = new ShadeWindowController(this, systemShadeController);
        shadeWindowController.start();
        debug("onServiceConnected trigger started controller=" + System.identityHashCode(shadeWindowController));
        // The three callbacks are a fallback collapse that only acts when the panel is expanded,
        // then showing and then hiding the automation mask. Each reads the field at call time, so
        // after onDestroy clears it they do nothing.
        systemControlAutomation = new SystemControlAutomation(this, () -> {
            ShadeWindowController controller = shadeWindowController;
            if (controller != null && controller.isExpanded()) {
                controller.collapse("automation fallback");
            }
        }, () -> {
            ShadeWindowController controller = shadeWindowController;
            if (controller != null) {
                controller.setAutomationMaskVisible(true);
            }
        }, () -> {
            ShadeWindowController controller = shadeWindowController;
            if (controller != null) {
                controller.setAutomationMaskVisible(false);
            }
        });
        // Registration makes the automation reachable through the gateway until onDestroy
        // unregisters it.
        AccessibilityControlGateway.register(systemControlAutomation);
    }

    @Override
    public void onInterrupt() {
        debug("onInterrupt");
    }

    @Override
    public void onDestroy() {
        debug("onDestroy");
        // Unregisters before shutting down, then clears the field so the callbacks and event
        // handlers skip it.
        if (systemControlAutomation != null) {
            AccessibilityControlGateway.unregister(systemControlAutomation);
            systemControlAutomation.shutdown();
            systemControlAutomation = null;
        }
        if (shadeWindowController != null) {
            shadeWindowController.stop();
            shadeWindowController = null;
        }
        super.onDestroy();
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event == null) {
            return;
        }
        // The automation sees every event, not only SystemUI ones, and before the null and
        // SystemUI checks below.
        if (systemControlAutomation != null) {
            systemControlAutomation.onAccessibilityEvent(event);
        }

        if (systemShadeController == null || shadeWindowController == null) {
            return;
        }

        if (!systemShadeController.isSystemUiEvent(event)) {
            return;
        }

        debug("SystemUI event type=" + AccessibilityEvent.eventTypeToString(event.getEventType())
                + " eventTime=" + event.getEventTime()
                + " package=" + event.getPackageName()
                + " class=" + event.getClassName()
                + " windowId=" + event.getWindowId()
                + " expanded=" + shadeWindowController.isExpanded());
        // While the automation is working on the SystemUI surface itself, suppression is turned
        // off so the shade it uses is not dismissed here.
        boolean automationUsingSystemUi = systemControlAutomation != null
                && systemControlAutomation.isUsingSystemUiSurface();

        // A navigation button click while the panel is expanded only collapses the panel and
        // returns, so no dismissal is evaluated for that event.
        if (shadeWindowController.isExpanded()
                && navigationEventDetector != null
                && navigationEventDetector.isNavigationButtonClick(event)) {
            debug("SystemUI decision navigation-collapse dismissRequested=false shouldDismiss=not-evaluated");
            shadeWindowController.collapse("SystemUI navigation click");
            return;
        }

        // With suppression on and no automation on SystemUI, isSuppressing is true and the event
        // decides shouldDismiss. If automation is using SystemUI, short-circuiting leaves
        // shouldDismiss false without calling shouldDismissSystemShade.
        boolean isSuppressing = shadeWindowController.shouldSuppressSystemShade() && !automationUsingSystemUi;
        boolean shouldDismiss = isSuppressing && systemShadeController.shouldDismissSystemShade(event);
        debug("SystemUI decision expanded=" + shadeWindowController.isExpanded()
                + " suppressing=" + shadeWindowController.shouldSuppressSystemShade()
                + " automationUsingSystemUi=" + automationUsingSystemUi
                + " shouldDismiss=" + (isSuppressing ? String.valueOf(shouldDismiss) : "not-evaluated")
                + " dismissRequested=" + shouldDismiss);

        if (shouldDismiss) {
            systemShadeController.dismissSystemShade("accessibility event type="
                    + event.getEventType()
                    + " windowId=" + event.getWindowId()
                    + " eventTime=" + event.getEventTime());
        }
    }

    @Override
    protected boolean onKeyEvent(KeyEvent event) {
        // Only ACTION_DOWN counts, so one press triggers once rather than again on key up.
        if (event != null
                && event.getAction() == KeyEvent.ACTION_DOWN
                && (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP
                || event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN
                || event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_MUTE)) {
            ShadeWindowController controller = shadeWindowController;
            if (controller != null && controller.isExpanded()) {
                controller.revealSystemVolumeUiTemporarily();
            }
        }
        // Always false, so the key is never consumed and the volume change still reaches the
        // system.
        return false;
    }
}
