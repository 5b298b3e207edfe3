/*
 * Runs an accessibility overlay at the top of the screen that opens a custom shade by dragging.
 * When idle, the overlay is a thin band. A touch down grows it to the usable screen height and
 * attaches a TopShadeDragLayout holding a ShadeView, and later touch events are forwarded to that
 * layout. Boolean flags record whether an opening gesture is under way, the panel is being
 * dragged, or the shade has settled open. The layout's listener sets the settled state, and on
 * close the drag surface is removed and the window shrinks back. collapse() resets every flag and
 * view from any state, and stop() collapses before removing the window.
 */
package fr.evvoto.panosp.ui;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.FrameLayout;

import fr.evvoto.panosp.system.SystemShadeController;
import fr.evvoto.panosp.system.SystemWindowMetrics;

public final class ShadeWindowController {
    private static final String DEBUG_TAG = "PANOSP_SHADE_DEBUG";
    private static final int CLOSE_SWIPE_DP = 48;

    private void debug(String message) {
        // Each line carries the uptime and the identity hash of this controller, so lines from two
        // controller instances can be told apart.
        Log.i(DEBUG_TAG, "uptime=" + SystemClock.uptimeMillis() + " windowController=" + System.identityHashCode(this) + " " + message);
    }

    private void debugTouch(MotionEvent event, String phase) {
        // The pointer id comes from the action index, so for a multi-pointer event it names the
        // pointer that caused this action, not always the first one.
        debug("trigger " + phase
                + " action=" + MotionEvent.actionToString(event.getAction())
                + " downTime=" + event.getDownTime()
                + " eventTime=" + event.getEventTime()
                + " rawX=" + event.getRawX()
                + " rawY=" + event.getRawY()
                + " x=" + event.getX()
                + " y=" + event.getY()
                + " pointerId=" + event.getPointerId(event.getActionIndex())
                + " pointers=" + event.getPointerCount()
                + " startY=" + triggerStartY
                + " touchSlop=" + touchSlop
                + " trackingTrigger=" + trackingTrigger
                + " openingGesture=" + openingGesture
                + " expanded=" + expanded
                + " windowHeight=" + (windowParams == null ? "none" : windowParams.height));
    }

    private final AccessibilityService service;
    private final SystemShadeController systemShadeController;
    private final WindowManager windowManager;
    /**
     * Used as the top offset of the shade content and handed to the drag layout; it also forms the
     * base of the idle band height.
     */
    private final int statusBarHeight;
    /**
     * Idle height of the overlay. For example, a 63 px status bar plus a band extra that converts
     * to 42 px gives a 105 px band.
     */
    private final int triggerHeight;
    /**
     * Pixel distance below which a panel touch counts as a tap rather than a drag.
     */
    private final int touchSlop;

    private FrameLayout windowRoot;
    private WindowManager.LayoutParams windowParams;
    private ShadeView shadeView;
    private TopShadeDragLayout shadeDragLayout;
    /**
     * True only once the shade has settled open, either through the drag listener or through
     * expand().
     */
    private boolean expanded;
    /**
     * True from a down event in the idle band until the finger lifts or the gesture is cancelled.
     */
    private boolean trackingTrigger;
    /**
     * Unlike trackingTrigger, this stays true after the finger lifts, until the drag layout
     * reports open or closed. This keeps the system shade suppressed while the shade settles.
     */
    private boolean openingGesture;
    private boolean trackingPanel;
    /**
     * Both start positions are raw screen coordinates, so they stay comparable after the window
     * height changes.
     */
    private float triggerStartY;
    private float panelStartY;

    private static final long VOLUME_UI_RESTORE_DELAY_MS = 2300L;
    /**
     * A single stored Runnable instance lets removeCallbacks find and cancel the exact object that
     * was posted.
     */
    private final Runnable restoreAfterSystemVolumeUi = this::restoreAfterSystemVolumeUi;

