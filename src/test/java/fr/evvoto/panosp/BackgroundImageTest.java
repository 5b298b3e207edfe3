package fr.evvoto.panosp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.Button;

import fr.evvoto.panosp.config.PanOSPPreferences;
import fr.evvoto.panosp.image.BackgroundImageStore;
import fr.evvoto.panosp.image.ImageCropView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h840dp")
public class BackgroundImageTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private PanOSPPreferences preferences;

    @Before
    public void openConfiguration() {
        activity = Robolectric.buildActivity(MainActivity.class, MainActivityTest.configurationIntent()).setup().get();
        preferences = new PanOSPPreferences(app);
    }

    private void choose(File picture) {
        PanOSPHost.labelled(activity.getWindow().getDecorView(), Button.class, "Choose an image").performClick();
        Intent request = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
        assertEquals("image/*", request.getType());
        ConfigurationBackupTest.pick(activity, picture);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aCroppedPictureIsStoredAsAManagedWebpWithTheCropUvsAndRemoveDeletesIt() throws Exception {
        choose(ConfigurationBackupTest.picture("holiday.png"));
        AlertDialog crop = ShadowAlertDialog.getLatestAlertDialog();
        ImageCropView cropView = PanOSPHost.find(crop.getWindow().getDecorView(), ImageCropView.class).get(0);
        float[] uvs = cropView.getCropResult().getUvs();

        crop.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        PanOSPHost.await(() -> preferences.getPanelBackgroundImageUri() != null);

        String uri = preferences.getPanelBackgroundImageUri();
        File stored = new File(Uri.parse(uri).getPath());
        assertTrue(new BackgroundImageStore(app).isManaged(uri));
        assertTrue(stored.getName().endsWith(".webp"));
        assertEquals("RIFF", new String(Files.readAllBytes(stored.toPath()), 0, 4, StandardCharsets.US_ASCII));
        assertEquals(40, BitmapFactory.decodeFile(stored.getPath()).getWidth());
        assertArrayEquals(uvs, new float[] {
                preferences.getPanelBackgroundImageUvTopLeftX(), preferences.getPanelBackgroundImageUvTopLeftY(),
                preferences.getPanelBackgroundImageUvTopRightX(), preferences.getPanelBackgroundImageUvTopRightY(),
                preferences.getPanelBackgroundImageUvBottomLeftX(), preferences.getPanelBackgroundImageUvBottomLeftY(),
                preferences.getPanelBackgroundImageUvBottomRightX(), preferences.getPanelBackgroundImageUvBottomRightY()}, 0f);
        assertTrue(uvs[0] >= 0f && uvs[2] > uvs[0] && uvs[2] <= 1.0001f && uvs[5] > uvs[1]);

        PanOSPHost.labelled(activity.getWindow().getDecorView(), Button.class, "Remove the image").performClick();
        assertNull(preferences.getPanelBackgroundImageUri());
        assertFalse(stored.exists());
    }

    @Test
    public void anUnreadablePictureChangesNothing() throws Exception {
        File notAPicture = new File(app.getCacheDir(), "notes.png");
        Files.write(notAPicture.toPath(), "not an image".getBytes(StandardCharsets.UTF_8));

        choose(notAPicture);

        assertEquals("The background image can no longer be read.", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(preferences.getPanelBackgroundImageUri());
    }
}
