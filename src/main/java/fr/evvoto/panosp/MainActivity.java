package fr.evvoto.panosp;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import fr.evvoto.panosp.config.PanOSPPreferences;
import fr.evvoto.panosp.notifications.PanOSPNotificationListener;
import fr.evvoto.panosp.system.SettingsLauncher;
import fr.evvoto.panosp.tiles.TileStatus;
import fr.evvoto.panosp.ui.PanOSPTheme;
import fr.evvoto.panosp.ui.PanelConfigurationView;
import fr.galmerex.ui.background.GibBackgroundDrawable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The settings app: the setup screen (permissions and services PanOSP needs) and the panel
 * configuration screen opened from the panel's edit button.
 */
public final class MainActivity extends Activity {
    public static final String EXTRA_OPEN_PANEL_CONFIGURATION = "fr.evvoto.panosp.OPEN_PANEL_CONFIGURATION";
    public static final String EXTRA_INTERNAL_BOOT_REFRESH = "fr.evvoto.panosp.INTERNAL_BOOT_REFRESH";
    public static final String EXTRA_TILE_PREVIEW_SPECS = "fr.evvoto.panosp.TILE_PREVIEW_SPECS";
    public static final String EXTRA_TILE_PREVIEW_STATUSES = "fr.evvoto.panosp.TILE_PREVIEW_STATUSES";

    private static final int REQUEST_BLUETOOTH_PERMISSION = 1;
    private static final int REQUEST_CAMERA_PERMISSION = 2;