    public ShadeWindowController(AccessibilityService service, SystemShadeController systemShadeController) {
        this.service = service;
        this.systemShadeController = systemShadeController;
        windowManager = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        /*
         * En idle, la fenêtre persistante ne couvre qu'une bande haute étroite
         * (barre d'état + 16dp); elle n'est agrandie qu'au moment du drag.
         */
        statusBarHeight = SystemWindowMetrics.getStatusBarHeight(service);
        // The band must cover at least the status bar, so a swipe starting there reaches this
        // window.
        triggerHeight = statusBarHeight + SystemWindowMetrics.dp(service, SystemWindowMetrics.TRIGGER_BAND_EXTRA_DP);
        touchSlop = ViewConfiguration.get(service).getScaledTouchSlop();
    }

    public void start() {
        createPersistentWindow();
    }

    public void stop() {
        // Collapsing first hides the content and cancels any pending volume restore while the
        // window is still attached.
        collapse("stop");
        removePersistentWindow();
    }

    public boolean isExpanded() {
        return expanded;
    }

    /**
     * Vrai tant que le panneau est ouvert ou en cours d'ouverture; le shade Android
     * doit alors être écarté.
     */
    public boolean shouldSuppressSystemShade() {
        // openingGesture keeps this true after the finger lifts, until the drag settles.
        return expanded || trackingTrigger || openingGesture;
    }

    /**
     * Overlay persistant :
     * - created only once, when start() is called, not on every expand/collapse;
     * - height changed only by updateViewLayout() during ACTION_DOWN/idle;
     * - the drag surface is added on ACTION_DOWN and removed once the shade settles closed;
     * - FLAG_NOT_FOCUSABLE + FLAG_NOT_TOUCH_MODAL; touches are routed by the window bounds.
     */
    private void createPersistentWindow() {
        // The guard makes repeated start() calls harmless. removePersistentWindow nulls
        // windowRoot, so start() can add a new window after stop().
        if (windowRoot != null || windowManager == null) return;

        windowRoot = new FrameLayout(service);
        windowRoot.setBackgroundColor(0x00000000);
        // A single listener on the root receives every touch for the window's lifetime;
        // handleWindowTouch then picks the trigger or panel path from the current flags.
        windowRoot.setOnTouchListener(this::handleWindowTouch);

        windowParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                triggerHeight,
                WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_SPLIT_TOUCH,
                PixelFormat.TRANSLUCENT);
        windowParams.gravity = Gravity.TOP;
        windowParams.x = 0;
        windowParams.y = 0;
        windowParams.setTitle("PanOSPShadeWindow");
        // With no inset types to fit and cutout mode ALWAYS, y = 0 is the physical top of the
        // display, under the status bar and any cutout.
        windowParams.setFitInsetsTypes(0);
        windowParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;

