/*
 * Hosts a single root FrameLayout and swaps between a setup screen, which lists the status of each
 * service and permission as tappable rows, and a panel configuration screen, chosen by an intent
 * extra on creation and on each new intent. Export, import and background-image picks go out
 * through startActivityForResult, and onActivityResult routes each returned URI by request code.
 * Stream and image work runs through runInBackground, whose callback returns to the UI thread to
 * publish preferences, delete superseded managed images and refresh the visible screen. At most
 * one of setupRows and configurationView is non-null, because each screen builder clears the
 * other's field.
 */
package fr.evvoto.panosp;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.LocaleManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.LocaleList;
import android.provider.Settings;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import fr.evvoto.panosp.config.PanOSPConfigBackup;
import fr.evvoto.panosp.config.PanOSPPreferences;
import fr.evvoto.panosp.image.BackgroundImageStore;
import fr.evvoto.panosp.image.ImageCropResult;
import fr.evvoto.panosp.image.ImageCropView;
import fr.evvoto.panosp.notifications.PanOSPNotificationListener;
import fr.evvoto.panosp.system.SettingsLauncher;
import fr.evvoto.panosp.system.SystemWindowMetrics;
import fr.evvoto.panosp.tiles.TileStatus;
import fr.evvoto.panosp.ui.PanOSPDialogStyler;
import fr.evvoto.panosp.ui.PanOSPTheme;
import fr.evvoto.panosp.ui.PanelConfigurationView;
import fr.galmerex.ui.background.GibBackgroundDrawable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.BiConsumer;

/**
 * The settings app: the setup screen (permissions and services PanOSP needs) and the panel
 * configuration screen opened from the panel's edit button.
 */
public final class MainActivity extends Activity {
    /**
     * When true, the configuration screen is shown; when absent or false, the setup screen is
     * shown.
     */
    private static final String EXTRA_OPEN_PANEL_CONFIGURATION = "fr.evvoto.panosp.OPEN_PANEL_CONFIGURATION";
    private static final String EXTRA_INTERNAL_BOOT_REFRESH = "fr.evvoto.panosp.INTERNAL_BOOT_REFRESH";
    /**
     * Read together with the statuses list: the spec at index i pairs with the status at the same
     * index.
     */
    private static final String EXTRA_TILE_PREVIEW_SPECS = "fr.evvoto.panosp.TILE_PREVIEW_SPECS";
    private static final String EXTRA_TILE_PREVIEW_STATUSES = "fr.evvoto.panosp.TILE_PREVIEW_STATUSES";

    private static final String TAG = "PanOSP.Settings";
    private static final String ANDROID_NAMESPACE = "http://schemas.android.com/apk/res/android";
    /**
     * The two permission codes only lead to a row refresh; codes 10 to 13 are dispatched in
     * onActivityResult.
     */
    private static final int REQUEST_BLUETOOTH_PERMISSION = 1;
    private static final int REQUEST_CAMERA_PERMISSION = 2;
    private static final int REQUEST_EXPORT = 10;
    private static final int REQUEST_IMPORT = 11;
    private static final int REQUEST_BACKGROUND_IMAGE = 12;
    private static final int REQUEST_RESELECT_IMAGE = 13;

    /**
     * Kept across screen swaps, so it is also where refreshGlobalAppearance paints the background.
     */
    private FrameLayout root;
    /**
     * Non-null only while the setup screen is shown; refreshSetupRows uses this to do nothing on
     * the configuration screen.
     */
    private LinearLayout setupRows;
    /**
     * Non-null only while the configuration screen is shown; refreshConfigurationScreen skips it
     * otherwise.
     */
    private PanelConfigurationView configurationView;
    /** The plain JSON waiting for another picture in place of its unreadable one. */
    private Uri pendingImport;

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
        // Stores the newest intent, so later getIntent calls see it rather than the launch intent.
        setIntent(intent);
        // A boot refresh from the accessibility service only brings the app forward: it keeps the
        // screen the user was on, and the onResume that follows refreshes the setup rows.
        if (!intent.getBooleanExtra(EXTRA_INTERNAL_BOOT_REFRESH, false)) showScreenFor(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshSetupRows();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Runs whatever the user answered, so the rows reflect the current grant state.
        refreshSetupRows();
    }

