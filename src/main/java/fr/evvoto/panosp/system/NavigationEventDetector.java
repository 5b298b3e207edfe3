/*
 * Decides whether an accessibility event is a click on a system navigation button. Only click
 * events are considered. It then checks the source node's view ID suffix and the source's content
 * description. Finally it tests the event's own content description and each event text item
 * against a short list of English, French and Spanish words.
 */
package fr.evvoto.panosp.system;

import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.List;
import java.util.Locale;

public final class NavigationEventDetector {
    /**
     * Returns true at the first check that matches. A null source skips the ID and
     * source-description checks, but the event's own description and text are still tested.
     */
    public boolean isNavigationButtonClick(AccessibilityEvent event) {
        if (event.getEventType() != AccessibilityEvent.TYPE_VIEW_CLICKED) {
            return false;
        }
        AccessibilityNodeInfo source = event.getSource();
        if (source != null) {
            String id = source.getViewIdResourceName();
            // Only the ":id/..." suffix is compared, so an ID such as "pkg:id/home" matches
            // whatever package comes before the colon.
            if (id != null && (
                    id.endsWith(":id/back")
                            || id.endsWith(":id/home")
                            || id.endsWith(":id/recent_apps")
                            || id.endsWith(":id/menu")
                            || id.endsWith(":id/overview")
            )) {
                return true;
            }
            if (looksLikeNavigationDescription(source.getContentDescription())) return true;
        }
        if (looksLikeNavigationDescription(event.getContentDescription())) return true;
        List<CharSequence> text = event.getText();
        if (text != null) {
            for (CharSequence item : text) {
                if (looksLikeNavigationDescription(item)) return true;
            }
        }
        return false;
    }

    private boolean looksLikeNavigationDescription(CharSequence value) {
        if (value == null) return false;
        // Trimming and lowercasing with Locale.ROOT makes "  Back " match. Back and home words
        // must match exactly, while the recents and overview words match anywhere: "Recent apps"
        // matches, but "Back button" does not.
        String text = value.toString().trim().toLowerCase(Locale.ROOT);
        return text.equals("back")
                || text.equals("retour")
                || text.equals("atrás")
                || text.equals("home")
                || text.equals("accueil")
                || text.equals("inicio")
                || text.contains("recent")
                || text.contains("récent")
                || text.contains("recient")
                || text.contains("overview")
                || text.contains("aperçu");
    }
}