        debug("window addView begin height=" + windowParams.height + " flags=" + windowParams.flags);
        windowManager.addView(windowRoot, windowParams);
        debug("window addView end attached=" + windowRoot.isAttachedToWindow());
    }

    private boolean handleWindowTouch(View v, MotionEvent event) {
        // While an opening gesture is still settling, touches stay on the trigger path even if the
        // shade is partly drawn. Once onOpened clears openingGesture, the next touches go to the
        // panel handler.
        if (openingGesture || !expanded) return handleTriggerTouch(v, event);
        return handlePanelTouch(v, event);
    }

    private boolean handleTriggerTouch(View v, MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN
                || event.getActionMasked() == MotionEvent.ACTION_UP
                || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            debugTouch(event, "received");
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Down events are logged before the handling below, so the received and
                // tracking-started lines bracket the work done for the down.
                triggerStartY = event.getRawY();
                trackingTrigger = true;
                openingGesture = true;
                // The window is grown before the drag layout is built, so the layout attaches to a
                // full-height window instead of the thin band.
                expandPersistentWindowForGesture();
                prepareShadeDragForGesture();
                // The drag layout is given the down event so later moves are measured from the
                // same starting point.
                if (shadeDragLayout != null) shadeDragLayout.beginTouchSequence(event);
                debugTouch(event, "tracking-started");
                systemShadeController.dismissSystemShade("trigger ACTION_DOWN");
                // Returning true for every action keeps this view as the touch target, so it goes
                // on receiving the rest of the gesture.
                return true;

            case MotionEvent.ACTION_MOVE:
                // Moves are forwarded only until the shade has settled open; later moves in the
                // same gesture are ignored here.
                if (trackingTrigger && !expanded && shadeDragLayout != null) {
                    shadeDragLayout.processTouchEventForShade(event);
                    debugTouch(event, "drag fraction=" + shadeDragLayout.getOpenFraction());
                }
                return true;

            case MotionEvent.ACTION_UP:
                if (trackingTrigger && !expanded) {
                    // The up event is forwarded so the drag layout can finish the gesture. The
                    // final expanded or closed state comes from the listener callbacks, not from
                    // this branch.
                    if (shadeDragLayout != null) shadeDragLayout.processTouchEventForShade(event);
                    trackingTrigger = false;
                    debugTouch(event, "tracking-released");
                }
                return true;

            case MotionEvent.ACTION_CANCEL:
                // The value is captured before the flag is reset so the branch below can tell a
                // cancelled live drag from a stray cancel.
                boolean wasTracking = trackingTrigger && !expanded;
                trackingTrigger = false;
                debugTouch(event, "tracking-cancelled");
                if (wasTracking && shadeDragLayout != null) {
                    // A cancelled drag is settled open rather than dropped. Without a live drag or
                    // an open shade, the drag surface is removed and the band restored directly.
                    shadeDragLayout.settleOpen();
                } else if (!expanded) {
                    removeShadeDrag();
                    openingGesture = false;
                    shrinkPersistentWindowToTrigger();
                }
                return true;

            default:
                return true;
        }
    }

    private void prepareShadeDragForGesture() {
        // Only one drag surface exists at a time; a second down during a settle reuses the current
        // one.
        if (windowRoot == null || windowParams == null || shadeDragLayout != null) return;
        shadeDragLayout = new TopShadeDragLayout(service, statusBarHeight, new TopShadeDragLayout.Listener() {
            @Override
            public void onOpened() {
                // The flags are cleared here rather than on finger lift, so the opening gesture
                // counts as active until the drag actually settles.
                expanded = true;
                trackingTrigger = false;
                openingGesture = false;
                debug("shade drag settled OPEN");
                systemShadeController.dismissSystemShade("drag settled open");
            }

            @Override
            public void onClosed() {
                expanded = false;
                trackingTrigger = false;
                openingGesture = false;
                trackingPanel = false;
                debug("shade drag settled CLOSED");
                // The drag surface is removed before the window shrinks, so it is not laid out
                // inside the thin band.
                removeShadeDrag();
                shrinkPersistentWindowToTrigger();
            }
        });
        // The close request goes through collapse(), which tears down the drag surface as well as
        // the panel.
        shadeView = new ShadeView(service, () -> collapse("ShadeView requestClose"));
        shadeDragLayout.setPanel(shadeView);
        windowRoot.addView(shadeDragLayout, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // The root may not be measured yet, so the width is clamped to at least 1 px. The height
        // matches the expanded window height set on the down event.
        int openFrameWidth = Math.max(1, windowRoot.getWidth());
        int openFrameHeight = SystemWindowMetrics.getUsableScreenHeight(service, windowManager, statusBarHeight);
        shadeDragLayout.prepareGeometry(openFrameWidth, openFrameHeight);
        shadeView.onShown();
    }

    private void removeShadeDrag() {
        // onHidden runs before the views are detached; both fields are then nulled so
        // prepareShadeDragForGesture builds fresh ones next time.
        if (shadeView != null) shadeView.onHidden();
        if (windowRoot != null && shadeDragLayout != null) windowRoot.removeView(shadeDragLayout);
        shadeView = null;
        shadeDragLayout = null;
    }

    private void expandPersistentWindowForGesture() {
        updatePersistentWindowHeight(
                SystemWindowMetrics.getUsableScreenHeight(service, windowManager, statusBarHeight),
                "ACTION_DOWN");
    }

    private void shrinkPersistentWindowToTrigger() {
        updatePersistentWindowHeight(triggerHeight, "idle");
    }

    private void updatePersistentWindowHeight(int targetHeight, String origin) {
        if (windowManager == null || windowRoot == null || windowParams == null) return;
        // An unchanged height skips updateViewLayout, so repeated shrink or expand calls cost
        // nothing.
        if (windowParams.height == targetHeight) return;
        int previousHeight = windowParams.height;
        windowParams.height = targetHeight;
        debug("window updateViewLayout begin reason=" + origin
                + " previousHeight=" + previousHeight
                + " height=" + targetHeight
                + " attached=" + windowRoot.isAttachedToWindow());
        try {
            windowManager.updateViewLayout(windowRoot, windowParams);
            debug("window updateViewLayout end reason=" + origin + " height=" + windowParams.height);
        } catch (Exception error) {
            // On failure the cached height goes back to its old value, so it still matches the
            // real window and a later call with the same target will retry.
            windowParams.height = previousHeight;
            debug("window updateViewLayout failed reason=" + origin + " error=" + error.getClass().getSimpleName());
        }
    }

    private void expand() {
        debug("expand enter expanded=" + expanded
                + " trackingTrigger=" + trackingTrigger
                + " windowManagerPresent=" + (windowManager != null)
                + " windowPresent=" + (windowRoot != null));
        // Opens the panel directly without a drag: the window grows, then ShadeView is added with
        // wrap-content height below the status bar.
        if (expanded || windowManager == null || windowRoot == null) {
            debug("expand exit skipped");
            return;
        }

        expanded = true;
        expandPersistentWindowForGesture();
        debug("expand requesting OEM dismiss");
        systemShadeController.dismissSystemShade("expand");

        debug("expand content construction begin");
        shadeView = new ShadeView(service, () -> collapse("ShadeView requestClose"));
        FrameLayout.LayoutParams shadeParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        // The top margin puts the panel just below the status bar inside the full-screen window.
        shadeParams.topMargin = statusBarHeight;
        windowRoot.addView(shadeView, shadeParams);
        debug("expand content construction end attached=" + windowRoot.isAttachedToWindow()
                + " token=" + windowRoot.getWindowToken());
        shadeView.onShown();
        debug("expand exit expanded=" + expanded + " attached=" + windowRoot.isAttachedToWindow());
    }

    public void collapse() {
        collapse("unspecified");
    }

    public void collapse(String reason) {
        debug("collapse origin=" + reason + " expanded=" + expanded + " contentPresent=" + (shadeView != null));
        if (windowRoot != null) windowRoot.removeCallbacks(restoreAfterSystemVolumeUi);
        // The state is captured before reset: onHidden is called for a standalone ShadeView only
        // if the shade had been open.
        boolean hadContent = expanded;
        expanded = false;
        trackingTrigger = false;
        openingGesture = false;
        trackingPanel = false;

        // Two content paths are handled: a drag surface removes its own ShadeView, while a panel
        // added by expand() sits directly in the root.
        if (shadeDragLayout != null) {
            removeShadeDrag();
        } else {
            if (hadContent && shadeView != null) shadeView.onHidden();
            if (windowRoot != null && shadeView != null) windowRoot.removeView(shadeView);
            shadeView = null;
        }
        if (windowRoot != null) {
            // Undoes setAutomationMaskVisible and revealSystemVolumeUiTemporarily, so the next
            // opening starts transparent, fully opaque and touchable.
            windowRoot.setBackgroundColor(0x00000000);
            windowRoot.setAlpha(1f);
        }
        if (windowParams != null && (windowParams.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0) {
            windowParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        }
        shrinkPersistentWindowToTrigger();
    }

    public void setAutomationMaskVisible(boolean visible) {
        if (!expanded || windowRoot == null) return;
        // 0xFF111111 is an opaque near-black ARGB color that hides the panel behind a solid
        // backdrop; it applies only while the shade is open.
        windowRoot.setBackgroundColor(visible ? 0xFF111111 : 0x00000000);
    }

    public void revealSystemVolumeUiTemporarily() {
        if (!expanded || windowRoot == null || windowParams == null || windowManager == null) return;
        // Any pending restore is cancelled first, so repeated calls extend the hidden period. A
        // call at 0 ms and another at 1000 ms restore at 3300 ms.
        windowRoot.removeCallbacks(restoreAfterSystemVolumeUi);
        windowRoot.setAlpha(0f);
        if ((windowParams.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0) {
            // FLAG_NOT_TOUCHABLE lets touches pass through the invisible overlay to whatever is
            // beneath it.
            windowParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
            try { windowManager.updateViewLayout(windowRoot, windowParams); }
            catch (Exception ignored) {}
        }
        windowRoot.postDelayed(restoreAfterSystemVolumeUi, VOLUME_UI_RESTORE_DELAY_MS);
    }

    private void restoreAfterSystemVolumeUi() {
        // If the shade was collapsed meanwhile, nothing is restored; collapse has already reset
        // alpha and cleared the flag.
        if (!expanded || windowRoot == null || windowParams == null || windowManager == null) return;
        windowParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        try { windowManager.updateViewLayout(windowRoot, windowParams); }
        catch (Exception ignored) {}
        windowRoot.setAlpha(1f);
    }

    private boolean handlePanelTouch(View v, MotionEvent event) {
        // Without a drag surface, such as after expand(), panel touches are consumed and ignored.
        if (shadeDragLayout == null) return true;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                trackingPanel = true;
                panelStartY = event.getRawY();
                shadeDragLayout.beginTouchSequence(event);
                debugTouch(event, "panel-drag-start");
                return true;

            case MotionEvent.ACTION_MOVE:
                if (!trackingPanel) return true;
                shadeDragLayout.processTouchEventForShade(event);
                debugTouch(event, "panel drag fraction=" + shadeDragLayout.getOpenFraction());
                return true;

            case MotionEvent.ACTION_UP:
                if (trackingPanel) {
                    // A lift within touch slop of the down counts as a tap and closes the shade.
                    // With a 24 px slop, down at 600 and up at 615 differ by 15 and close it,
                    // while up at 640 is treated as a drag release.
                    if (Math.abs(event.getRawY() - panelStartY) <= touchSlop) {
                        shadeDragLayout.settleClosed();
                        debugTouch(event, "panel-tap-close");
                    } else {
                        shadeDragLayout.processTouchEventForShade(event);
                        debugTouch(event, "panel-drag-release");
                    }
                }
                trackingPanel = false;
                return true;

            case MotionEvent.ACTION_CANCEL:
                // A cancelled panel drag settles back open.
                trackingPanel = false;
                shadeDragLayout.settleOpen();
                debugTouch(event, "panel-drag-cancel");
                return true;

            default:
                return true;
        }
    }

    private void removePersistentWindow() {
        if (windowManager != null && windowRoot != null) {
            // removeViewImmediate detaches synchronously. Failures are swallowed and the fields
            // are nulled anyway, so the controller always ends in the not-started state.
            try { windowManager.removeViewImmediate(windowRoot); }
            catch (Exception ignored) {}
        }
        windowRoot = null;
        windowParams = null;
    }
}
