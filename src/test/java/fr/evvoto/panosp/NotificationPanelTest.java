/*
 * Tests the notification list in the open panel. Before each test, the notification listener and
 * the accessibility service are connected, and the trigger band is dragged down so the list is
 * showing. post registers a notification as active on the listener's shadow, delivers it through
 * onNotificationPosted, then lets frames run so the band redraws; the tests then read the band's
 * text views or count the active notifications. After each test, unbind destroys both services and
 * empties the NotificationRepository singleton, which would otherwise carry entries into the next
 * test. The screen qualifier fixes a 400 × 840 dp display, so the drag coordinates land inside the
 * band.
 */
package fr.evvoto.panosp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Process;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import fr.evvoto.panosp.notifications.NotificationRepository;
import fr.evvoto.panosp.notifications.PanOSPNotificationListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h840dp")
public class NotificationPanelTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private PanOSPNotificationListener listener;
    private PanOSPAccessibilityService service;
    private View band;
    /**
     * Each post takes the next id, so two posts from one package do not share a notification key
     * and do not replace one another.
     */
    private int nextId = 1;

    @Before
    public void connectAndOpen() throws Exception {
        listener = Robolectric.setupService(PanOSPNotificationListener.class);
        listener.onListenerConnected();
        service = PanOSPHost.connectAccessibilityService();
        // Connecting starts MainActivity with a boot-refresh intent. Clearing it here means
        // getNextStartedActivity later returns only what a test's tap or long press started.
        shadowOf(app).clearNextStartedActivities();
        band = PanOSPHost.band(service);
        // The press at y = 5 falls inside the trigger band, and the drag to 800 opens the panel.
        PanOSPHost.drag(band, 100, 5, 800);
    }

    @After
    public void unbind() {
        service.onDestroy();
        listener.onDestroy();
        // Passing null empties the singleton.
        NotificationRepository.getInstance().replaceAll(null);
    }

    private StatusBarNotification post(String packageName, Notification.Builder builder, long postTime) {
        // postTime is passed explicitly, so each test sets the order in which entries are sorted.
        StatusBarNotification notification = new StatusBarNotification(packageName, packageName, nextId++, null,
                Process.myUid(), 0, builder.build(), Process.myUserHandle(), null, postTime);
        // Adding the notification to the active list first lets active() see it, and lets a cancel
        // from the panel remove it.
        shadowOf(listener).addActiveNotification(notification);
        listener.onNotificationPosted(notification);
        PanOSPHost.settle(band);
        return notification;
    }

    private Notification.Builder builder(String title) {
        // The "messages" channel is what the long-press test expects in the settings intent.
        return new Notification.Builder(app, "messages").setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title).setContentText("Body");
    }

    /**
     * Only texts beginning with "Title " count, which leaves out the empty-state text, bodies and
     * other labels. The result follows the list's drawing order.
     */
    private List<String> titles() {
        return PanOSPHost.find(band, TextView.class).stream()
                .map(view -> view.getText().toString())
                .filter(text -> text.startsWith("Title "))
                .collect(Collectors.toList());
    }

    /**
     * Climbs from a text view to its nearest clickable ancestor, the card that receives taps and
     * swipes.
     */
    private static View card(View child) {
        View view = child;
        while (!view.isClickable()) view = (View) view.getParent();
        return view;
    }

    /**
     * Counts the notifications still active on the listener's shadow; a dismissal or auto-cancel
     * lowers it.
     */
    private int active() {
        return listener.getActiveNotifications().length;
    }

    @Test
    public void anEmptyListSaysSo() {
        assertNotNull(PanOSPHost.findText(band, "No notifications"));
    }

    @Test
    public void notificationsShowNewestFirstWithGroupSummariesHidden() {
        long now = System.currentTimeMillis();
        // Traced order: the summary is posted newest, at now, but is hidden because group g has a
        // child. The rest sort newest first: new at now − 1000, old at now − 2000, then child at
        // now − 3000.
        post("com.example.mail", builder("Title old"), now - 2000);
        post("com.example.chat", builder("Title new"), now - 1000);
        post("com.example.chat", builder("Title summary").setGroup("g").setGroupSummary(true), now);
        post("com.example.chat", builder("Title child").setGroup("g"), now - 3000);

        assertEquals(List.of("Title new", "Title old", "Title child"), titles());
    }

    @Test
    public void aTapSendsTheContentIntentAndCancelsAnAutoCancelNotification() {
        PendingIntent open = PendingIntent.getActivity(app, 0, new Intent("com.example.OPEN"), PendingIntent.FLAG_IMMUTABLE);
        // Because of setAutoCancel, a tap should also cancel the notification.
        post("com.example.mail", builder("Title mail").setContentIntent(open).setAutoCancel(true), System.currentTimeMillis());

        card(PanOSPHost.findText(band, "Title mail")).performClick();

        // The content intent is an activity PendingIntent, so sending it shows up as a started
        // activity.
        assertEquals("com.example.OPEN", shadowOf(app).getNextStartedActivity().getAction());
        assertEquals(0, active());
    }

    @Test
    public void aLongPressOpensTheNotificationsChannelSettings() {
        post("com.example.mail", builder("Title mail"), System.currentTimeMillis());

        // A true return means the long press was consumed.
        assertTrue(card(PanOSPHost.findText(band, "Title mail")).performLongClick());

        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, settings.getAction());
        // The settings intent names the channel the notification was posted on.
        assertEquals("messages", settings.getStringExtra(android.provider.Settings.EXTRA_CHANNEL_ID));
    }

    @Test
    public void aHorizontalSwipeDismissesAClearableNotification() {
        post("com.example.mail", builder("Title mail"), System.currentTimeMillis());
        View card = card(PanOSPHost.findText(band, "Title mail"));
        int[] location = new int[2];
        card.getLocationOnScreen(location);
        // Every event uses the vertical centre of the card as located on screen.
        float y = location[1] + card.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();

        // Press at x = 20, move right in 40 px steps from 60 to the card's width, and lift at the
        // full width. Event times grow with x, so the swipe has a finite speed and lasts one
        // second.
        card.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 20, y, 0));
        for (int x = 60; x <= card.getWidth(); x += 40) {
            card.dispatchTouchEvent(MotionEvent.obtain(down, down + x, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        card.dispatchTouchEvent(MotionEvent.obtain(down, down + 1000, MotionEvent.ACTION_UP, card.getWidth(), y, 0));

        // The swipe cancels the notification on the listener.
        assertEquals(0, active());
    }

    @Test
    public void anExpandedNotificationRunsItsActionButton() {
        PendingIntent archive = PendingIntent.getBroadcast(app, 0, new Intent("com.example.ARCHIVE"), PendingIntent.FLAG_IMMUTABLE);
        post("com.example.mail", builder("Title mail").addAction(
                new Notification.Action.Builder(null, "Archive", archive).build()), System.currentTimeMillis());
        // While the card is collapsed, its action buttons are not shown.
        assertNull(PanOSPHost.findText(band, "Archive"));

        // The expand control is an ImageButton with no text, so it is found by its content
        // description.
        PanOSPHost.find(band, ImageButton.class).stream()
                .filter(button -> "Expand".contentEquals(button.getContentDescription()))
                .findFirst().get().performClick();
        Button action = (Button) PanOSPHost.findText(band, "Archive");
        action.performClick();

        // The action's PendingIntent is a broadcast, so sending it is recorded among the shadow's
        // broadcast intents.
        assertEquals("com.example.ARCHIVE", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void aSavedScreenshotShowsAFeedbackBannerOnTheOpenPanel() {
        // A notification from this screenshot package on the SCN channel is expected to produce
        // the banner instead of a card.
        post("com.miui.screenshot", new Notification.Builder(app, "SCN")
                .setSmallIcon(android.R.drawable.ic_dialog_info).setContentTitle("Screenshot"), System.currentTimeMillis());

        // findText matches a prefix, so the banner only has to begin with this text.
        TextView banner = PanOSPHost.findText(band, "Capture d’écran enregistrée");
        assertNotNull(banner);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertTrue(titles().isEmpty());
    }
}