    private void showScreenFor(Intent intent) {
        if (intent != null && intent.getBooleanExtra(EXTRA_OPEN_PANEL_CONFIGURATION, false)) {
            showConfiguration(tilePreviewSnapshot(intent));
        } else {
            showSetup();
        }
        // Runs after either screen is built, so the root and system bars match the stored theme.
        refreshGlobalAppearance();
    }

    /** Builds the preview map from the parallel spec and status lists; bad lists give an empty map. */
    private static Map<String, TileStatus> tilePreviewSnapshot(Intent intent) {
        Map<String, TileStatus> snapshot = new HashMap<>();
        ArrayList<String> specs = intent.getStringArrayListExtra(EXTRA_TILE_PREVIEW_SPECS);
        ArrayList<String> statuses = intent.getStringArrayListExtra(EXTRA_TILE_PREVIEW_STATUSES);
        // All-or-nothing: for example, three specs with two statuses give an empty map and never a
        // partial pairing.
        if (specs == null || statuses == null || specs.size() != statuses.size()) return snapshot;
        try {
            for (int i = 0; i < specs.size(); i++) {
                // valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException for a null one; a repeated spec keeps the status of its
                // last occurrence.
                snapshot.put(specs.get(i), TileStatus.valueOf(statuses.get(i)));
            }
        } catch (IllegalArgumentException | NullPointerException e) {
            // Clears any pairs already added, so one bad status empties the whole preview.
            snapshot.clear();
        }
        return snapshot;
    }

    private void showConfiguration(Map<String, TileStatus> snapshot) {
        // Dropping the reference makes the onResume refresh a no-op while the configuration screen
        // is up.
        setupRows = null;
        root.removeAllViews();
        configurationView = new PanelConfigurationView(this, snapshot);
        // dp(12) on a 2.75 density screen gives round(33.0), which is 33 pixels.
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
        // These notes are added after the rows container, so the rows always sit between the title
        // and the notes.
        for (int note : new int[] {R.string.setup_hyperos_note, R.string.advanced_permissions_explanation}) {
            TextView text = new TextView(this);
            text.setText(note);
            text.setTextSize(13);
            text.setTextColor(PanOSPTheme.secondaryText(this));
            text.setPadding(0, dp(12), 0, 0);
            content.addView(text);
        }
        // The rows themselves are filled by onResume, which follows every launch and new intent.
    }

