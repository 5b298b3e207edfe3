package fr.evvoto.panosp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.LocaleManager;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LanguageTest {

    private static Button languageButton(MainActivity activity) {
        return PanOSPHost.find(activity.getWindow().getDecorView(), Button.class).get(0);
    }

    private static void choose(MainActivity activity, int item) {
        languageButton(activity).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(item);
    }

    @Test
    public void choosingFrenchSetsTheAppLocaleAndSystemClearsIt() {
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, MainActivityTest.configurationIntent()).setup();
        assertEquals("Language: System", languageButton(controller.get()).getText().toString());
        LocaleManager locales = RuntimeEnvironment.getApplication().getSystemService(LocaleManager.class);

        choose(controller.get(), 2);
        assertEquals("fr", locales.getApplicationLocales().toLanguageTags());
        // What the platform does next: the app's resources follow the new locale and the activity is recreated.
        RuntimeEnvironment.setQualifiers("fr");
        controller.recreate();
        assertEquals("Langue : français", languageButton(controller.get()).getText().toString());

        choose(controller.get(), 0);
        assertTrue(locales.getApplicationLocales().isEmpty());
    }
}
