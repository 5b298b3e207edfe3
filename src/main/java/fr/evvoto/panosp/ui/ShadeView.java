/*
 * Builds the pull-down panel's view tree (a date header with two shortcut buttons, the tile grid,
 * a brightness control, a transient feedback banner and a scrolling list of notification cards)
 * and keeps it in step with shared repositories while it is on screen. onShown attaches listeners
 * to the notification and feedback repositories and the Bluetooth success hook, each of which
 * posts its work to the UI thread, and then refreshes every section; onHidden detaches them again
 * and closes the tile host, so the two calls belong in pairs. The notification list is rebuilt
 * from a repository snapshot on each change, and expansion state is kept per notification key
 * across rebuilds. Each card has a horizontal swipe-to-dismiss gesture, and a tap below the list
 * closes the panel. The panel first paints a colour-only background, then swaps in a configured
 * image once a background thread has decoded it.
 */
package fr.evvoto.panosp.ui;

import android.app.ActivityOptions;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import fr.evvoto.panosp.MainActivity;
import fr.evvoto.panosp.R;
import fr.evvoto.panosp.config.PanOSPPreferences;
import fr.evvoto.panosp.notifications.NotificationEntry;
import fr.evvoto.panosp.notifications.NotificationRepository;
import fr.evvoto.panosp.notifications.NotificationVisibilityFilter;
import fr.evvoto.panosp.notifications.SystemFeedbackRepository;
import fr.evvoto.panosp.system.AccessibilityControlGateway;
import fr.evvoto.panosp.system.BrightnessController;
import fr.evvoto.panosp.system.NotificationActionExecutor;
import fr.evvoto.panosp.system.SettingsLauncher;
import fr.evvoto.panosp.tiles.PanTile;
import fr.evvoto.panosp.tiles.TileHost;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class ShadeView extends LinearLayout {
    private static final String TAG = "PanOSP.Notification";
    /**
     * Minimum dismiss distance before conversion to pixels. The swipe threshold is the larger of
     * this and a quarter of the card width, so at density 2 on a 1000 px card it is max(144, 250)
     * = 250 px.
     */
    private static final int DISMISS_SWIPE_DP = 72;
    /**
     * How long a feedback message stays visible. Each new message restarts this timer.
     */
    private static final long FEEDBACK_DURATION_MS = 2200L;

    private final TileHost tileHost;
    private final BrightnessController brightnessController;
    private final SettingsLauncher settingsLauncher;
    private final NotificationActionExecutor actionExecutor;
    private final NotificationRepository notificationRepository;
    private final SystemFeedbackRepository feedbackRepository;
    /**
     * Keys of cards the user has expanded. The set survives full re-renders, is toggled by the
     * chevron, and renderNotifications prunes keys that are gone or no longer have anything to
     * expand.
     */
    private final Set<String> expandedNotificationKeys = new HashSet<>();
    /**
     * Held as one instance so removeCallbacks can cancel exactly the pending hide when a newer
     * message arrives or the panel is hidden.
     */
    private final Runnable hideFeedbackRunnable = this::hideSystemFeedback;
    /**
     * Listeners live in fields so that onHidden can pass the same instances to unregister/remove
     * that onShown registered. Each one posts to this view's queue, so callbacks arriving on other
     * threads touch views only on the UI thread.
     */
    private final Runnable bluetoothSuccessListener = () -> post(() -> this.tileGridView.refresh());
    private final NotificationRepository.Listener notificationListener = () -> post(this::renderNotifications);
    private final SystemFeedbackRepository.Listener feedbackListener =
            message -> post(() -> showSystemFeedback(message));
    /**
     * Scaled touch slop in pixels. Both the empty-area tap and the card swipe use it to tell a tap
     * from a drag.
     */
    private final int touchSlop;

    private TileGridView tileGridView;
    private TextView dateView;
    private BrightnessControlView brightnessView;
    private TextView systemFeedbackView;
    private ScrollView notificationsScrollView;
    private LinearLayout notificationsContainer;
    /**
     * Raw screen position of the ACTION_DOWN in the notification area. The slop check for the
     * close gesture measures from here.
     */
    private float emptyAreaDownX;
    private float emptyAreaDownY;
    /**
     * True while the current gesture started below the list and has not yet moved past touchSlop.
     * Only then does lifting the finger close the panel.
     */
    private boolean emptyAreaCloseCandidate;

    /**
     * Closes the panel. It is also handed to TileHost and SettingsLauncher, and it runs after a
     * short delay once this view has launched an activity or a notification intent.
     */
    private final Runnable requestClose;

    /**
     * The whole view tree is built here, but no listeners are attached until onShown.
     */
    public ShadeView(Context context, Runnable requestClose) {
        super(context);
        this.requestClose = requestClose;
        this.tileHost = new TileHost(context, requestClose);
        this.brightnessController = new BrightnessController(context);
        this.settingsLauncher = new SettingsLauncher(context, requestClose);
        this.actionExecutor = new NotificationActionExecutor(context);
        this.notificationRepository = NotificationRepository.getInstance();
        this.feedbackRepository = SystemFeedbackRepository.getInstance();
        this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        build();
    }

    /**
     * Listeners are added before requestRefresh so that any change notification caused by the
     * refresh reaches this view. The final renderNotifications then draws the current snapshot
     * right away, without waiting for a callback.
     */
    public void onShown() {
        AccessibilityControlGateway.registerBluetoothSuccessListener(bluetoothSuccessListener);
        notificationRepository.addListener(notificationListener);
        notificationRepository.requestRefresh();
        feedbackRepository.addListener(feedbackListener);
        refreshHeader();
        tileGridView.refresh();
        brightnessView.refresh();
        renderNotifications();
    }

    /**
     * Cancels the pending hide first and then hides the banner at once, so a message cannot
     * reappear or linger the next time the panel is shown.
     */
    public void onHidden() {
        AccessibilityControlGateway.unregisterBluetoothSuccessListener(bluetoothSuccessListener);
        notificationRepository.removeListener(notificationListener);
        feedbackRepository.removeListener(feedbackListener);
        removeCallbacks(hideFeedbackRunnable);
        hideSystemFeedback();
        tileHost.close();
    }

    /**
     * The order of the add* calls sets the top-to-bottom order of the sections. The background is
     * set first without a bitmap so the panel paints immediately, and the image replaces it later.
     */
    private void build() {
        setOrientation(VERTICAL);
        setPadding(dp(12), dp(10), dp(12), dp(12));
        PanOSPPreferences preferences = new PanOSPPreferences(getContext());
        // Converts a 0–100 opacity percentage to a 0–255 alpha; for example, 80% gives
        // round(204.0) = 204.
        int panelAlpha = Math.round(preferences.getPanelOpacityPercent() * 255f / 100f);
        String panelBackgroundUri = preferences.getPanelBackgroundImageUri();
        int panelBackgroundOpacity = preferences.getPanelBackgroundImageOpacityPercent();
        int panelCornerRadius = dp(preferences.getPanelCornerRadiusDp());
        // The last six floats are the image corner coordinates, in the same order as the UV
        // getters used in the async replacement: top-left (0,0), top-right (1,0), bottom-left
        // (0,1).
        setBackground(new PanelBackgroundDrawable(preferences.getThemeBackgroundType(), preferences.getThemeBackgroundColor(),
                preferences.getThemeBackgroundColor2(), preferences.getThemeBackgroundDirection(), panelAlpha, null,
                panelBackgroundOpacity, panelCornerRadius, 0f, 0f, 1f, 0f, 0f, 1f));
        loadPanelBackgroundBitmapAsync(panelBackgroundUri, panelBackgroundOpacity, panelCornerRadius);
        addHeader();
        addTiles();
        addBrightness();
        addSystemFeedback();
        addNotifications();
    }

    /**
     * Returns early on a null or blank URI, which leaves the colour-only background. Decoding runs
     * on a new thread, off the UI thread, and the result is posted back.
     */
    private void loadPanelBackgroundBitmapAsync(String imageUri, int imageOpacityPercent, int panelCornerRadius) {
        if (imageUri == null || imageUri.trim().isEmpty()) {
            return;
        }
        new Thread(() -> {
            Bitmap bitmap = loadPanelBackgroundBitmap(imageUri);
            if (bitmap == null) {
                return;
            }
            post(() -> {
                PanOSPPreferences latestPreferences = new PanOSPPreferences(getContext());
                // Preferences are read again on the UI thread. The bitmap is discarded if the
                // configured URI changed during decoding, so a slow decode of an old image cannot
                // overwrite a newer choice.
                if (!imageUri.equals(latestPreferences.getPanelBackgroundImageUri())) {
                    return;
                }
                // Colours, panel alpha and UV corners come from the latest preferences, while
                // image opacity and corner radius keep the values captured when the decode
                // started.
                setBackground(new PanelBackgroundDrawable(
                        latestPreferences.getThemeBackgroundType(),
                        latestPreferences.getThemeBackgroundColor(),
                        latestPreferences.getThemeBackgroundColor2(),
                        latestPreferences.getThemeBackgroundDirection(),
                        Math.round(latestPreferences.getPanelOpacityPercent() * 255f / 100f),
                        bitmap,
                        imageOpacityPercent,
                        panelCornerRadius,
                        latestPreferences.getPanelBackgroundImageUvTopLeftX(),
                        latestPreferences.getPanelBackgroundImageUvTopLeftY(),
                        latestPreferences.getPanelBackgroundImageUvTopRightX(),
                        latestPreferences.getPanelBackgroundImageUvTopRightY(),
                        latestPreferences.getPanelBackgroundImageUvBottomLeftX(),
                        latestPreferences.getPanelBackgroundImageUvBottomLeftY()));
            });
        }, "PanOSP-background-decoder").start();
    }

    /**
     * Returns null for a blank URI or when any exception is thrown while resolving or decoding.
     * Callers then keep the background they already have.
     */
    private Bitmap loadPanelBackgroundBitmap(String imageUri) {
        if (imageUri == null || imageUri.trim().isEmpty()) {
            return null;
        }
        try {
            Uri uri = Uri.parse(imageUri);
            ImageDecoder.Source source = ImageDecoder.createSource(getContext().getContentResolver(), uri);
            // The longest screen side in pixels caps the decoded size, whatever the screen
            // orientation.
            int maxDimension = Math.max(getResources().getDisplayMetrics().widthPixels,
                    getResources().getDisplayMetrics().heightPixels);
            return ImageDecoder.decodeBitmap(source, (decoder, info, imageSource) -> {
                int width = info.getSize().getWidth();
                int height = info.getSize().getHeight();
                int sourceMaxDimension = Math.max(width, height);
                // Downscales while keeping the aspect ratio. For example, a 4000x3000 image on a
                // 1080x2400 screen gets scale 2400/4000 = 0.6 and decodes at 2400x1800.
                // Math.max(1, …) keeps very thin images at least 1 px on each side, and smaller
                // images decode at native size.
                if (sourceMaxDimension > maxDimension && sourceMaxDimension > 0) {
                    float scale = (float) maxDimension / sourceMaxDimension;
                    decoder.setTargetSize(Math.max(1, Math.round(width * scale)),
                            Math.max(1, Math.round(height * scale)));
                }
                // Forces a software bitmap, whose pixels live in ordinary memory, instead of a
                // hardware-backed one.
                decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
            });
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Builds a horizontal row in which the date takes all width left over after two fixed 40dp
     * icon buttons. The date text itself is filled by the refreshHeader call at the end.
     */
    private void addHeader() {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        LayoutParams rowLayout = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rowLayout.bottomMargin = dp(8);
        addView(row, rowLayout);

        dateView = new TextView(getContext());
        dateView.setTextColor(PanOSPTheme.primaryText(getContext()));
        dateView.setTextSize(13);
        dateView.setTypeface(null, Typeface.BOLD);
        dateView.setPadding(dp(2), dp(2), 0, dp(2));
        // Zero width with weight 1 makes the date absorb the remaining space, so the buttons stay
        // right-aligned.
        row.addView(dateView, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        ImageButton editButton = new ImageButton(getContext());
        editButton.setImageResource(R.drawable.ic_qs_edit);
        editButton.setColorFilter(PanOSPTheme.primaryText(getContext()));
        editButton.setBackgroundColor(0x00000000);
        editButton.setPadding(dp(8), dp(8), dp(8), dp(8));
        editButton.setContentDescription(getResources().getString(R.string.panel_config_content_description));
        editButton.setOnClickListener(view -> openPanOSPConfiguration());
        row.addView(editButton, new LayoutParams(dp(40), dp(40)));

        ImageButton settingsShortcut = new ImageButton(getContext());
        settingsShortcut.setImageResource(R.drawable.ic_qs_settings);
        settingsShortcut.setColorFilter(PanOSPTheme.primaryText(getContext()));
        settingsShortcut.setBackgroundColor(0x00000000);
        settingsShortcut.setPadding(dp(8), dp(8), dp(8), dp(8));
        settingsShortcut.setContentDescription(getResources().getString(R.string.system_settings_content_description));
        settingsShortcut.setOnClickListener(view -> openAndroidSettings());
        row.addView(settingsShortcut, new LayoutParams(dp(40), dp(40)));

        refreshHeader();
    }

    /**
     * Grid size, tile size and corner radius are read only here, so later preference changes do
     * not reach this instance. Tile state changes are posted so that refresh runs on the UI
     * thread.
     */
    private void addTiles() {
        PanOSPPreferences preferences = new PanOSPPreferences(getContext());
        tileGridView = new TileGridView(getContext(), preferences.getTileColumns(), preferences.getTileRows(),
                preferences.getTileSizeDp(), preferences.getTileCornerRadiusDp());
        tileGridView.setTiles(tileHost.getTiles());
        tileHost.setStateChangeListener(() -> post(tileGridView::refresh));
        addView(tileGridView);
    }

    private void addBrightness() {
        brightnessView = new BrightnessControlView(getContext(), brightnessController, settingsLauncher);
        LayoutParams layout = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.topMargin = dp(4);
        layout.bottomMargin = dp(8);
        addView(brightnessView, layout);
    }

    /**
     * The banner starts GONE, so it takes no space until showSystemFeedback makes it visible.
     */
    private void addSystemFeedback() {
        systemFeedbackView = new TextView(getContext());
        systemFeedbackView.setTextColor(Color.WHITE);
        systemFeedbackView.setTextSize(14);
        systemFeedbackView.setTypeface(null, Typeface.BOLD);
        systemFeedbackView.setPadding(dp(12), dp(10), dp(12), dp(10));
        systemFeedbackView.setBackgroundColor(Color.rgb(45, 45, 45));
        systemFeedbackView.setVisibility(GONE);
        LayoutParams layout = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.bottomMargin = dp(6);
        addView(systemFeedbackView, layout);
    }

    private void addNotifications() {
        TextView label = new TextView(getContext());
        label.setText(R.string.notifications_header);
        label.setTextColor(PanOSPTheme.secondaryText(getContext()));
        label.setTextSize(14);
        label.setPadding(dp(2), dp(8), 0, dp(7));
        addView(label);

        // This scroll view measures to its content height, capped at the space the panel offers,
        // instead of filling a fixed viewport.
        notificationsScrollView = new ContentHeightScrollView(getContext());
        notificationsScrollView.setFillViewport(false);
        notificationsScrollView.setClickable(true);
        notificationsContainer = new LinearLayout(getContext());
        notificationsContainer.setOrientation(VERTICAL);
        notificationsScrollView.addView(notificationsContainer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Every touch on the scroll view passes through handleNotificationAreaTouch before the
        // scroll view handles it.
        notificationsScrollView.setOnTouchListener(this::handleNotificationAreaTouch);
        addView(notificationsScrollView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Formats today as abbreviated weekday, day and abbreviated month in the default locale. Only
     * the first character is upper-cased, using that locale's rules, so locales whose day names
     * start in lowercase still show a capitalised header. The null guard covers any call made
     * before addHeader has created the view.
     */
    private void refreshHeader() {
        if (dateView == null) {
            return;
        }
        Locale locale = Locale.getDefault();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("EEE d MMM", locale);
        String value = LocalDate.now().format(formatter);
        if (!value.isEmpty()) {
            value = value.substring(0, 1).toUpperCase(locale) + value.substring(1);
        }
        dateView.setText(value);
    }

    /**
     * Opens the main activity flagged for panel configuration. Two parallel lists are passed: at
     * each index, a tile's spec and its status enum name, so the receiver must pair them by
     * position. The panel closes 80 ms after a successful start; on failure it stays open and the
     * error is logged.
     */
    private void openPanOSPConfiguration() {
        Intent intent = new Intent(getContext(), MainActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a context that is not an
        // Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("fr.evvoto.panosp.OPEN_PANEL_CONFIGURATION", true);
        ArrayList<String> specs = new ArrayList<>();
        ArrayList<String> statuses = new ArrayList<>();
        for (PanTile tile : tileHost.getTiles()) {
            specs.add(tile.getSpec());
            statuses.add(tile.getStatus().name());
        }
        intent.putStringArrayListExtra("fr.evvoto.panosp.TILE_PREVIEW_SPECS", specs);
        intent.putStringArrayListExtra("fr.evvoto.panosp.TILE_PREVIEW_STATUSES", statuses);
        try {
            getContext().startActivity(intent);
            postDelayed(requestClose, 80);
        } catch (RuntimeException error) {
            Log.e(TAG, "failed to open PanOSP configuration", error);
        }
    }

    private void openAndroidSettings() {
        // Same launch-then-close pattern as the configuration shortcut, but targeting the system
        // settings screen.
        Intent intent = new Intent(Settings.ACTION_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            getContext().startActivity(intent);
            postDelayed(requestClose, 80);
        } catch (RuntimeException error) {
            Log.e(TAG, "failed to open Android settings", error);
        }
    }

    /**
     * Ignores null or empty messages. Each accepted message cancels the earlier hide and schedules
     * a new one, so a message at 0 ms followed by another at 1500 ms stays visible until 3700 ms.
     */
    private void showSystemFeedback(String message) {
        if (systemFeedbackView == null || message == null || message.isEmpty()) {
            return;
        }
        removeCallbacks(hideFeedbackRunnable);
        systemFeedbackView.setText(message);
        systemFeedbackView.setAlpha(1f);
        systemFeedbackView.setVisibility(VISIBLE);
        postDelayed(hideFeedbackRunnable, FEEDBACK_DURATION_MS);
    }

    /**
     * Clears the text as well, so an old message cannot flash when the banner is next shown.
     */
    private void hideSystemFeedback() {
        if (systemFeedbackView == null) {
            return;
        }
        systemFeedbackView.setVisibility(GONE);
        systemFeedbackView.setText(null);
    }

    // A tap (without dragging) below the last notification closes the panel.
    private boolean handleNotificationAreaTouch(View view, MotionEvent event) {
        // Converts the touch Y from viewport coordinates to content coordinates by adding the
        // scroll offset. For example, with the view scrolled by 300 px, a touch at y = 200 is
        // compared as 500 against the container's bottom edge.
        float firstNotificationY = event.getY() + notificationsScrollView.getScrollY();
        boolean insideEmptyArea = notificationsContainer != null
                && firstNotificationY > notificationsContainer.getBottom();

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                emptyAreaDownX = event.getRawX();
                emptyAreaDownY = event.getRawY();
                emptyAreaCloseCandidate = insideEmptyArea;
                // Claims the gesture only when the down lands below the cards. Otherwise it
                // returns false, so the scroll view can scroll and the cards receive the touch
                // normally.
                return insideEmptyArea;
            case MotionEvent.ACTION_MOVE:
                if (!emptyAreaCloseCandidate) {
                    return false;
                }
                float deltaX = event.getRawX() - emptyAreaDownX;
                float deltaY = event.getRawY() - emptyAreaDownY;
                // Movement past slop on either axis turns the gesture into a drag, which can no
                // longer close the panel. The method still returns true so the rest of this
                // gesture stays consumed.
                if (Math.abs(deltaX) > touchSlop || Math.abs(deltaY) > touchSlop) {
                    emptyAreaCloseCandidate = false;
                }
                return true;
            case MotionEvent.ACTION_UP:
                // Closes only for a gesture that started in the empty area and never left the slop
                // square.
                if (!emptyAreaCloseCandidate) {
                    return false;
                }
                emptyAreaCloseCandidate = false;
                requestClose.run();
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture never closes the panel.
                emptyAreaCloseCandidate = false;
                return false;
            default:
                // Other actions, such as a second pointer going down, are consumed only while a
                // close is still possible.
                return emptyAreaCloseCandidate;
        }
    }

    /**
     * Rebuilds the list from scratch, removing every card and recreating it from the snapshot.
     * Expansion keys are pruned against the unfiltered snapshot, so a card hidden by the filter
     * keeps its expanded state while its notification still exists.
     */
    private void renderNotifications() {
        if (notificationsContainer == null) {
            return;
        }
        notificationsContainer.removeAllViews();
        List<NotificationEntry> notifications = notificationRepository.snapshot();
        Set<String> liveKeys = new HashSet<>();
        for (NotificationEntry notification : notifications) {
            liveKeys.add(notification.getKey());
            if (!hasExpandedContent(notification)) {
                expandedNotificationKeys.remove(notification.getKey());
            }
        }
        expandedNotificationKeys.retainAll(liveKeys);
        // Filtering happens after pruning. When nothing survives the filter, a single placeholder
        // text replaces the cards.
        notifications = NotificationVisibilityFilter.filterForDisplay(notifications);
        if (notifications.isEmpty()) {
            TextView empty = new TextView(getContext());
            empty.setText(R.string.notifications_empty);
            empty.setTextColor(Color.GRAY);
            empty.setTextSize(15);
            empty.setPadding(dp(8), dp(18), dp(8), dp(12));
            notificationsContainer.addView(empty);
            return;
        }
        for (NotificationEntry notification : notifications) {
            notificationsContainer.addView(buildNotificationView(notification));
        }
    }

    /**
     * Builds one card. Content is chosen in this order: the big custom view when the card is
     * expanded; otherwise the compact custom view, used only when every text field is blank; then
     * an app-name fallback if that view failed to apply; otherwise a title/body/footer text
     * layout. The card then gets the chevron row, a long-press handler, action buttons, a tap
     * handler and swipe handling.
     */
    private LinearLayout buildNotificationView(NotificationEntry notification) {
        NotificationCard card = new NotificationCard(getContext());
        card.setOrientation(VERTICAL);
        card.setPadding(dp(14), dp(10), dp(14), dp(10));
        GradientDrawable background = new GradientDrawable();
        int notificationBackgroundColor = PanOSPTheme.notificationBackground(getContext());
        // The configured opacity replaces only the alpha of the theme colour; for example, 50%
        // gives alpha round(127.5) = 128 with the same red, green and blue.
        int notificationBackgroundAlpha = Math.round(new PanOSPPreferences(getContext()).getNotificationBackgroundOpacityPercent()
                * 255f / 100f);
        background.setColor(Color.argb(notificationBackgroundAlpha, Color.red(notificationBackgroundColor),
                Color.green(notificationBackgroundColor), Color.blue(notificationBackgroundColor)));
        background.setCornerRadius(dp(new PanOSPPreferences(getContext()).getTileCornerRadiusDp()));
        card.setBackground(background);
        LayoutParams layout = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.gravity = Gravity.START;
        layout.bottomMargin = dp(6);
        card.setLayoutParams(layout);

        // A stored key counts only while the notification still has something to expand.
        boolean expanded = expandedNotificationKeys.contains(notification.getKey()) && hasExpandedContent(notification);
        boolean customRendered = false;

        if (expanded
                && notification.getCustomContent() != null
                && notification.getCustomContent().hasBigContentView()) {
            FrameLayout customContainer = new FrameLayout(getContext());
            try {
                customContainer.addView(
                        notification.getCustomContent().copyBigContentView().apply(getContext(), customContainer),
                        new FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT));
                card.addView(customContainer, new LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                customRendered = true;
            } catch (RuntimeException error) {
                customContainer.removeAllViews();
                card.removeAllViews();
                expandedNotificationKeys.remove(notification.getKey());
                expanded = false;
                customRendered = false;
                Log.w(TAG, "expanded custom content failed; keeping compact key=" + notification.getKey(), error);
            }
        }
        // Actions are only hidden when the expanded custom view took their place.
        boolean bigContentRendered = customRendered;

        boolean customViewFailed = false;
        // The compact custom view is used only when title, big title, text, big text and ticker
        // are all blank; any readable text takes precedence.
        if (!customRendered && firstNonBlank(notification.getTitle(), notification.getTitleBig(),
                notification.getText(), notification.getBigText(), notification.getTickerText()) == null
                && notification.getCustomContent() != null && notification.getCustomContent().hasContentView()) {
            FrameLayout customContainer = new FrameLayout(getContext());
            try {
                customContainer.addView(
                        notification.getCustomContent().copyContentView().apply(getContext(), customContainer),
                        new FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT));
                card.addView(customContainer, new LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                customRendered = true;
            } catch (RuntimeException error) {
                customViewFailed = true;
                customContainer.removeAllViews();
                card.removeAllViews();
                Log.w(TAG, "custom content apply failed key=" + notification.getKey(), error);
            }
        }

        // If the compact custom view failed, the card shows one line with the app label, or the
        // package name when the label is blank.
        if (customViewFailed) {
            TextView body = new TextView(getContext());
            body.setText(firstNonBlank(notification.getApplicationLabel(), notification.getPackageName()));
            body.setTextColor(PanOSPTheme.notificationPrimaryText(getContext()));
            body.setTextSize(new PanOSPPreferences(getContext()).getNotificationTextSizeSp() + 1);
            card.addView(body, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else if (!customRendered) {
            // An expanded card prefers the big title and a compact one prefers the plain title.
            // Both fall back to the app label and then the package name, so the top line is never
            // empty when the package name is set.
            CharSequence topCandidate = expanded
                    ? firstNonBlank(notification.getTitleBig(), notification.getTitle(), notification.getApplicationLabel(), notification.getPackageName())
                    : firstNonBlank(notification.getTitle(), notification.getTitleBig(), notification.getApplicationLabel(), notification.getPackageName());

            TextView top = new TextView(getContext());
            top.setText(topCandidate);
            top.setTextColor(PanOSPTheme.notificationPrimaryText(getContext()));
            int notificationTextSizeSp = new PanOSPPreferences(getContext()).getNotificationTextSizeSp();
            top.setTextSize(notificationTextSizeSp + 1);
            top.setTypeface(null, Typeface.BOLD);
            card.addView(top, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            CharSequence bodyCandidate = expanded
                    ? firstNonBlank(notification.getBigText(), notification.getText(), notification.getTickerText())
                    : firstNonBlank(notification.getText(), notification.getBigText(), notification.getTickerText());
            // The body is skipped when it repeats the title after trimming; for example, title
            // "Done" with body " Done " shows only the title.
            if (bodyCandidate != null && !sameText(bodyCandidate, topCandidate)) {
                TextView body = new TextView(getContext());
                body.setText(bodyCandidate);
                body.setTextColor(PanOSPTheme.notificationSecondaryText(getContext()));
                body.setTextSize(notificationTextSizeSp);
                body.setPadding(0, dp(3), 0, 0);
                card.addView(body, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }

            // The footer comes from subtext, or info text if subtext is blank. It is dropped when
            // it duplicates the title or the body.
            CharSequence footer = firstNonBlank(notification.getSubText(), notification.getInfoText());
            if (footer != null && !sameText(footer, topCandidate) && !sameText(footer, bodyCandidate)) {
                TextView foot = new TextView(getContext());
                foot.setText(footer);
                foot.setTextColor(PanOSPTheme.notificationSecondaryText(getContext()));
                foot.setTextSize(notificationTextSizeSp);
                card.addView(foot, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }

        // The chevron is shown only for cards with expandable content. The first child (custom
        // container, fallback line or title) is moved into a horizontal row with the chevron to
        // its right, and that row is put back at index 0 so body, footer and actions stay below
        // it.
        if (hasExpandedContent(notification)) {
            ImageButton expandButton = new ImageButton(getContext());
            expandButton.setImageResource(R.drawable.ic_notification_expand);
            expandButton.setColorFilter(PanOSPTheme.notificationPrimaryText(getContext()));
            expandButton.setBackgroundColor(0x00000000);
            expandButton.setPadding(0, 0, 0, 0);
            expandButton.setMinimumWidth(0);
            expandButton.setMinimumHeight(0);
            // The chevron is rotated 180 degrees while expanded, and its description switches
            // between the expand and collapse strings.
            expandButton.setRotation(expanded ? 180f : 0f);
            expandButton.setContentDescription(getContext().getString(expanded
                    ? R.string.notification_collapse
                    : R.string.notification_expand));
            expandButton.setOnClickListener(view -> {
                // Toggles the key: remove returns false when the key was absent, and then it is
                // added. Only this card is rebuilt, not the whole list.
                if (!expandedNotificationKeys.remove(notification.getKey())) {
                    expandedNotificationKeys.add(notification.getKey());
                }
                replaceNotificationCard(card, notification.getKey());
            });

            View contentView = card.getChildAt(0);
            card.removeView(contentView);
            LinearLayout contentRow = new LinearLayout(getContext());
            contentRow.setOrientation(HORIZONTAL);
            contentRow.setGravity(Gravity.CENTER_VERTICAL);
            contentRow.addView(contentView, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            LayoutParams chevronLayout = new LayoutParams(dp(24), dp(24));
            chevronLayout.setMarginStart(dp(6));
            contentRow.addView(expandButton, chevronLayout);
            card.addView(contentRow, 0, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        // Long press opens the app's notification settings for this channel and user, and shows a
        // toast when the launcher reports failure. Returning true consumes the press so a click
        // does not also fire.
        card.setOnLongClickListener(view -> {
            if (!settingsLauncher.openNotificationSettings(notification.getPackageName(), notification.getChannelId(),
                    notification.getUserId(), notification.getUser())) {
                Toast.makeText(getContext(), R.string.notification_settings_unavailable, Toast.LENGTH_SHORT).show();
            }
            return true;
        });

        // Action buttons appear only when the card is expanded and no big custom view replaced the
        // layout. They use the same isSupported check as hasExpandedContent, so a card expandable
        // only because of its actions shows at least one button.
        if (expanded && !bigContentRendered) {
            for (Notification.Action action : notification.getActions()) {
                if (!NotificationActionExecutor.isSupported(action)) {
                    continue;
                }
                Button actionButton = new Button(getContext());
                actionButton.setText(action.title);
                actionButton.setOnClickListener(view -> {
                    NotificationActionExecutor.Result result = actionExecutor.execute(action);
                    // SENT_ACTIVITY closes the panel after 100 ms and SENT leaves it open. LOCKED
                    // shows the unlock hint, and any other result shows the failure toast.
                    if (result == NotificationActionExecutor.Result.SENT_ACTIVITY) {
                        postDelayed(requestClose, 100L);
                    } else if (result != NotificationActionExecutor.Result.SENT) {
                        Toast.makeText(getContext(),
                                result == NotificationActionExecutor.Result.LOCKED
                                        ? R.string.notification_action_unlock
                                        : R.string.notification_action_failed,
                                Toast.LENGTH_SHORT).show();
                    }
                });
                card.addView(actionButton, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }
        card.setClickable(true);
        // Tapping anywhere on the card that a child does not handle opens the notification.
        card.setOnClickListener(view -> openNotification(notification));
        // NotificationCard overrides setOnTouchListener, so this call also stores the swipe
        // listener for the card's interceptor. Setting interceptChildSwipes then lets the card
        // take horizontal drags away from buttons and custom views inside it.
        attachNotificationGestures(card, notification);
        card.interceptChildSwipes = true;
        return card;
    }

    /**
     * Rebuilds one card in place, at the same index, from the repository's current entry. If the
     * entry is gone, its key is dropped and the card removed without a replacement. Nothing
     * happens when the card is no longer in the container, for example after a full re-render.
     */
    private void replaceNotificationCard(View existingCard, String key) {
        int index = notificationsContainer.indexOfChild(existingCard);
        if (index < 0) {
            return;
        }
        for (NotificationEntry entry : notificationRepository.snapshot()) {
            if (entry.getKey().equals(key)) {
                if (!hasExpandedContent(entry)) {
                    expandedNotificationKeys.remove(key);
                }
                notificationsContainer.removeViewAt(index);
                notificationsContainer.addView(buildNotificationView(entry), index);
                return;
            }
        }
        expandedNotificationKeys.remove(key);
        notificationsContainer.removeViewAt(index);
    }

    /**
     * Decides whether a card gets a chevron. It returns true for a big custom view, for a
     * non-blank big title that differs from the compact title, for non-blank big text that differs
     * from both the compact body and the expanded title, or for any supported action. The fallback
     * chains match buildNotificationView; for example, title "A" with big title "A", text "x" with
     * big text "x" and no actions gives false.
     */
    private boolean hasExpandedContent(NotificationEntry notification) {
        if (notification.getCustomContent() != null
                && notification.getCustomContent().hasBigContentView()) {
            return true;
        }
        CharSequence compactTitle = firstNonBlank(notification.getTitle(), notification.getTitleBig(),
                notification.getApplicationLabel(), notification.getPackageName());
        CharSequence compactBody = firstNonBlank(notification.getText(), notification.getBigText(),
                notification.getTickerText());
        if (firstNonBlank(notification.getTitleBig()) != null && !sameText(notification.getTitleBig(), compactTitle)) {
            return true;
        }
        CharSequence expandedTitle = firstNonBlank(notification.getTitleBig(), notification.getTitle(),
                notification.getApplicationLabel(), notification.getPackageName());
        if (firstNonBlank(notification.getBigText()) != null && !sameText(notification.getBigText(), compactBody)
                && !sameText(notification.getBigText(), expandedTitle)) {
            return true;
        }
        for (Notification.Action action : notification.getActions()) {
            if (NotificationActionExecutor.isSupported(action)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first argument, in the order given, that is non-null and not blank. It returns
     * null when all are missing or blank, so callers list fields from most to least preferred.
     */
    private static CharSequence firstNonBlank(CharSequence... values) {
        for (CharSequence value : values) {
            if (value != null && !isBlank(value)) {
                return value;
            }
        }
        return null;
    }

    /**
     * Checks both isWhitespace and isSpaceChar, so no-break spaces, which isWhitespace rejects,
     * also count as blank. An empty sequence is blank.
     */
    private static boolean isBlank(CharSequence value) {
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            if (!Character.isWhitespace(character) && !Character.isSpaceChar(character)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A null on either side gives false, so a missing value never counts as a duplicate. strip
     * removes leading and trailing Unicode whitespace before comparing.
     */
    private static boolean sameText(CharSequence first, CharSequence second) {
        if (first == null || second == null) {
            return false;
        }
        return first.toString().strip().equals(second.toString().strip());
    }

    /**
     * Logs and does nothing when there is no content intent. Otherwise it sends the intent with
     * launch options that permit a background activity start on newer API levels, closes the panel
     * 100 ms later, and asks the repository to dismiss auto-cancel notifications. A canceled or
     * failing send leaves the panel open.
     */
    private void openNotification(NotificationEntry notification) {
        PendingIntent contentIntent = notification.getContentIntent();
        if (contentIntent == null) {
            Log.i(TAG, "open ignored, no contentIntent key=" + notification.getKey());
            return;
        }
        Log.i(TAG, "open key=" + notification.getKey() + " pkg=" + notification.getPackageName());
        try {
            ActivityOptions options = ActivityOptions.makeBasic();
            if (Build.VERSION.SDK_INT >= 36) {
                configurePendingIntentLaunchApi36(options);
            } else if (Build.VERSION.SDK_INT >= 34) {
                configurePendingIntentLaunchApi34(options);
            }
            // Sends with request code 0, no fill-in intent, no completion callback or handler, no
            // required permission, and the options bundle.
            contentIntent.send(getContext(), 0, null, null, null, null, options.toBundle());
            Log.i(TAG, "contentIntent sent key=" + notification.getKey());
            postDelayed(requestClose, 100L);
            if (notification.isAutoCancel()) {
                notificationRepository.requestDismiss(notification.getKey());
            }
        } catch (PendingIntent.CanceledException error) {
            Log.w(TAG, "contentIntent canceled key=" + notification.getKey(), error);
        } catch (RuntimeException error) {
            Log.e(TAG, "contentIntent send failed key=" + notification.getKey(), error);
        }
    }

    /**
     * Per-card gesture state is kept in one-element arrays because the lambda can only capture
     * effectively final locals. On ACTION_DOWN the handler stops any reset animation, snaps the
     * card back, and returns false so click and long press still work.
     */
    private void attachNotificationGestures(View card, NotificationEntry notification) {
        final float[] startX = new float[1];
        final float[] startY = new float[1];
        final boolean[] swiping = new boolean[1];
        card.setOnTouchListener((view, event) -> {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    view.animate().cancel();
                    view.setTranslationX(0f);
                    view.setAlpha(1f);
                    startX[0] = event.getRawX();
                    startY[0] = event.getRawY();
                    swiping[0] = false;
                    return false;
                case MotionEvent.ACTION_MOVE:
                    float dx = event.getRawX() - startX[0];
                    float dy = event.getRawY() - startY[0];
                    // A swipe starts only once horizontal travel passes slop and exceeds vertical
                    // travel. It then cancels the pending long press and the pressed state, and
                    // asks the ancestors not to intercept, so the scroll view cannot take over the
                    // drag.
                    if (!swiping[0] && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
                        swiping[0] = true;
                        view.cancelLongPress();
                        view.setPressed(false);
                        if (view.getParent() != null) {
                            view.getParent().requestDisallowInterceptTouchEvent(true);
                        }
                    }
                    if (!swiping[0]) {
                        return false;
                    }
                    // Cards that cannot be cleared follow the finger at 20% of the distance; a 100
                    // px drag moves them only 20 px.
                    if (!notification.isClearable()) {
                        dx *= 0.20f;
                    }
                    view.setTranslationX(dx);
                    float width = Math.max(1f, view.getWidth());
                    // Alpha falls linearly with the dragged fraction of the card width and is
                    // floored at 0.35. A 300 px drag on a 1000 px card gives 0.7, and beyond 65%
                    // it stays at 0.35.
                    view.setAlpha(Math.max(0.35f, 1f - Math.min(0.65f, Math.abs(dx) / width)));
                    return true;
                case MotionEvent.ACTION_UP:
                    if (!swiping[0]) {
                        return false;
                    }
                    if (view.getParent() != null) {
                        view.getParent().requestDisallowInterceptTouchEvent(false);
                    }
                    // The dismiss decision uses the raw finger distance, not the damped
                    // translation.
                    float finalDx = event.getRawX() - startX[0];
                    float dismissDistance = Math.max(dp(DISMISS_SWIPE_DP), view.getWidth() * 0.25f);
                    if (notification.isClearable() && Math.abs(finalDx) >= dismissDistance) {
                        Log.i(TAG, "swipe dismiss key=" + notification.getKey());
                        // If the repository refuses the dismissal the card animates back. On
                        // success it is left where it is, for the re-render that follows a
                        // repository change.
                        if (!notificationRepository.requestDismiss(notification.getKey())) {
                            resetNotificationCard(view);
                        }
                    } else {
                        if (!notification.isClearable()) {
                            Log.i(TAG, "swipe blocked, not clearable key=" + notification.getKey());
                        }
                        resetNotificationCard(view);
                    }
                    swiping[0] = false;
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    // A cancelled swipe releases the parent and animates the card back.
                    if (view.getParent() != null) {
                        view.getParent().requestDisallowInterceptTouchEvent(false);
                    }
                    swiping[0] = false;
                    resetNotificationCard(view);
                    return false;
                default:
                    return false;
            }
        });
    }

    /**
     * Called only when SDK_INT is at least 34, where this ActivityOptions method exists.
     */
    private static void configurePendingIntentLaunchApi34(ActivityOptions options) {
        options.setPendingIntentBackgroundActivityStartMode(
                ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED);
    }

    /**
     * Called only when SDK_INT is at least 36.
     */
    private static void configurePendingIntentLaunchApi36(ActivityOptions options) {
        options.setPendingIntentBackgroundActivityStartMode(4);
    }

    /**
     * Animates the card back to its resting position and full opacity over 120 ms.
     */
    private void resetNotificationCard(View view) {
        view.animate().translationX(0f).alpha(1f).setDuration(120L).start();
    }

    /**
     * Converts dp to pixels with rounding; for example, 12 dp at density 2.75 gives 33 px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Card that can steal horizontal swipes from its children. When a child consumes ACTION_DOWN,
     * the card's own touch listener never sees it, so the interceptor forwards the down to the
     * swipe listener. Once a move passes slop horizontally, intercepting sends the children a
     * cancel and routes the rest of the gesture through the listener. When no child consumes the
     * down, the listener receives it a second time through normal dispatch, which only repeats the
     * same reset.
     */
    private final class NotificationCard extends LinearLayout {
        private float startX;
        private float startY;
        private boolean interceptChildSwipes;
        private View.OnTouchListener swipeTouchListener;

        NotificationCard(Context context) {
            super(context);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            if (!interceptChildSwipes) {
                return super.onInterceptTouchEvent(event);
            }
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                startX = event.getRawX();
                startY = event.getRawY();
                if (swipeTouchListener != null) {
                    swipeTouchListener.onTouch(this, event);
                }
            } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                float dx = event.getRawX() - startX;
                float dy = event.getRawY() - startY;
                // Uses the same test as the swipe listener's start condition, so the card
                // intercepts exactly when the listener would begin swiping.
                if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
                    return true;
                }
            }
            return super.onInterceptTouchEvent(event);
        }

        @Override
        public void setOnTouchListener(View.OnTouchListener listener) {
            // Keeps a reference so onInterceptTouchEvent can call the listener directly.
            swipeTouchListener = listener;
            super.setOnTouchListener(listener);
        }
    }

    // Wraps its content height, capped at the height offered by the parent.
    private static final class ContentHeightScrollView extends ScrollView {
        ContentHeightScrollView(Context context) {
            super(context);
            setFillViewport(false);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            if (getChildCount() == 0) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }

            int heightMode = MeasureSpec.getMode(heightMeasureSpec);
            if (heightMode == MeasureSpec.UNSPECIFIED) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }

            View child = getChildAt(0);
            ViewGroup.LayoutParams layoutParams = child.getLayoutParams();
            int childWidthSpec = getChildMeasureSpec(
                    widthMeasureSpec,
                    getPaddingLeft() + getPaddingRight(),
                    layoutParams.width);
            // Measuring the child with an unspecified height yields its natural height regardless
            // of how much space the panel offers.
            child.measure(childWidthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

            int measuredHeight = child.getMeasuredHeight() + getPaddingTop() + getPaddingBottom();
            int maximumHeight = MeasureSpec.getSize(heightMeasureSpec);
            super.onMeasure(widthMeasureSpec,
                    MeasureSpec.makeMeasureSpec(Math.min(measuredHeight, maximumHeight), MeasureSpec.EXACTLY));
        }
    }
}