    private void refreshSetupRows() {
        if (setupRows == null) return;
        // Rebuilt from scratch on each call, so repeated onResume calls never duplicate the five
        // rows.
        setupRows.removeAllViews();
        SettingsLauncher launcher = new SettingsLauncher(this, null);
        addSetupRow(R.string.setup_accessibility, isAccessibilityServiceEnabled(),
                () -> openSystemScreen(Settings.ACTION_ACCESSIBILITY_SETTINGS));
        addSetupRow(R.string.setup_notification_access, isNotificationAccessGranted(),
                () -> openSystemScreen(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
        // The write-settings row opens its screen through the SettingsLauncher built above.
        addSetupRow(R.string.setup_write_settings, Settings.System.canWrite(this), launcher::openWriteSettings);
        addSetupRow(R.string.setup_bluetooth_permission, isGranted(Manifest.permission.BLUETOOTH_CONNECT),
                () -> requestPermissions(new String[] {Manifest.permission.BLUETOOTH_CONNECT},
                        REQUEST_BLUETOOTH_PERMISSION));
        addSetupRow(R.string.setup_camera_permission, isGranted(Manifest.permission.CAMERA),
                () -> requestPermissions(new String[] {Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION));
    }

    private void addSetupRow(int labelRes, boolean enabled, Runnable action) {
        TextView row = new TextView(this);
        // The label and its enabled or required status are combined through the setup_item_status
        // format string.
        row.setText(getString(R.string.setup_item_status, getString(labelRes),
                getString(enabled ? R.string.status_enabled : R.string.status_required)));
        row.setTextSize(16);
        row.setTextColor(PanOSPTheme.primaryText(this));
        row.setPadding(0, dp(12), 0, dp(12));
        // A tap only starts the action; the new state shows at the next onResume or permission
        // result.
        row.setOnClickListener(view -> action.run());
        setupRows.addView(row);
    }

    private boolean isGranted(String permission) {
        return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean isAccessibilityServiceEnabled() {
        // The secure setting holds flattened component names joined by colons, or null when none
        // are enabled.
        String enabled = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (enabled == null) return false;
        ComponentName service = new ComponentName(this, PanOSPAccessibilityService.class);
        for (String entry : enabled.split(":")) {
            // unflattenFromString returns null for a malformed entry, and equals(null) is false,
            // so such entries are skipped.
            if (service.equals(ComponentName.unflattenFromString(entry))) return true;
        }
        return false;
    }

    private boolean isNotificationAccessGranted() {
        NotificationManager manager = getSystemService(NotificationManager.class);
        // A missing NotificationManager counts as access not granted.
        return manager != null && manager.isNotificationListenerAccessGranted(
                new ComponentName(this, PanOSPNotificationListener.class));
    }

    private void openSystemScreen(String action) {
        try {
            startActivity(new Intent(action));
        } catch (RuntimeException ignored) {
            toast(R.string.settings_required);
        }
    }

    public void resetPanelConfiguration() {
        // The toast appears only on success, but the screen is refreshed either way.
        if (new PanOSPPreferences(this).resetPanelConfiguration()) toast(R.string.panel_config_reset_success);
        refreshConfigurationScreen();
    }

    /** Paints the activity and its system bars with the panel's stored background. */
    public void refreshGlobalAppearance() {
        if (root == null) return;
        PanOSPPreferences preferences = new PanOSPPreferences(this);
        root.setBackground(new GibBackgroundDrawable(preferences.getThemeBackgroundType(),
                preferences.getThemeBackgroundColor(), preferences.getThemeBackgroundColor2(),
                preferences.getThemeBackgroundDirection(), 0f));
        // The status bar takes the first background colour and the navigation bar the second.
        getWindow().setStatusBarColor(preferences.getThemeBackgroundColor());
        getWindow().setNavigationBarColor(preferences.getThemeBackgroundColor2());
    }

    /** The app's own language in its own words, or "System" when the app follows the device. */
    public String getCurrentLanguageLabel() {
        LocaleList locales = getSystemService(LocaleManager.class).getApplicationLocales();
        // An empty application locale list means the app follows the device language.
        if (locales.isEmpty()) return getString(R.string.language_system);
        // The locale names itself: for example, "fr" is shown as "français", whatever the current
        // language.
        return locales.get(0).getDisplayName(locales.get(0));
    }

    /** Lets the user pick System or one of the app's locales; the platform then restarts the activity in it. */
    public void showLanguageDialog() {
        LocaleManager localeManager = getSystemService(LocaleManager.class);
        List<String> tags = supportedLanguageTags();
        // Slot 0 is System, so each tag at index i is shown at label i + 1.
        String[] labels = new String[tags.size() + 1];
        labels[0] = getString(R.string.language_system);
        for (int i = 0; i < tags.size(); i++) {
            Locale locale = Locale.forLanguageTag(tags.get(i));
            labels[i + 1] = locale.getDisplayName(locale);
        }
        LocaleList current = localeManager.getApplicationLocales();
        // indexOf gives -1 for a current locale missing from the list, and -1 + 1 marks System as
        // checked; with tags [en, fr] and fr current, entry 2 is checked.
        int checked = current.isEmpty() ? 0 : tags.indexOf(current.get(0).toLanguageTag()) + 1;
        PanOSPDialogStyler.show(new AlertDialog.Builder(this)
                .setTitle(R.string.app_language)
                .setSingleChoiceItems(labels, checked, (dialog, which) -> {
                    dialog.dismiss();
                    // Choosing System sets an empty list, which returns the app to the device
                    // language.
                    localeManager.setApplicationLocales(which == 0
                            ? LocaleList.getEmptyLocaleList()
                            : LocaleList.forLanguageTags(tags.get(which - 1)));
                }));
    }

    /** The language tags that res/xml/locales_config lists. */
    private List<String> supportedLanguageTags() {
        List<String> tags = new ArrayList<>();
        try (XmlResourceParser parser = getResources().getXml(R.xml.locales_config)) {
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                // Only start tags named locale count, and their android:name attribute is read
                // through the Android namespace.
                if (event == XmlPullParser.START_TAG && "locale".equals(parser.getName())) {
                    tags.add(parser.getAttributeValue(ANDROID_NAMESPACE, "name"));
                }
            }
        } catch (XmlPullParserException | IOException e) {
            // On a parse failure the tags read so far are kept, so the dialog may list only System
            // and some of the languages.
            Log.e(TAG, "cannot read the locale list", e);
        }
        return tags;
    }

    public void exportPanelConfiguration() {
        // Lets the user choose where the ZIP backup is created; the chosen URI comes back under
        // REQUEST_EXPORT.
        startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("application/zip")
                .putExtra(Intent.EXTRA_TITLE, "panosp-configuration.zip"), REQUEST_EXPORT);
    }

    public void importPanelConfiguration() {
        // The MIME filter lets the picker offer ZIP archives as well as JSON or plain-text files;
        // the result comes back under REQUEST_IMPORT.
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*")
                .putExtra(Intent.EXTRA_MIME_TYPES, new String[] {"application/zip", "application/json", "text/plain"}),
                REQUEST_IMPORT);
    }

    public void selectPanelBackgroundImage() {
        pickImage(REQUEST_BACKGROUND_IMAGE);
    }

    public void clearPanelBackgroundImage() {
        PanOSPPreferences preferences = new PanOSPPreferences(this);
        // The old URI is read before it is cleared, so the file it names can still be deleted;
        // deleteManaged ignores null and URIs outside the store.
        String previous = preferences.getPanelBackgroundImageUri();
        preferences.setPanelBackgroundImageUri(null);
        new BackgroundImageStore(this).deleteManaged(previous);
        refreshConfigurationScreen();
    }

    private void pickImage(int requestCode) {
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("image/*"), requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker, a missing intent or an intent without data all leave uri null, and
        // nothing further happens.
        Uri uri = resultCode == RESULT_OK && data != null ? data.getData() : null;
        if (uri == null) return;
        switch (requestCode) {
            case REQUEST_EXPORT:
                writeConfiguration(uri);
                break;
            case REQUEST_IMPORT:
                readConfiguration(uri);
                break;
            case REQUEST_BACKGROUND_IMAGE:
                showCropStep(uri);
                break;
            case REQUEST_RESELECT_IMAGE:
                // Without a pending document, for example after the activity was recreated and the
                // field was lost, the picked image is ignored.
                if (pendingImport != null) importWithImage(pendingImport, uri);
                break;
            default:
                break;
        }
    }

    private void writeConfiguration(Uri document) {
        runInBackground(() -> {
            try (OutputStream output = getContentResolver().openOutputStream(document)) {
                // A null stream is turned into an IOException, so the callback reports an export
                // failure rather than throwing.
                if (output == null) throw new IOException("Cannot write " + document);
                PanOSPConfigBackup.writeBackup(output,
                        PanOSPConfigBackup.exportToJson(new PanOSPPreferences(this)), new BackgroundImageStore(this));
            }
            return document;
        }, (written, error) -> toast(error == null
                ? R.string.panel_config_export_success
                : R.string.panel_config_export_failed));
    }

    private void readConfiguration(Uri document) {
        // Read on the UI thread before the work starts and handed to readBackup together with the
        // document.
        String currentImage = new PanOSPPreferences(this).getPanelBackgroundImageUri();
        runInBackground(() -> {
            try (InputStream input = getContentResolver().openInputStream(document)) {
                if (input == null) throw new IOException("Cannot read " + document);
                return PanOSPConfigBackup.readBackup(input, new BackgroundImageStore(this), currentImage);
            }
        }, (restore, error) -> {
            // A missing image leads to a choice for the user rather than a failed import.
            if (error instanceof PanOSPConfigBackup.MissingImageException) {
                showMissingImageDialog(document);
            } else if (error != null) {
                Log.w(TAG, "import failed", error);
                toast(R.string.panel_config_import_failed);
            } else {
                // Publishing happens on the UI thread with the values and the image that
                // readBackup prepared.
                toast(publish(restore.values, restore.preparedUri)
                        ? R.string.panel_config_import_success
                        : R.string.panel_config_import_failed);
            }
        });
    }

    /** A plain JSON whose image can no longer be read: publish it without one, or with another picture. */
    private void showMissingImageDialog(Uri document) {
        // Kept so the REQUEST_RESELECT_IMAGE result can find the document to import with the new
        // picture.
        pendingImport = document;
        PanOSPDialogStyler.show(new AlertDialog.Builder(this)
                .setMessage(R.string.panel_config_background_unavailable)
                .setPositiveButton(R.string.panel_config_background_reselect,
                        (dialog, which) -> pickImage(REQUEST_RESELECT_IMAGE))
                .setNegativeButton(R.string.panel_config_background_later,
                        (dialog, which) -> importWithImage(document, null)));
    }

    private void importWithImage(Uri document, Uri image) {
        // Cleared first, so a later reselect result cannot import the same document twice.
        pendingImport = null;
        runInBackground(() -> {
            Map<String, Object> values;
            try (InputStream input = getContentResolver().openInputStream(document)) {
                if (input == null) throw new IOException("Cannot read " + document);
                // The document is opened and parsed again from the start; nothing from the first
                // read attempt is reused.
                values = PanOSPConfigBackup.parseConfiguration(PanOSPConfigBackup.readJson(input));
            }
            // With no image the configuration is published without a background; otherwise the
            // picture is copied into the store as a new managed WebP.
            values.put(PanOSPConfigBackup.IMAGE_URI,
                    image == null ? null : new BackgroundImageStore(this).prepare(image));
            return values;
        }, (values, error) -> toast(error == null
                && publish(values, (String) values.get(PanOSPConfigBackup.IMAGE_URI))
                ? R.string.panel_config_import_success
                : R.string.panel_config_import_failed));
    }

    /**
     * Publishes the values; on success the previous managed image goes unless it is the new one,
     * on failure the newly prepared one goes.
     */
    private boolean publish(Map<String, Object> values, String preparedUri) {
        PanOSPPreferences preferences = new PanOSPPreferences(this);
        BackgroundImageStore store = new BackgroundImageStore(this);
        String previous = preferences.getPanelBackgroundImageUri();
        boolean published;
        try {
            // A RuntimeException from publishing is logged and treated as a false result.
            published = preferences.publishConfiguration(values);
        } catch (RuntimeException e) {
            Log.w(TAG, "publish failed", e);
            published = false;
        }
        if (!published) {
            // Removes only the image prepared for this import; a null URI is ignored by
            // deleteManaged.
            store.deleteManaged(preparedUri);
            return false;
        }
        // For example, with previous file A and prepared file B, A is deleted; when both name the
        // same file, nothing is deleted.
        if (previous != null && !previous.equals(preparedUri)) store.deleteManaged(previous);
        refreshConfigurationScreen();
        return true;
    }

    /** The crop step: the picture framed to the shape of the panel, then validated or cancelled. */
    private void showCropStep(Uri image) {
        ImageCropView crop = new ImageCropView(this);
        try {
            // An unusable source URI ends the crop step with a toast before any dialog is shown.
            crop.setSourceUri(image.toString());
        } catch (IllegalArgumentException e) {
            toast(R.string.panel_config_background_unavailable);
            return;
        }
        int statusBar = SystemWindowMetrics.getStatusBarHeight(this);
        // The panel's height is the usable screen height minus the status bar: 2400 usable pixels
        // with a 100-pixel status bar give 2300, and a width of 1080 gives a ratio of about 0.47.
        int panelHeight = SystemWindowMetrics.getUsableScreenHeight(this, getWindowManager(), statusBar) - statusBar;
        crop.setTargetAspectRatio(getResources().getDisplayMetrics().widthPixels / (float) panelHeight);
        FrameLayout frame = new FrameLayout(this);
        // The crop view is always 420 dp tall and fills the dialog's width.
        frame.addView(crop, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(420)));
        AlertDialog dialog = PanOSPDialogStyler.show(new AlertDialog.Builder(this)
                .setView(frame)
                .setNegativeButton(R.string.crop_cancel, null)
                .setPositiveButton(R.string.crop_validate, null));
        // Replaces the default listener so that a crop that is not ready yet keeps the dialog open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            ImageCropResult result = crop.getCropResult();
            // A null result leaves the dialog open, so the user can press the button again.
            if (result == null) return;
            dialog.dismiss();
            storeBackgroundImage(result);
        });
    }

    private void storeBackgroundImage(ImageCropResult result) {
        // The source is decoded and written to a new managed WebP off the UI thread; only success
        // changes the preferences.
        runInBackground(() -> new BackgroundImageStore(this).prepare(Uri.parse(result.getSourceUri())),
                (prepared, error) -> {
                    if (error != null) {
                        toast(R.string.panel_config_background_unavailable);
                        return;
                    }
                    PanOSPPreferences preferences = new PanOSPPreferences(this);
                    String previous = preferences.getPanelBackgroundImageUri();
                    // Eight values, four corners of u and v each, in the order that
                    // ImageCropResult documents.
                    float[] uvs = result.getUvs();
                    preferences.setPanelBackgroundImageCropUvs(uvs[0], uvs[1], uvs[2], uvs[3],
                            uvs[4], uvs[5], uvs[6], uvs[7]);
                    // The crop UVs are written before the URI that they apply to.
                    preferences.setPanelBackgroundImageUri(prepared);
                    // The prepared file is always new, so the previous one is never the one just stored.
                    new BackgroundImageStore(this).deleteManaged(previous);
                    refreshConfigurationScreen();
                });
    }

    private void refreshConfigurationScreen() {
        // Only the configuration screen re-reads preferences; the appearance refresh runs on
        // either screen.
        if (configurationView != null) configurationView.refreshFromPreferences();
        refreshGlobalAppearance();
    }

    /** Runs slow work off the UI thread and hands its result, or its error, back on the UI thread. */
    private <T> void runInBackground(Callable<T> work, BiConsumer<T, Throwable> done) {
        // Each call starts its own thread, and nothing cancels it.
        new Thread(() -> {
            T result = null;
            Throwable error = null;
            try {
                result = work.call();
            } catch (Exception | OutOfMemoryError e) {
                error = e;
            }
            // Copied into effectively final locals so the UI-thread lambda can capture them.
            T finalResult = result;
            Throwable finalError = error;
            runOnUiThread(() -> done.accept(finalResult, finalError));
        }, "PanOSP-configuration").start();
    }

    private void toast(int message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    private int dp(int value) {
        // Converts density-independent pixels to pixels: 20 dp at density 3.0 gives 60.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
