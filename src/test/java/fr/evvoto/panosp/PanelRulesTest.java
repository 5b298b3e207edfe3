/*
 * Checks the panel's rule classes directly, without opening the panel. The rules covered are which
 * notifications are shown, which accessibility events count as a navigation click, how often the
 * system shade may be dismissed, and how tiles are split into pages. Notifications are built by
 * small helpers, and the event and grid checks run on real framework objects under Robolectric.
 */
package fr.evvoto.panosp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.Application;
import android.app.Notification;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.evvoto.panosp.notifications.NotificationEntry;
import fr.evvoto.panosp.notifications.NotificationVisibilityFilter;
import fr.evvoto.panosp.system.NavigationEventDetector;
import fr.evvoto.panosp.system.SystemShadeController;
import fr.evvoto.panosp.tiles.PanTile;
import fr.evvoto.panosp.tiles.SilentTile;
import fr.evvoto.panosp.ui.TileGridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The rules the panel's jobs rest on: what is shown, what closes it, what dismisses the system shade, how tiles page. */
@RunWith(RobolectricTestRunner.class)
public class PanelRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The id is also used as the post time, so entries built here carry distinct, increasing
     * times.
     */
    private StatusBarNotification notification(String packageName, int id, Notification notification) {
        return new StatusBarNotification(packageName, packageName, id, null, Process.myUid(), 0,
                notification, Process.myUserHandle(), null, id);
    }

    /**
     * The channel is chosen per case because one hiding rule depends on the channel id.
     */
    private Notification.Builder builder(String channel) {
        return new Notification.Builder(app, channel).setSmallIcon(android.R.drawable.ic_dialog_info);
    }

    @Test
    public void visibilityFilterHidesOnlyEmptyServiceNotificationsVendorItemsAndSummariesWithChildren() {
        Notification emptyService = builder("c").build();
        // A foreground-service notification with no text is hidden. The same flag with content
        // text is shown.
        emptyService.flags |= Notification.FLAG_FOREGROUND_SERVICE;
        Notification serviceWithText = builder("c").setContentText("Syncing").build();
        serviceWithText.flags |= Notification.FLAG_FOREGROUND_SERVICE;
        assertFalse(NotificationVisibilityFilter.shouldDisplay(notification("com.example", 1, emptyService)));
        assertTrue(NotificationVisibilityFilter.shouldDisplay(notification("com.example", 2, serviceWithText)));
        // This channel is hidden only when it comes from the security-center package. The same
        // channel from another package is shown, so the rule needs both the package and the
        // channel to match.
        assertFalse(NotificationVisibilityFilter.shouldDisplay(notification("com.miui.securitycenter", 3,
                builder("securitycenter_resident_notification_hide").setContentText("x").build())));
        assertTrue(NotificationVisibilityFilter.shouldDisplay(notification("com.example", 4,
                builder("securitycenter_resident_notification_hide").setContentText("x").build())));

        NotificationEntry lonelySummary = NotificationEntry.from(notification("com.example", 5,
                builder("c").setGroup("a").setGroupSummary(true).setContentTitle("A").build()));
        NotificationEntry summary = NotificationEntry.from(notification("com.example", 6,
                builder("c").setGroup("b").setGroupSummary(true).setContentTitle("B").build()));
        NotificationEntry child = NotificationEntry.from(notification("com.example", 7,
                builder("c").setGroup("b").setContentTitle("B1").build()));
        // Group a has only a summary, so it is kept. Summary B is dropped because child B1 is in
        // group b. The order of the entries is kept.
        assertEquals(List.of(lonelySummary, child),
                NotificationVisibilityFilter.filterForDisplay(List.of(lonelySummary, summary, child)));
    }

    @Test
    public void onlyClicksOnNavigationButtonsCountAsNavigation() {
        NavigationEventDetector detector = new NavigationEventDetector();
        // Matching works on the content description, including a French label.
        assertTrue(detector.isNavigationButtonClick(click("Recent apps")));
        assertTrue(detector.isNavigationButtonClick(click("Accueil")));
        // "Back up now" begins with "Back" but is rejected, which rules out a plain prefix match.
        assertFalse(detector.isNavigationButtonClick(click("Back up now")));
        assertFalse(detector.isNavigationButtonClick(click("Wi-Fi")));

        AccessibilityEvent focus = click("Back");
        focus.setEventType(AccessibilityEvent.TYPE_VIEW_FOCUSED);
        // The same label is rejected on a focus event: only clicks count.
        assertFalse(detector.isNavigationButtonClick(focus));

        AccessibilityNodeInfo home = AccessibilityNodeInfo.obtain();
        home.setViewIdResourceName("com.android.systemui:id/home");
        AccessibilityEvent byId = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_CLICKED);
        shadowOf(byId).setSourceNode(home);
        // A click with no description still counts when its source node carries the system UI home
        // button id.
        assertTrue(detector.isNavigationButtonClick(byId));
    }

    private static AccessibilityEvent click(String description) {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_CLICKED);
        event.setContentDescription(description);
        return event;
    }

    @Test
    public void theSystemShadeIsDismissedAtMostOncePer200Ms() {
        PanOSPAccessibilityService service = Robolectric.setupService(PanOSPAccessibilityService.class);
        SystemShadeController controller = new SystemShadeController(service);
        List<Integer> actions = shadowOf(service).getGlobalActionsPerformed();
        // The clock is advanced a second before the first call, so nothing earlier can fall inside
        // the 200 ms window.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        // Trace: the first call at t0 acts; the call at t0 + 150 is dropped because less than 200
        // ms has passed; the call at t0 + 200 acts. Exactly 200 ms after the last dismiss is
        // therefore allowed.
        controller.dismissSystemShade();
        ShadowLooper.idleMainLooper(150, TimeUnit.MILLISECONDS);
        controller.dismissSystemShade();
        assertEquals(1, actions.size());
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        controller.dismissSystemShade();
        assertEquals(List.of(AccessibilityService.GLOBAL_ACTION_DISMISS_NOTIFICATION_SHADE,
                AccessibilityService.GLOBAL_ACTION_DISMISS_NOTIFICATION_SHADE), actions);

        AccessibilityEvent other = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_CLICKED);
        other.setPackageName("com.example");
        assertFalse(controller.isSystemUiEvent(other));
        // An event from any package other than system UI neither counts as a system UI event nor
        // triggers a dismiss.
        assertFalse(controller.shouldDismissSystemShade(other));
    }

    @Test
    public void tilesPageByCapacityWithAPartialLastPage() {
        // 3 × 2 gives pages of 6 tiles, so 7 tiles make one full page and a second page holding
        // only the seventh.
        TileGridView grid = new TileGridView(app, 3, 2, 48, 12);
        List<PanTile> tiles = new ArrayList<>();
        for (int i = 0; i < 7; i++) tiles.add(new SilentTile(app));
        grid.setTiles(tiles);
        // Attaching the grid to an activity window lets layout and paging run.
        Robolectric.buildActivity(android.app.Activity.class).setup().get().setContentView(grid);
        ShadowLooper.idleMainLooper();

        // The grid's second child is the page indicator text.
        TextView indicator = (TextView) grid.getChildAt(1);
        assertEquals(View.VISIBLE, indicator.getVisibility());
        assertEquals("1 / 2", indicator.getText().toString());
        List<LinearLayout> pages = new ArrayList<>();
        for (View page : PanOSPHost.find(grid, LinearLayout.class)) {
            // Pages are the LinearLayouts placed directly in the pager, recognised by the pager's
            // class name.
            if (page.getParent() != null && page.getParent().getClass().getName().endsWith("TilePager")) {
                pages.add((LinearLayout) page);
            }
        }
        assertEquals(2, pages.size());
        // The full page holds two children and the last page one.
        assertEquals(2, pages.get(0).getChildCount());
        assertEquals(1, pages.get(1).getChildCount());

        grid.setTiles(tiles.subList(0, 6));
        // Six tiles fit on one page, so the indicator is hidden. setTiles updates it with no idle
        // in between.
        assertEquals(View.GONE, indicator.getVisibility());
    }
}
