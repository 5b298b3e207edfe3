/*
 * Robolectric tests for BackgroundImageStore. They check that the static copy enforces its byte
 * cap at the exact boundary, and that deleteManaged leaves alone anything outside the store's own
 * files.
 */
package fr.evvoto.panosp.image;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class BackgroundImageStoreTest {

    @Test
    public void copyStopsPastItsCap() throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Exactly as many bytes as the cap succeeds and returns the count copied, 10.
        assertEquals(10, BackgroundImageStore.copy(new ByteArrayInputStream(new byte[10]), output, 10));
        assertEquals(10, output.size());
        try {
            // One byte past the cap must end in an IOException rather than a silent truncation.
            BackgroundImageStore.copy(new ByteArrayInputStream(new byte[11]), new ByteArrayOutputStream(), 10);
            fail("11 bytes passed a 10-byte cap");
        } catch (IOException expected) {
        }
    }

    @Test
    public void deletesOnlyItsOwnFiles() throws Exception {
        BackgroundImageStore store = new BackgroundImageStore(RuntimeEnvironment.getApplication());
        // Written straight into the app files directory, not by the store, so the store must treat
        // it as foreign.
        File outside = new File(RuntimeEnvironment.getApplication().getFilesDir(), "mine.webp");
        Files.write(outside.toPath(), new byte[] {1, 2, 3});

        // A foreign file URI, null and a content URI all have to pass without deleting anything or
        // throwing.
        store.deleteManaged(Uri.fromFile(outside).toString());
        store.deleteManaged(null);
        store.deleteManaged("content://media/external/images/1");

        assertTrue(outside.exists());
        assertFalse(store.isManaged(Uri.fromFile(outside).toString()));
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(outside.toPath()));
    }
}
