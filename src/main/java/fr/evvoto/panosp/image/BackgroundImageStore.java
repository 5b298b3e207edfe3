package fr.evvoto.panosp.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * The app's own copies of panel background images: WebP files in a private folder, named by
 * {@code file://} URIs. Only those files are ever deleted here.
 */
public final class BackgroundImageStore {
    private static final String TAG = "PanOSP.Background";
    private static final String FOLDER = "panel_backgrounds";
    /**
     * 128 MiB = 134,217,728 bytes.
     */
    private static final long MAX_IMAGE_BYTES = 128L * 1024L * 1024L;

    private final Context context;
    private final File directory;

    public BackgroundImageStore(Context context) {
        this.context = context.getApplicationContext();
        directory = new File(this.context.getFilesDir(), FOLDER);
    }

    /**
     * Copies input to output until the end; past max bytes it throws, having written at most max.
     * Neither stream is closed.
     */
    public static long copy(InputStream input, OutputStream output, long max) throws IOException {
        byte[] buffer = new byte[8192];
        long total = 0;
        int read;
        while ((read = input.read(buffer)) != -1) {
            // Checked before writing, so output never exceeds max. For example, with max 10, 8
            // bytes written and 4 read, it throws with 8 written.
            if (total + read > max) throw new IOException("Data larger than " + max + " bytes");
            output.write(buffer, 0, read);
            total += read;
        }
        return total;
    }

    /**
     * Decodes any image (content or file URI) with BitmapFactory, as ImageCropView does, so that
     * the stored pixels are the ones whose fractions the crop's UVs are, and stores them as a new
     * managed WebP whose URI it returns.
     */
    public String prepare(Uri source) throws IOException {
        Bitmap bitmap;
        try (InputStream input = open(source)) {
            // decodeStream returns null for data that is not a decodable image.
            bitmap = BitmapFactory.decodeStream(input);
        }
        if (bitmap == null) throw new IOException("Image does not decode");
        File file = null;
        boolean stored = false;
        try {
            file = newFile();
            try (OutputStream output = new FileOutputStream(file)) {
                // Lossless, so the stored pixels are exactly the decoded ones.
                if (!bitmap.compress(Bitmap.CompressFormat.WEBP_LOSSLESS, 100, output)) {
                    throw new IOException("Cannot encode WebP");
                }
            }
            stored = true;
        } finally {
            // The bitmap is recycled on success and on failure; a partly written file is removed.
            bitmap.recycle();
            if (!stored && file != null) file.delete();
        }
        // Reaching this line means stored is true, so file is set.
        return Uri.fromFile(file).toString();
    }

    /** Stores an archive's background.webp as a new managed image once it is known to decode. */
    public String prepareWebp(InputStream input) throws IOException {
        File file = newFile();
        boolean stored = false;
        try {
            try (OutputStream output = new FileOutputStream(file)) {
                copy(input, output, MAX_IMAGE_BYTES);
            }
            // Validated after the stream is closed, so the check reads the complete file.
            validate(file);
            stored = true;
        } finally {
            if (!stored) file.delete();
        }
        return Uri.fromFile(file).toString();
    }

    /** Copies a backup to a temporary file, so that it can be read as a ZipFile. */
    public File stageArchive(InputStream input) throws IOException {
        File file = File.createTempFile("backup", ".zip", context.getCacheDir());
        boolean stored = false;
        try (OutputStream output = new FileOutputStream(file)) {
            // The image's cap plus room for config.json and the archive's own headers.
            copy(input, output, MAX_IMAGE_BYTES + 2L * 1024L * 1024L);
            stored = true;
        } finally {
            if (!stored) file.delete();
        }
        return file;
    }

    public boolean isManaged(String uri) {
        if (uri == null) return false;
        Uri parsed = Uri.parse(uri);
        // Only file URIs can be managed; content URIs are never ours to delete.
        if (!"file".equals(parsed.getScheme()) || parsed.getPath() == null) return false;
        try {
            // Canonical paths resolve ".." and symlinks. The file must sit directly in the folder,
            // not in a subfolder.
            File parent = new File(parsed.getPath()).getCanonicalFile().getParentFile();
            return directory.getCanonicalFile().equals(parent);
        } catch (IOException e) {
            return false;
        }
    }

    /** Throws unless the file is a managed image that decodes. */
    public void validate(File file) throws IOException {
        if (!isManaged(Uri.fromFile(file).toString()) || !file.isFile()) {
            throw new IOException("Not a managed image");
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // Reads only the header. outWidth and outHeight stay -1 when it does not decode.
        BitmapFactory.decodeFile(file.getPath(), bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IOException("Image does not decode");
        }
    }

    public InputStream open(Uri uri) throws IOException {
        // File URIs are opened directly instead of through the content resolver.
        if ("file".equals(uri.getScheme())) return new FileInputStream(uri.getPath());
        InputStream input = context.getContentResolver().openInputStream(uri);
        if (input == null) throw new IOException("Cannot open " + uri);
        return input;
    }

    /** Deletes a managed image; null and URIs outside the store are ignored. Never throws. */
    public void deleteManaged(String uri) {
        try {
            if (isManaged(uri) && !new File(Uri.parse(uri).getPath()).delete()) {
                Log.w(TAG, "cannot delete " + uri);
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "cannot delete " + uri, e);
        }
    }

    private File newFile() throws IOException {
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cannot create " + directory);
        }
        // A random UUID name means a newly prepared file never equals an existing managed URI.
        return new File(directory, "background-" + UUID.randomUUID() + ".webp");
    }
}