    private FrameLayout root;
    private LinearLayout setupRows;
    private PanelConfigurationView configurationView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        root = new FrameLayout(this);
        setContentView(root);
        showScreenFor(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // A boot refresh from the accessibility service only brings the app forward; it keeps
        // the screen the user was on.
        if (intent.getBooleanExtra(EXTRA_INTERNAL_BOOT_REFRESH, false)) {
            refreshSetupRows();
            return;
        }
        showScreenFor(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshSetupRows();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        refreshSetupRows();
    }

    private void showScreenFor(Intent intent) {
        if (intent != null && intent.getBooleanExtra(EXTRA_OPEN_PANEL_CONFIGURATION, false)) {
            showConfiguration(tilePreviewSnapshot(intent));
        } else {
            showSetup();
        }
        refreshGlobalAppearance();
    }

    /** Builds the preview map from the parallel spec and status lists; bad lists give an empty map. */
    private static Map<String, TileStatus> tilePreviewSnapshot(Intent intent) {
        Map<String, TileStatus> snapshot = new HashMap<>();
        ArrayList<String> specs = intent.getStringArrayListExtra(EXTRA_TILE_PREVIEW_SPECS);
        ArrayList<String> statuses = intent.getStringArrayListExtra(EXTRA_TILE_PREVIEW_STATUSES);
        if (specs == null || statuses == null || specs.size() != statuses.size()) return snapshot;
        try {
            for (int i = 0; i < specs.size(); i++) {
                snapshot.put(specs.get(i), TileStatus.valueOf(statuses.get(i)));
            }
        } catch (IllegalArgumentException | NullPointerException e) {
            snapshot.clear();
        }
        return snapshot;
    }

    private void showConfiguration(Map<String, TileStatus> snapshot) {
        setupRows = null;
        root.removeAllViews();
        configurationView = new PanelConfigurationView(this, snapshot);
        int padding = dp(12);
        configurationView.setPadding(padding, padding, padding, padding);
        root.addView(configurationView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void showSetup() {
        configurationView = null;
        root.removeAllViews();
        ScrollView scroll = new ScrollView(this);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(20), dp(24), dp(20), dp(24));
        scroll.addView(content);
        root.addView(scroll);

        TextView title = new TextView(this);
        title.setText(R.string.app_name);
        title.setTextSize(24);
        title.setTypeface(null, Typeface.BOLD);
        title.setTextColor(PanOSPTheme.primaryText(this));
        title.setPadding(0, 0, 0, dp(16));
        content.addView(title);

        setupRows = new LinearLayout(this);
        setupRows.setOrientation(LinearLayout.VERTICAL);
        content.addView(setupRows);
        for (int note : new int[] {R.string.setup_hyperos_note, R.string.advanced_permissions_explanation}) {
            TextView text = new TextView(this);
            text.setText(note);
            text.setTextSize(13);
            text.setTextColor(PanOSPTheme.secondaryText(this));
            text.setPadding(0, dp(12), 0, 0);
            content.addView(text);
        }
        refreshSetupRows();
    }

    private void refreshSetupRows() {
        if (setupRows == null) return;
        setupRows.removeAllViews();
        SettingsLauncher launcher = new SettingsLauncher(this, null);
        addSetupRow(R.string.setup_accessibility, isAccessibilityServiceEnabled(),
                () -> openSystemScreen(Settings.ACTION_ACCESSIBILITY_SETTINGS));
        addSetupRow(R.string.setup_notification_access, isNotificationAccessGranted(),
                () -> openSystemScreen(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
        addSetupRow(R.string.setup_write_settings, Settings.System.canWrite(this), launcher::openWriteSettings);
        addSetupRow(R.string.setup_bluetooth_permission, isGranted(Manifest.permission.BLUETOOTH_CONNECT),
                () -> requestPermissions(new String[] {Manifest.permission.BLUETOOTH_CONNECT},
                        REQUEST_BLUETOOTH_PERMISSION));
        addSetupRow(R.string.setup_camera_permission, isGranted(Manifest.permission.CAMERA),
                () -> requestPermissions(new String[] {Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION));
    }

    private void addSetupRow(int labelRes, boolean enabled, Runnable action) {
        TextView row = new TextView(this);
        row.setText(getString(R.string.setup_item_status, getString(labelRes),
                getString(enabled ? R.string.status_enabled : R.string.status_required)));
        row.setTextSize(16);
        row.setTextColor(PanOSPTheme.primaryText(this));
        row.setPadding(0, dp(12), 0, dp(12));
        row.setOnClickListener(view -> action.run());
        setupRows.addView(row);
    }

    private boolean isGranted(String permission) {
        return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean isAccessibilityServiceEnabled() {
        String enabled = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (enabled == null) return false;
        ComponentName service = new ComponentName(this, PanOSPAccessibilityService.class);
        for (String entry : enabled.split(":")) {
            if (service.equals(ComponentName.unflattenFromString(entry))) return true;
        }
        return false;
    }

    private boolean isNotificationAccessGranted() {
        NotificationManager manager = getSystemService(NotificationManager.class);
        return manager != null && manager.isNotificationListenerAccessGranted(
                new ComponentName(this, PanOSPNotificationListener.class));
    }

    private void openSystemScreen(String action) {
        try {
            startActivity(new Intent(action));
        } catch (RuntimeException ignored) {
            Toast.makeText(this, R.string.settings_required, Toast.LENGTH_SHORT).show();
        }
    }

    public void resetPanelConfiguration() {
        if (new PanOSPPreferences(this).resetPanelConfiguration()) {
            Toast.makeText(this, R.string.panel_config_reset_success, Toast.LENGTH_SHORT).show();
        }
        if (configurationView != null) configurationView.refreshFromPreferences();
        refreshGlobalAppearance();
    }

    /** Paints the activity and its system bars with the panel's stored background. */
    public void refreshGlobalAppearance() {
        if (root == null) return;
        PanOSPPreferences preferences = new PanOSPPreferences(this);
        root.setBackground(new GibBackgroundDrawable(preferences.getThemeBackgroundType(),
                preferences.getThemeBackgroundColor(), preferences.getThemeBackgroundColor2(),
                preferences.getThemeBackgroundDirection(), 0f));
        getWindow().setStatusBarColor(preferences.getThemeBackgroundColor());
        getWindow().setNavigationBarColor(preferences.getThemeBackgroundColor2());
    }

    public String getCurrentLanguageLabel() {
        return getString(R.string.language_system);
    }

    public void showLanguageDialog() {
    }

    public void exportPanelConfiguration() {
    }

    public void importPanelConfiguration() {
    }

    public void selectPanelBackgroundImage() {
    }

    public void clearPanelBackgroundImage() {
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
