/*
 * Drives system toggles by acting on screens through an accessibility service, with one operation
 * pending at a time. A request reads the real system state and returns early if it already
 * matches. Otherwise it stores an Operation, opens either a Settings screen or the Quick Settings
 * shade, and schedules attempts on the main-thread handler. Each attempt, also triggered by window
 * and view events, finds the matching tile or switch, clicks it once, and polls until the real
 * state matches, the toggle is done, or the deadline passes. Success sends Back to close the
 * surface. Failure falls back to the Settings screen and the manual-fallback callback.
 */
package fr.evvoto.panosp.accessibility;

import android.Manifest;
import android.accessibilityservice.AccessibilityService;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import fr.evvoto.panosp.system.AccessibilityControlGateway;

import java.text.Normalizer;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Locale;

public final class SystemControlAutomation implements AccessibilityControlGateway.Backend {
    private static final String TAG = "PanOSP.Automation";
    private static final String SYSTEM_UI_PACKAGE = "com.android.systemui";
    private static final String ACTION_TETHER_SETTINGS =
            "android.settings.TETHER_SETTINGS";
    private static final String ACTION_ZEN_MODE_SETTINGS =
            "android.settings.ZEN_MODE_SETTINGS";

    /**
     * Delays and timeouts are in milliseconds and are measured against SystemClock.uptimeMillis.
     * Bluetooth gets 6000 ms instead of 4200 ms before an operation is abandoned.
     */
    private static final long FIRST_ATTEMPT_DELAY_MS = 160L;
    private static final long RETRY_DELAY_MS = 140L;
    private static final long OPERATION_TIMEOUT_MS = 4200L;
    private static final long BLUETOOTH_TIMEOUT_MS = 6000L;
    private static final long CLOSE_SURFACE_DELAY_MS = 20L;
    private static final long AUTOMATION_MASK_DURATION_MS = 1000L;

    /**
     * The kind of screen an operation drives. SETTINGS starts the control's settings intent and
     * looks for a switch in the active window. QUICK_SETTINGS pulls down the shade and looks for a
     * tile in a SystemUI window.
     */
    private enum Surface {
        SETTINGS,
        QUICK_SETTINGS
    }

    /**
     * Each constant pairs a surface with an intent action and keyword list. The action opens
     * SETTINGS controls, and it is also the manual fallback screen when a Quick Settings attempt
     * fails. Keywords are compared against normalized node text, so they must stay lowercase and
     * without accents. For example, "donnees mobiles" can match "Données mobiles".
     */
    private enum Control {
        WIFI("Wi-Fi", Surface.SETTINGS,
                "android.settings.panel.action.WIFI",
                new String[] { "wi-fi", "wifi", "wlan" }),
        BLUETOOTH("Bluetooth", Surface.SETTINGS,
                Settings.ACTION_BLUETOOTH_SETTINGS,
                new String[] { "bluetooth" }),
        MOBILE_DATA("Mobile data", Surface.QUICK_SETTINGS,
                "android.settings.panel.action.INTERNET_CONNECTIVITY",
                new String[] {
                        "donnees mobiles",
                        "donnees mobile",
                        "mobile data",
                        "cellular data",
                        "datos moviles",
                        "dati mobili",
                        "mobile daten",
                        "dados moveis"
                }),
        LOCATION("Location", Surface.QUICK_SETTINGS,
                Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                new String[] {
                        "localisation", "location", "position",
                        "ubicacion", "posizione", "standort", "localizacao"
                }),
        HOTSPOT("Hotspot", Surface.SETTINGS,
                ACTION_TETHER_SETTINGS,
                new String[] {
                        "point d'acces", "partage de connexion", "hotspot",
                        "portable hotspot", "wifi hotspot", "tethering",
                        "punto de acceso", "zona wifi",
                        "hotspot personale", "mobile hotspot"
                }),
        AIRPLANE("Airplane", Surface.QUICK_SETTINGS,
                Settings.ACTION_AIRPLANE_MODE_SETTINGS,
                new String[] {
                        "mode avion", "airplane mode", "modo avion",
                        "modalita aereo", "flugmodus", "modo aviao"
                }),
        DND("DND", Surface.SETTINGS,
                ACTION_ZEN_MODE_SETTINGS,
                new String[] {
                        "ne pas deranger", "do not disturb", "no molestar",
                        "non disturbare", "nicht storen", "nao perturbe"
                }),
        BATTERY_SAVER("Battery saver", Surface.QUICK_SETTINGS,
                Settings.ACTION_BATTERY_SAVER_SETTINGS,
                new String[] {
                        "economiseur de batterie",
                        "economie de batterie",
                        "economie batterie",
                        "battery saver",
                        "ahorro de bateria",
                        "risparmio energetico",
                        "energiesparmodus",
                        "economia de bateria"
                }),
        NFC("NFC", Surface.QUICK_SETTINGS,
                Settings.ACTION_NFC_SETTINGS,
                new String[] { "nfc" }),
        DARK_MODE("Dark mode", Surface.QUICK_SETTINGS,
                Settings.ACTION_DISPLAY_SETTINGS,
                new String[] {
                        "mode sombre", "dark mode", "tema oscuro",
                        "modo oscuro", "modalita scura", "dunkelmodus",
                        "modo escuro"
                }),
        READING_MODE("Reading mode", Surface.QUICK_SETTINGS,
                Settings.ACTION_DISPLAY_SETTINGS,
                new String[] {
                        "mode lecture", "mode de lecture", "reading mode",
                        "modo lectura", "modo de lectura", "modalita lettura",
                        "lesemodus", "modo leitura"
                });

        final String logName;
        final Surface surface;
        final String settingsAction;
        final String[] keywords;

        Control(String logName, Surface surface, String settingsAction,
                String[] keywords) {
            this.logName = logName;
            this.surface = surface;
            this.settingsAction = settingsAction;
            this.keywords = keywords;
        }
    }

    /**
     * Mutable state of the one pending request. targetState is null for a toggle request. On the
     * Settings path it is then filled in from the switch, so later attempts poll toward a fixed
     * value. clickPerformed ensures at most one click per operation. qsTreeDumped limits the
     * diagnostic tree log to once per operation.
     */
    private static final class Operation {
        final Control control;
        Boolean targetState;
        final long deadline;
        boolean surfaceStarted;
        boolean clickPerformed;
        boolean qsTreeDumped;

        Operation(Control control, Boolean targetState, long deadline) {
            this.control = control;
            this.targetState = targetState;
            this.deadline = deadline;
        }
    }

    private final AccessibilityService service;
    private final Runnable exposeManualFallback;
    private final Runnable showAutomationMask;
    private final Runnable hideAutomationMask;
    private final Handler handler;
    private final WifiManager wifiManager;
    private final BluetoothAdapter bluetoothAdapter;
    private final TelephonyManager telephonyManager;
    private final LocationManager locationManager;
    private final NotificationManager notificationManager;
    private final PowerManager powerManager;

    /**
     * Non-null only while an operation is pending. finishSuccess and failOperation compare against
     * it by identity, so a stale operation cannot end a newer one.
     */
    private Operation currentOperation;

    /**
     * A single shared Runnable, so scheduleAttempt can cancel any queued attempt before posting a
     * new one. Events therefore coalesce into one pending attempt.
     */
    private final Runnable attemptRunnable = this::attemptCurrentOperation;

    public SystemControlAutomation(AccessibilityService service,
                                   Runnable exposeManualFallback,
                                   Runnable showAutomationMask,
                                   Runnable hideAutomationMask) {
        this.service = service;
        this.exposeManualFallback = exposeManualFallback;
        this.showAutomationMask = showAutomationMask;
        this.hideAutomationMask = hideAutomationMask;
        // All scheduling runs on the main looper, so attempts, event handling and the result
        // handlers never run concurrently.
        handler = new Handler(Looper.getMainLooper());

        Context applicationContext = service.getApplicationContext();
        wifiManager = applicationContext.getSystemService(WifiManager.class);

        BluetoothManager bluetoothManager =
                service.getSystemService(BluetoothManager.class);
        // Bluetooth may be absent. A null adapter makes readRealState report the state as unknown
        // rather than failing.
        bluetoothAdapter = bluetoothManager == null
                ? null
                : bluetoothManager.getAdapter();

        telephonyManager =
                service.getSystemService(TelephonyManager.class);
        locationManager =
                service.getSystemService(LocationManager.class);
        notificationManager =
                service.getSystemService(NotificationManager.class);
        powerManager =
                service.getSystemService(PowerManager.class);
    }

    @Override
    public boolean requestWifiEnabled(boolean enabled) {
        return startOperation(Control.WIFI, enabled);
    }

    @Override
    public boolean requestBluetoothEnabled(boolean enabled) {
        return startOperation(Control.BLUETOOTH, enabled);
    }

    @Override
    public boolean requestMobileDataEnabled(boolean enabled) {
        return startOperation(Control.MOBILE_DATA, enabled);
    }

    @Override
    public boolean requestLocationEnabled(boolean enabled) {
        return startOperation(Control.LOCATION, enabled);
    }

    @Override
    public boolean requestHotspotEnabled(boolean enabled) {
        return startOperation(Control.HOTSPOT, enabled);
    }

    /**
     * A null target means "flip whatever the current state is". For hotspot the target is later
     * derived from the Settings switch.
     */
    @Override
    public boolean requestHotspotToggle() {
        return startOperation(Control.HOTSPOT, null);
    }

    @Override
    public boolean requestAirplaneModeEnabled(boolean enabled) {
        return startOperation(Control.AIRPLANE, enabled);
    }

    @Override
    public boolean requestDndEnabled(boolean enabled) {
        return startOperation(Control.DND, enabled);
    }

    @Override
    public boolean requestBatterySaverEnabled(boolean enabled) {
        return startOperation(Control.BATTERY_SAVER, enabled);
    }

    @Override
    public boolean requestNfcEnabled(boolean enabled) {
        return startOperation(Control.NFC, enabled);
    }

    @Override
    public boolean requestDarkModeEnabled(boolean enabled) {
        return startOperation(Control.DARK_MODE, enabled);
    }

    /**
     * Reading mode is toggle-only: readRealState cannot read it, so success is declared right
     * after the tile click.
     */
    @Override
    public boolean requestReadingModeToggle() {
        return startOperation(Control.READING_MODE, null);
    }

    /**
     * Runs the manual-fallback callback immediately, then takes the screenshot 220 ms later on a
     * later main-loop turn. It returns true without knowing whether the capture succeeded.
     */
    @Override
    public boolean requestScreenshot() {
        if (exposeManualFallback != null) {
            exposeManualFallback.run();
        }
        handler.postDelayed(
                () -> service.performGlobalAction(
                        AccessibilityService.GLOBAL_ACTION_TAKE_SCREENSHOT),
                220L
        );
        return true;
    }

    /**
     * True only while a Quick Settings operation is pending. Settings operations and the idle
     * state both return false.
     */
    public boolean isUsingSystemUiSurface() {
        return currentOperation != null
                && currentOperation.control.surface == Surface.QUICK_SETTINGS;
    }

    /**
     * Window, content, focus and click events reschedule an attempt 50 ms out, sooner than the
     * normal retry delay. A burst of events collapses into one attempt because scheduleAttempt
     * cancels the previous one.
     */
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (currentOperation == null || event == null) return;
        int type = event.getEventType();
        if (type == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED
                || type == AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED
                || type == AccessibilityEvent.TYPE_VIEW_FOCUSED
                || type == AccessibilityEvent.TYPE_VIEW_CLICKED) {
            scheduleAttempt(50L);
        }
    }

    /**
     * Removes every queued callback on the handler. This includes attempts, pending Back actions,
     * fallback launches and the automation-mask hide timer, and it drops the pending operation.
     */
    public void shutdown() {
        handler.removeCallbacksAndMessages(null);
        currentOperation = null;
    }

    /**
     * Returns true when the request was accepted, already satisfied, or ignored because another
     * operation is running. It returns false only when the surface could not be opened.
     */
    private boolean startOperation(Control control, Boolean targetState) {
        if (currentOperation != null) {
            Log.w(TAG, "request ignored while " + currentOperation.control.logName
                    + " is pending");
            return true;
        }

        // The short-circuit needs a readable state and a concrete target. Toggles, and controls
        // whose state reads as null such as hotspot, always open the surface.
        Boolean currentState = readRealState(control);
        if (targetState != null && currentState != null
                && currentState.equals(targetState)) {
            Log.i(TAG, control.logName + " already target=" + targetState);
            return true;
        }

        // The deadline is absolute. For example, a Wi-Fi request at uptime 10 000 ms must reach
        // its state before 14 200 ms, and a Bluetooth request before 16 000 ms.
        long timeout = control == Control.BLUETOOTH
                ? BLUETOOTH_TIMEOUT_MS
                : OPERATION_TIMEOUT_MS;
        currentOperation = new Operation(control, targetState,
                SystemClock.uptimeMillis() + timeout);

        Log.i(TAG, control.logName + " automation requested target="
                + stateText(targetState) + " surface=" + control.surface);

        // The mask is shown for Wi-Fi, Bluetooth and hotspot only. Removing the previous hide
        // before posting restarts its 1000 ms timer instead of stacking a second hide.
        if (usesAutomationMask(control)) {
            showAutomationMask.run();
            handler.removeCallbacks(hideAutomationMask);
            handler.postDelayed(hideAutomationMask, AUTOMATION_MASK_DURATION_MS);
        }

        // The operation must be cleared on failure; otherwise every later request would be ignored
        // as "pending" until shutdown.
        if (!openControlSurface(control)) {
            currentOperation = null;
            hideAutomationMask.run();
            return false;
        }

        currentOperation.surfaceStarted = true;
        // The first attempt is delayed 160 ms so the shade or settings activity has time to
        // appear.
        scheduleAttempt(FIRST_ATTEMPT_DELAY_MS);
        return true;
    }

    /**
     * Quick Settings controls use the global shade action. Settings controls launch their intent,
     * and a launch counts as opened when startActivity does not throw.
     */
    private boolean openControlSurface(Control control) {
        if (control.surface == Surface.QUICK_SETTINGS) {
            boolean opened = service.performGlobalAction(
                    AccessibilityService.GLOBAL_ACTION_QUICK_SETTINGS);
            Log.i(TAG, control.logName + " OEM Quick Settings open result="
                    + opened);
            return opened;
        }
        return startSettingsAction(control.settingsAction,
                control.logName + " settings surface started behind PanOSP");
    }

    /**
     * A null action, or a RuntimeException from startActivity such as a missing activity, yields
     * false. NEW_TASK is added because the intent is started from a service context.
     */
    private boolean startSettingsAction(String action, String okLog) {
        if (action == null) return false;
        Intent intent = new Intent(action);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        try {
            service.startActivity(intent);
            Log.i(TAG, okLog);
            return true;
        } catch (RuntimeException e) {
            Log.e(TAG, "could not start settings action=" + action, e);
            return false;
        }
    }

    /**
     * Each attempt checks, in order: success by real state, then the deadline, then one step on
     * the surface. A target reached on the last tick still counts as success rather than a
     * timeout.
     */
    private void attemptCurrentOperation() {
        Operation operation = currentOperation;
        if (operation == null) return;

        // Toggle requests are skipped here, and so are controls whose state reads null. Those
        // finish only through the surface-specific paths or the deadline.
        if (operation.targetState != null) {
            Boolean realState = readRealState(operation.control);
            if (realState != null && realState.equals(operation.targetState)) {
                finishSuccess(operation);
                return;
            }
        }

        if (SystemClock.uptimeMillis() >= operation.deadline) {
            failOperation(operation, "timeout before reaching requested state");
            return;
        }

        if (operation.control.surface == Surface.QUICK_SETTINGS) {
            attemptQuickSettingsOperation(operation);
        } else {
            attemptSettingsOperation(operation);
        }
    }

    /**
     * Finds the best-scoring tile in the SystemUI tree and clicks it once. Later attempts only
     * poll. If readRealState returns null for a control with a concrete target, polling continues
     * until the deadline turns it into a fallback.
     */
    private void attemptQuickSettingsOperation(Operation operation) {
        if (operation.clickPerformed) {
            // A click is a command, not proof of synchronization. Continue
            // polling until the real system state reaches the requested target
            // or the operation times out.
            scheduleAttempt(RETRY_DELAY_MS);
            return;
        }

        // The shade may still be animating in, so a missing SystemUI window or tile is retried
        // every 140 ms until the deadline.
        AccessibilityNodeInfo root = findSystemUiRoot();
        if (root == null) {
            scheduleAttempt(RETRY_DELAY_MS);
            return;
        }

        if (!operation.qsTreeDumped) {
            dumpQuickSettingsTree(root, operation.control);
            operation.qsTreeDumped = true;
        }

        AccessibilityNodeInfo tile = findQuickSettingsTile(root, operation.control);
        if (tile == null) {
            scheduleAttempt(RETRY_DELAY_MS);
            return;
        }

        Log.i(TAG, operation.control.logName
                + " QS tile found class=" + safe(tile.getClassName())
                + " id=" + safe(tile.getViewIdResourceName())
                + " text=" + safe(tile.getText())
                + " desc=" + safe(tile.getContentDescription()));

        List<AccessibilityNodeInfo.AccessibilityAction> actions =
                tile.getActionList();
        if (actions != null) {
            for (AccessibilityNodeInfo.AccessibilityAction action : actions) {
                if (action == null) continue;
                Log.i(TAG, operation.control.logName + " QS action id="
                        + action.getId() + " label=" + safe(action.getLabel()));
            }
        }
        Log.i(TAG, operation.control.logName + " QS semantics clickable="
                + tile.isClickable() + " checkable=" + tile.isCheckable()
                + " checked=" + tile.isChecked() + " enabled=" + tile.isEnabled());

        // The click may land on the tile or on any of up to five ancestors. An ancestor whose
        // click action returns false does not stop the walk.
        boolean clicked = performClickOnNodeOrAncestor(
                tile,
                5
        );
        Log.i(TAG, operation.control.logName
                + " QS ACTION_CLICK result=" + clicked);

        if (!clicked) {
            failOperation(operation, "QS tile found but ACTION_CLICK failed");
            return;
        }

        operation.clickPerformed = true;

        if (operation.targetState == null) {
            // A toggle has no target state to poll for; one click completes it.
            finishSuccess(operation);
            return;
        }

        // Keep polling until the real system state reaches the requested
        // target or the automation timeout expires.
        scheduleAttempt(RETRY_DELAY_MS);
    }

    /**
     * Selects the SystemUI window with the most nodes, counted up to 700. A navigation-bar root
     * loses 1000 points, so its score is at most -300. It can never beat the initial -1, and it is
     * never returned even when it is the only SystemUI window.
     */
    private AccessibilityNodeInfo findSystemUiRoot() {
        List<AccessibilityWindowInfo> windows = service.getWindows();
        if (windows == null) return null;

        AccessibilityNodeInfo best = null;
        int bestScore = -1;

        for (AccessibilityWindowInfo window : windows) {
            if (window == null) continue;

            AccessibilityNodeInfo root = window.getRoot();
            if (root == null) continue;

            CharSequence packageName = root.getPackageName();
            if (packageName == null || !SYSTEM_UI_PACKAGE.contentEquals(packageName)) {
                continue;
            }

            int score = countAccessibleNodes(root, 700);
            String id = safe(root.getViewIdResourceName());
            if (id.contains("navigation_bar")) {
                score -= 1000;
            }

            Log.i(TAG, "SystemUI root candidate id=" + id
                    + " nodes=" + score);

            if (score > bestScore) {
                bestScore = score;
                best = root;
            }
        }

        return best;
    }

    /**
     * Breadth-first count that stops at maxNodes. For example, a 900-node tree reports 700, so
     * very large windows tie at the cap and the first one seen wins.
     */
    private int countAccessibleNodes(AccessibilityNodeInfo root, int maxNodes) {
        if (root == null) return 0;

        Deque<AccessibilityNodeInfo> queue = new ArrayDeque<>();
        queue.add(root);
        int count = 0;

        while (!queue.isEmpty() && count < maxNodes) {
            AccessibilityNodeInfo node = queue.removeFirst();
            count++;
            addChildren(queue, node);
        }

        return count;
    }

    /**
     * Breadth-first over at most 650 nodes. Every visible node whose text or description matches
     * scores, then is resolved to itself or a clickable ancestor within five levels. A clickable
     * match itself adds 4, and a class name containing "button" or "tile" adds 2. For example,
     * "Mobile data, On" on a clickable ToggleButton scores 9+4+2=15. The strict comparison keeps
     * the earlier node on ties.
     */
    private AccessibilityNodeInfo findQuickSettingsTile(AccessibilityNodeInfo root,
                                                        Control control) {
        Deque<AccessibilityNodeInfo> queue = new ArrayDeque<>();
        queue.add(root);

        int examined = 0;
        int bestScore = 0;
        AccessibilityNodeInfo best = null;

        while (!queue.isEmpty() && examined < 650) {
            AccessibilityNodeInfo node = queue.removeFirst();
            examined++;

            int score = matchScore(node, control);
            if (score > 0 && node.isVisibleToUser()) {
                AccessibilityNodeInfo clickable =
                        nearestClickable(node, 5);
                if (clickable != null) {
                    int adjusted = score;
                    if (clickable == node) adjusted += 4;
                    CharSequence className = clickable.getClassName();
                    if (className != null) {
                        String lower = className.toString()
                                .toLowerCase(Locale.ROOT);
                        if (lower.contains("button") || lower.contains("tile")) {
                            adjusted += 2;
                        }
                    }
                    if (adjusted > bestScore) {
                        bestScore = adjusted;
                        best = clickable;
                    }
                }
            }

            addChildren(queue, node);
        }

        return best;
    }

    /**
     * Takes the better of the text and description scores. The outer max with 0 only keeps the
     * result non-negative.
     */
    private int matchScore(AccessibilityNodeInfo node, Control control) {
        int textScore = matchScore(node.getText(), control.keywords);
        int descriptionScore = matchScore(node.getContentDescription(),
                control.keywords);
        return Math.max(0, Math.max(textScore, descriptionScore));
    }

    /**
     * The best keyword wins. An exact match scores 10, a prefix followed by a comma 9, a prefix
     * followed by a space 8, and any substring 6. For example, "airplane mode, off" scores 9 for
     * "airplane mode", while "modo aviao" scores 10 for that keyword.
     */
    private int matchScore(CharSequence value, String[] normalizedNeedles) {
        if (value == null) return 0;
        String normalized = normalize(value.toString());
        int best = 0;
        for (String needle : normalizedNeedles) {
            if (normalized.equals(needle)) best = Math.max(best, 10);
            else if (normalized.startsWith(needle + ",")) best = Math.max(best, 9);
            else if (normalized.startsWith(needle + " ")) best = Math.max(best, 8);
            else if (normalized.contains(needle)) best = Math.max(best, 6);
        }
        return best;
    }

    /**
     * Logs up to 350 nodes in breadth-first order under a separate tag. Only nodes with text, a
     * description, an id, or that are clickable or checkable are written. The "#" number is the
     * visit order, counting silent nodes too.
     */
    private void dumpQuickSettingsTree(AccessibilityNodeInfo root,
                                       Control control) {
        Log.i("PanOSP.QSDump", "===== BEGIN " + control.logName + " =====");

        Deque<AccessibilityNodeInfo> queue = new ArrayDeque<>();
        queue.add(root);
        int count = 0;

        while (!queue.isEmpty() && count < 350) {
            AccessibilityNodeInfo node = queue.removeFirst();
            count++;

            String text = safe(node.getText());
            String desc = safe(node.getContentDescription());
            String id = safe(node.getViewIdResourceName());
            String className = safe(node.getClassName());

            if (!"null".equals(text) || !"null".equals(desc) || !"null".equals(id)
                    || node.isClickable() || node.isCheckable()) {
                Log.i("PanOSP.QSDump",
                        "#" + count
                                + " class=" + className
                                + " id=" + id
                                + " text=" + text
                                + " desc=" + desc
                                + " clickable=" + node.isClickable()
                                + " checkable=" + node.isCheckable()
                                + " checked=" + node.isChecked()
                                + " enabled=" + node.isEnabled());
            }

            addChildren(queue, node);
        }

        Log.i("PanOSP.QSDump", "===== END " + control.logName + " visited=" + count + " =====");
    }

    /**
     * Works on whatever window is active, so a slow settings activity just causes retries. The
     * switch's checked state is the working truth here, except for Bluetooth.
     */
    private void attemptSettingsOperation(Operation operation) {
        AccessibilityNodeInfo root = service.getRootInActiveWindow();
        if (root == null) {
            scheduleAttempt(RETRY_DELAY_MS);
            return;
        }

        AccessibilityNodeInfo toggle = findSettingsToggle(root, operation.control);
        if (toggle == null) {
            scheduleAttempt(RETRY_DELAY_MS);
            return;
        }

        // Hotspot's real state is unreadable, so the switch value seen here is reported to the
        // gateway on every attempt that finds it.
        boolean currentSwitchState = toggle.isChecked();

        if (operation.control == Control.HOTSPOT) {
            AccessibilityControlGateway.reportHotspotState(currentSwitchState);
        }

        // For a toggle, the target is fixed from the first switch reading. Storing it makes later
        // attempts poll for that value instead of deriving a new one and clicking back.
        if (operation.targetState == null) {
            operation.targetState = !currentSwitchState;
            Log.i(TAG, operation.control.logName
                    + " target derived from switch=" + operation.targetState);
        }

        Log.i(TAG, operation.control.logName + " switch found class="
                + safe(toggle.getClassName())
                + " id=" + safe(toggle.getViewIdResourceName())
                + " checked=" + currentSwitchState
                + " target=" + operation.targetState);

        if (currentSwitchState == operation.targetState) {
            // Bluetooth waits for the real adapter state instead of trusting the switch, unless
            // that state is unreadable; other settings finish as soon as the switch matches.
            if (operation.control == Control.BLUETOOTH && readRealState(Control.BLUETOOTH) != null) {
                scheduleAttempt(RETRY_DELAY_MS);
            } else {
                finishSuccess(operation);
            }
            return;
        }

        // After one click the switch is only watched. A second click would undo the first while
        // the setting is still changing.
        if (operation.clickPerformed) {
            scheduleAttempt(RETRY_DELAY_MS);
            return;
        }

        boolean clicked = performClickOnNodeOrAncestor(
                toggle,
                5
        );
        Log.i(TAG, operation.control.logName
                + " ACTION_CLICK result=" + clicked);

        if (!clicked) {
            failOperation(operation, "switch found but ACTION_CLICK failed");
            return;
        }

        operation.clickPerformed = true;
        scheduleAttempt(RETRY_DELAY_MS);
    }

    /**
     * Prefers a visible toggle near a label for this control. Otherwise, if the control is
     * mentioned anywhere in the first 400 nodes, it accepts a visible toggle only when it is the
     * sole one found. Two or more toggles return null, because the right one cannot be told apart.
     */
    private AccessibilityNodeInfo findSettingsToggle(AccessibilityNodeInfo root,
                                                     Control control) {
        AccessibilityNodeInfo contextual =
                findContextualToggle(root, control);
        if (contextual != null) return contextual;

        // If nothing on screen mentions the control, do not pick an unrelated
        // visible switch.
        if (!subtreeMentionsControl(root, control)) {
            return null;
        }

        Deque<AccessibilityNodeInfo> queue = new ArrayDeque<>();
        queue.add(root);

        int examined = 0;
        AccessibilityNodeInfo candidate = null;
        int count = 0;

        while (!queue.isEmpty() && examined < 400) {
            AccessibilityNodeInfo node = queue.removeFirst();
            examined++;

            if (looksLikeToggle(node) && node.isVisibleToUser()) {
                count++;
                if (candidate == null) candidate = node;
                if (count > 1) return null;
            }

            addChildren(queue, node);
        }

        return count == 1 ? candidate : null;
    }

    /**
     * Returns the first toggle, in breadth-first order over at most 400 nodes, that is visible and
     * is near a node naming the control.
     */
    private AccessibilityNodeInfo findContextualToggle(AccessibilityNodeInfo root,
                                                       Control control) {
        Deque<AccessibilityNodeInfo> queue = new ArrayDeque<>();
        queue.add(root);

        int examined = 0;
        while (!queue.isEmpty() && examined < 400) {
            AccessibilityNodeInfo node = queue.removeFirst();
            examined++;

            if (looksLikeToggle(node)
                    && node.isVisibleToUser()
                    && nodeOrNearbyMentionsControl(node, control)) {
                return node;
            }

            addChildren(queue, node);
        }

        return null;
    }

    /**
     * Checks the node, then up to four ancestors, each with its direct children. This reaches a
     * title that is a sibling or cousin of the switch inside the same row.
     */
    private boolean nodeOrNearbyMentionsControl(AccessibilityNodeInfo node,
                                                Control control) {
        if (mentionsControl(node, control)) return true;

        // Check a few ancestors and their direct children, since a row's
        // title may be a sibling of its switch.
        AccessibilityNodeInfo parent = node.getParent();
        for (int depth = 0; parent != null && depth < 4; depth++) {
            if (mentionsControl(parent, control)
                    || directChildrenMentionControl(parent, control)) {
                return true;
            }
            parent = parent.getParent();
        }

        return false;
    }

    private boolean directChildrenMentionControl(AccessibilityNodeInfo parent,
                                                 Control control) {
        int children = parent.getChildCount();
        for (int i = 0; i < children; i++) {
            AccessibilityNodeInfo child = parent.getChild(i);
            if (child != null && mentionsControl(child, control)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Breadth-first check limited to 400 nodes. A label deeper than that is treated as absent, and
     * the fallback search then returns null.
     */
    private boolean subtreeMentionsControl(AccessibilityNodeInfo root,
                                           Control control) {
        Deque<AccessibilityNodeInfo> queue = new ArrayDeque<>();
        queue.add(root);

        int examined = 0;
        while (!queue.isEmpty() && examined < 400) {
            AccessibilityNodeInfo node = queue.removeFirst();
            examined++;

            if (mentionsControl(node, control)) {
                return true;
            }

            addChildren(queue, node);
        }

        return false;
    }

    /**
     * Any keyword score above zero counts, so a substring such as "wifi" inside a longer label is
     * enough.
     */
    private boolean mentionsControl(AccessibilityNodeInfo node, Control control) {
        return matchScore(node, control) > 0;
    }

    /**
     * Checkable nodes qualify directly. Otherwise the class name must contain "switch", "toggle"
     * or "checkbox", in any case.
     */
    private boolean looksLikeToggle(AccessibilityNodeInfo node) {
        if (node.isCheckable()) return true;
        CharSequence className = node.getClassName();
        if (className == null) return false;
        String lower = className.toString().toLowerCase(Locale.ROOT);
        return lower.contains("switch")
                || lower.contains("toggle")
                || lower.contains("checkbox");
    }

    /**
     * Walks from the node up through at most maxDepth parents, so 5 means up to six nodes. It
     * tries ACTION_CLICK on each one that supports it and stops at the first that reports success.
     */
    private boolean performClickOnNodeOrAncestor(AccessibilityNodeInfo node,
                                                 int maxDepth) {
        AccessibilityNodeInfo current = node;
        int depth = 0;
        while (current != null && depth <= maxDepth) {
            if (supportsClick(current)) {
                if (current.performAction(
                        AccessibilityNodeInfo.ACTION_CLICK)) {
                    return true;
                }
            }
            current = current.getParent();
            depth++;
        }
        return false;
    }

    /**
     * Same walk as the click helper, without acting. It returns the node itself when it supports a
     * click.
     */
    private AccessibilityNodeInfo nearestClickable(AccessibilityNodeInfo node,
                                                   int maxDepth) {
        AccessibilityNodeInfo current = node;
        int depth = 0;
        while (current != null && depth <= maxDepth) {
            if (supportsClick(current)) return current;
            current = current.getParent();
            depth++;
        }
        return null;
    }

    /**
     * A node counts as clickable through its flag or through an ACTION_CLICK entry in its action
     * list, since some tiles expose only the latter.
     */
    private boolean supportsClick(AccessibilityNodeInfo node) {
        if (node.isClickable()) return true;
        List<AccessibilityNodeInfo.AccessibilityAction> actions =
                node.getActionList();
        if (actions == null) return false;
        for (AccessibilityNodeInfo.AccessibilityAction action : actions) {
            if (action != null && action.getId()
                    == AccessibilityNodeInfo.ACTION_CLICK) {
                return true;
            }
        }
        return false;
    }

    /**
     * Appends non-null children to the tail, which gives the callers their breadth-first order.
     */
    private void addChildren(Deque<AccessibilityNodeInfo> queue,
                             AccessibilityNodeInfo node) {
        int children = node.getChildCount();
        for (int i = 0; i < children; i++) {
            AccessibilityNodeInfo child = node.getChild(i);
            if (child != null) queue.addLast(child);
        }
    }

    /**
     * Returns null when the state cannot be known: a missing manager, a missing BLUETOOTH_CONNECT
     * grant, an unknown interruption filter, an undefined night mode, or any caught exception.
     * Hotspot and reading mode are always null. Callers treat null as "cannot confirm", never as
     * off.
     */
    private Boolean readRealState(Control control) {
        try {
            switch (control) {
                case WIFI:
                    return wifiManager == null ? null
                            : wifiManager.isWifiEnabled();
                case BLUETOOTH:
                    if (bluetoothAdapter == null) return null;
                    if (service.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                            != PackageManager.PERMISSION_GRANTED) return null;
                    return bluetoothAdapter.isEnabled();
                case MOBILE_DATA:
                    return telephonyManager == null ? null
                            : telephonyManager.isDataEnabled();
                case LOCATION:
                    return locationManager == null ? null
                            : locationManager.isLocationEnabled();
                case AIRPLANE:
                    // A missing airplane-mode setting reads as 0, so it is reported as off rather
                    // than unknown.
                    return Settings.Global.getInt(
                            service.getContentResolver(),
                            Settings.Global.AIRPLANE_MODE_ON,
                            0) == 1;
                case DND:
                    if (notificationManager == null) return null;
                    int filter = notificationManager.getCurrentInterruptionFilter();
                    if (filter == NotificationManager.INTERRUPTION_FILTER_UNKNOWN) return null;
                    // Any filter other than ALL (priority, alarms or none) counts as Do Not
                    // Disturb being on.
                    return filter != NotificationManager.INTERRUPTION_FILTER_ALL;
                case BATTERY_SAVER:
                    return powerManager == null ? null
                            : powerManager.isPowerSaveMode();
                case NFC:
                    NfcAdapter nfcAdapter =
                            NfcAdapter.getDefaultAdapter(service);
                    return nfcAdapter == null ? null
                            : nfcAdapter.isEnabled();
                case DARK_MODE:
                    int mode = service.getResources()
                            .getConfiguration().uiMode
                            & Configuration.UI_MODE_NIGHT_MASK;
                    if (mode == Configuration.UI_MODE_NIGHT_YES) return true;
                    if (mode == Configuration.UI_MODE_NIGHT_NO) return false;
                    return null;
                case HOTSPOT:
                case READING_MODE:
                default:
                    return null;
            }
        } catch (SecurityException | IllegalStateException | UnsupportedOperationException e) {
            return null;
        }
    }

    private boolean usesAutomationMask(Control control) {
        return control == Control.WIFI
                || control == Control.BLUETOOTH
                || control == Control.HOTSPOT;
    }

    /**
     * Ignores calls for an operation that is no longer current. It clears the state and cancels
     * queued attempts before posting Back, so late events cannot restart work.
     */
    private void finishSuccess(Operation operation) {
        if (currentOperation != operation) return;

        Log.i(TAG, operation.control.logName + " automation success target="
                + operation.targetState);

        Surface surface = operation.control.surface;
        currentOperation = null;
        handler.removeCallbacks(attemptRunnable);

        if (operation.control == Control.BLUETOOTH) {
            AccessibilityControlGateway.reportBluetoothOperationSuccess();
        }

        // Back is posted 20 ms later, after the success handling has returned.
        if (operation.surfaceStarted) {
            handler.postDelayed(() -> closeTemporarySurface(surface),
                    CLOSE_SURFACE_DELAY_MS);
        }
    }

    /**
     * Both surfaces are dismissed with a single global Back action; the surface argument is not
     * consulted.
     */
    private void closeTemporarySurface(Surface surface) {
        service.performGlobalAction(
                AccessibilityService.GLOBAL_ACTION_BACK);
    }

    /**
     * A Quick Settings failure closes the shade first. Then, 140 ms later, it opens the control's
     * settings screen and the manual fallback. A Settings failure leaves the already open screen
     * for the user and only exposes the fallback.
     */
    private void failOperation(Operation operation, String reason) {
        if (currentOperation != operation) return;

        Log.w(TAG, operation.control.logName + " automation fallback: " + reason);

        Surface surface = operation.control.surface;
        String settingsAction = operation.control.settingsAction;
        currentOperation = null;
        handler.removeCallbacks(attemptRunnable);

        if (surface == Surface.QUICK_SETTINGS) {
            service.performGlobalAction(
                    AccessibilityService.GLOBAL_ACTION_DISMISS_NOTIFICATION_SHADE);
            handler.postDelayed(() -> {
                startSettingsAction(settingsAction,
                        operation.control.logName
                                + " manual fallback settings started");
                exposeFallback();
            }, RETRY_DELAY_MS);
        } else {
            exposeFallback();
        }
    }

    private void exposeFallback() {
        if (exposeManualFallback != null) exposeManualFallback.run();
    }

    /**
     * Replaces any queued attempt, so at most one attempt is ever pending, at the most recently
     * requested delay.
     */
    private void scheduleAttempt(long delay) {
        handler.removeCallbacks(attemptRunnable);
        handler.postDelayed(attemptRunnable, delay);
    }

    /**
     * Decomposes accents and drops combining marks, then lowercases with the root locale. It maps
     * the non-breaking hyphen and en dash to "-" and the curly apostrophe to a straight one, then
     * trims. For example, "Point d’accès " becomes "point d'acces".
     */
    private String normalize(String value) {
        return Normalizer.normalize(value, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "")
                .toLowerCase(Locale.ROOT)
                .replace('\u2011', '-')
                .replace('\u2013', '-')
                .replace('\u2019', '\'')
                .trim();
    }

    /**
     * Gives a printable value for logs. Null becomes the literal text "null".
     */
    private String safe(CharSequence value) {
        return value == null ? "null" : value.toString();
    }

    private String stateText(Boolean state) {
        return state == null ? "toggle" : state.toString();
    }
}
