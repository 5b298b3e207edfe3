/*
 * Converts panel preferences to a versioned JSON object and restores them from either plain JSON
 * or a ZIP archive holding config.json and an optional background.webp. exportToJson builds the
 * JSON. writeBackup wraps that JSON in a ZIP, embedding the image and rewriting its reference to
 * the entry name. readBackup checks the first two bytes to choose a path, then sends the text
 * through parseConfiguration. BackgroundImageStore stages images, copies data under size caps and
 * removes managed copies when a step fails or a temporary copy is no longer needed.
 */
package fr.evvoto.panosp.config;

import android.net.Uri;

import fr.evvoto.panosp.image.BackgroundImageStore;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class PanOSPConfigBackup {
    /**
     * parseConfiguration rejects any other value. The comparison is done as a double, so 1.0 is
     * accepted but the string "1" is not.
     */
    public static final int FORMAT_VERSION = 1;
    /**
     * The same key is used in the JSON and in the parsed value map. Inside a ZIP backup its value
     * is only ever null or "background.webp".
     */
    public static final String IMAGE_URI = "panel_background_image_uri";
    /**
     * This cap (1 MiB) is passed to BackgroundImageStore.copy when reading config text.
     */
    private static final int MAX_JSON_BYTES = 1_048_576;

    private PanOSPConfigBackup() {}

    /**
     * Each getter is read once and the result is indented by two spaces. A blank or
     * whitespace-only image URI is written as JSON null, so parsing it back gives null rather than
     * an empty string.
     */
    public static String exportToJson(PanOSPPreferences p) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("format_version", FORMAT_VERSION);
        JSONArray order = new JSONArray();
        // The order is stored as an array; parseConfiguration joins it back into a comma-separated
        // string.
        for (String spec : p.getTileSpecs()) order.put(spec);
        o.put("tile_order", order);
        o.put("tile_columns", p.getTileColumns());
        o.put("tile_rows", p.getTileRows());
        o.put("tile_size_dp", p.getTileSizeDp());
        o.put("tile_corner_radius_dp", p.getTileCornerRadiusDp());
        o.put("panel_opacity_percent", p.getPanelOpacityPercent());
        o.put("panel_corner_radius_dp", p.getPanelCornerRadiusDp());
        o.put("notification_text_size_sp", p.getNotificationTextSizeSp());
        o.put("notification_background_opacity_percent", p.getNotificationBackgroundOpacityPercent());
        o.put("panel_background_image_opacity_percent", p.getPanelBackgroundImageOpacityPercent());
        o.put("theme_background_color", p.getThemeBackgroundColor());
        o.put("theme_background_type", p.getThemeBackgroundType());
        o.put("theme_background_color_2", p.getThemeBackgroundColor2());
        o.put("theme_background_direction", p.getThemeBackgroundDirection());
        o.put("theme_accent_color", p.getThemeAccentColor());
        o.put("theme_primary_text_color", p.getThemePrimaryTextColor());
        o.put("theme_secondary_text_color", p.getThemeSecondaryTextColor());
        o.put("tile_shape", p.getTileShape());
        String uri = p.getPanelBackgroundImageUri();
        o.put(IMAGE_URI, uri == null || uri.trim().isEmpty() ? JSONObject.NULL : uri);
        o.put("panel_background_image_uv_top_left_x", p.getPanelBackgroundImageUvTopLeftX());
        o.put("panel_background_image_uv_top_left_y", p.getPanelBackgroundImageUvTopLeftY());
        o.put("panel_background_image_uv_top_right_x", p.getPanelBackgroundImageUvTopRightX());
        o.put("panel_background_image_uv_top_right_y", p.getPanelBackgroundImageUvTopRightY());
        o.put("panel_background_image_uv_bottom_left_x", p.getPanelBackgroundImageUvBottomLeftX());
        o.put("panel_background_image_uv_bottom_left_y", p.getPanelBackgroundImageUvBottomLeftY());
        o.put("panel_background_image_uv_bottom_right_x", p.getPanelBackgroundImageUvBottomRightX());
        o.put("panel_background_image_uv_bottom_right_y", p.getPanelBackgroundImageUvBottomRightY());
        return o.toString(2);
    }

    /**
     * The map holds only the keys found in the JSON, except the eight UV keys, which are always
     * filled. Integer settings become Integer, UV values become Float, tile_order becomes a
     * comma-joined string, and the image URI becomes a String or null.
     */
    public static Map<String, Object> parseConfiguration(String json) throws JSONException {
        JSONTokener tokener = new JSONTokener(json);
        Object parsed = tokener.nextValue();
        // nextClean returns '\0' only at the end of input. Trailing text such as "{} x" or a
        // top-level array is rejected.
        if (!(parsed instanceof JSONObject) || tokener.nextClean() != '\0') {
            throw new JSONException("Invalid configuration JSON");
        }
        JSONObject o = (JSONObject) parsed;
        // get throws a JSONException when format_version is absent.
        Object version = o.get("format_version");
        if (!(version instanceof Number) || ((Number) version).doubleValue() != FORMAT_VERSION) {
            throw new JSONException("Unsupported version");
        }
        Map<String, Object> values = new HashMap<>();
        if (o.has("tile_order")) {
            JSONArray order = o.getJSONArray("tile_order");
            List<String> specs = new ArrayList<>();
            for (int i = 0; i < order.length(); i++) specs.add(order.getString(i));
            // An empty array adds no tile_order entry at all.
            if (!specs.isEmpty()) values.put("tile_order", String.join(",", specs));
        }
        // Each of these keys is optional, but when present it must be a whole number within int
        // range. For example, 3.0 is stored as 3, while 3.5 or 1e10 throws.
        for (String key : new String[]{"tile_columns", "tile_rows", "tile_size_dp", "tile_corner_radius_dp", "panel_opacity_percent", "panel_corner_radius_dp", "notification_text_size_sp", "notification_background_opacity_percent", "panel_background_image_opacity_percent", "theme_background_color", "theme_background_type", "theme_background_color_2", "theme_background_direction", "theme_accent_color", "theme_primary_text_color", "theme_secondary_text_color", "tile_shape"}) {
            if (o.has(key)) {
                Object value = o.get(key);
                if (!(value instanceof Number)) throw new JSONException("Invalid integer: " + key);
                double number = ((Number) value).doubleValue();
                if (!Double.isFinite(number) || number != Math.rint(number)
                        || number < Integer.MIN_VALUE || number > Integer.MAX_VALUE) {
                    throw new JSONException("Invalid integer");
                }
                values.put(key, (int) number);
            }
        }
        // A null or blank string maps to null, and any other non-string value is rejected. Leaving
        // the key absent keeps it out of the map, which readBackup treats as "use the fallback".
        if (o.has(IMAGE_URI)) {
            if (!o.isNull(IMAGE_URI) && !(o.get(IMAGE_URI) instanceof String)) {
                throw new JSONException("Invalid image URI");
            }
            String uri = o.isNull(IMAGE_URI) ? null : o.getString(IMAGE_URI);
            values.put(IMAGE_URI, uri != null && !uri.trim().isEmpty() ? uri : null);
        }
        String[] corners = {"top_left", "top_right", "bottom_left", "bottom_right"};
        // The defaults are the unit square corners, read as x then y: top_left (0,0), top_right
        // (1,0), bottom_left (0,1), bottom_right (1,1). defaultIndex walks through them in the
        // same order as the loops.
        float[] defaults = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};
        int defaultIndex = 0;
        for (String corner : corners) {
            for (String axis : new String[]{"x", "y"}) {
                String key = "panel_background_image_uv_" + corner + "_" + axis;
                // The default is autoboxed to Float, so it passes the Number check below.
                Object value = o.has(key) ? o.get(key) : defaults[defaultIndex];
                defaultIndex++;
                if (!(value instanceof Number)) throw new JSONException("Invalid UV");
                float number = ((Number) value).floatValue();
                if (!Float.isFinite(number)) throw new JSONException("Non-finite UV");
                values.put(key, number);
            }
        }
        return values;
    }

    public static Restore readBackup(InputStream input, BackgroundImageStore images, String fallbackUri)
            throws Exception {
        BufferedInputStream buffered = new BufferedInputStream(input);
        // A mark of 4 bytes is enough to rewind after peeking at two.
        buffered.mark(4);
        int first = buffered.read();
        int second = buffered.read();
        buffered.reset();
        // Anything not starting with the ZIP signature is treated as plain JSON
        if (first != 'P' || second != 'K') {
            // The URI comes from the file if the key is present, otherwise from fallbackUri. An
            // explicit null therefore means no image, even when a fallback is given.
            Map<String, Object> values = parseConfiguration(readJson(buffered));
            String uri = values.containsKey(IMAGE_URI) ? (String) values.get(IMAGE_URI) : fallbackUri;
            String stagedUri = null;
            if (uri != null) {
                try {
                    stagedUri = images.prepare(Uri.parse(uri));
                } catch (Exception e) {
                    // A failure to stage the image is wrapped so callers can tell a missing
                    // background apart from bad JSON.
                    throw new MissingImageException(e);
                }
            }
            values.put(IMAGE_URI, stagedUri);
            return new Restore(values, stagedUri, uri);
        }

        // ZipFile needs a file, so the stream is copied out first. The finally block deletes that
        // copy.
        File archive = images.stageArchive(buffered);
        String stagedUri = null;
        try (ZipFile zip = new ZipFile(archive)) {
            Set<String> names = new HashSet<>();
            String json = null;
            for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements();) {
                ZipEntry entry = entries.nextElement();
                String name = entry.getName();
                // Directory entries and repeated names both fail, so each allowed name can appear
                // at most once.
                if (entry.isDirectory() || !names.add(name)) {
                    throw new IOException("Duplicate or invalid entry");
                }
                // The CRC covers the bytes the reader consumed; it is checked against the entry
                // header after reading.
                try (CheckedInputStream checked = new CheckedInputStream(
                        zip.getInputStream(entry), new CRC32())) {
                    if ("config.json".equals(name)) {
                        json = readJson(checked);
                    } else if ("background.webp".equals(name)) {
                        stagedUri = images.prepareWebp(checked);
                    } else {
                        throw new IOException("Unexpected ZIP entry");
                    }
                    if (entry.getCrc() != checked.getChecksum().getValue()) {
                        throw new IOException("ZIP checksum mismatch");
                    }
                }
            }
            if (json == null) throw new IOException("Missing config.json");
            Map<String, Object> values = parseConfiguration(json);
            // An archive must declare the image key explicitly, and its value must be null or
            // "background.webp".
            if (!values.containsKey(IMAGE_URI)) throw new IOException("Missing image declaration");
            Object declared = values.get(IMAGE_URI);
            if (declared != null && !"background.webp".equals(declared)) {
                throw new IOException("Invalid embedded image reference");
            }
            // The declaration and the entry must agree. For example, declaring "background.webp"
            // with no such entry throws, and so does an entry with a null declaration.
            if ((declared != null) != (stagedUri != null)) {
                throw new IOException("Missing or unexpected background");
            }
            // The entry name is swapped for the staged URI. externalUri is null because the
            // archive refers to nothing outside itself.
            values.put(IMAGE_URI, stagedUri);
            return new Restore(values, stagedUri, null);
        } catch (Exception | OutOfMemoryError e) {
            images.deleteManaged(stagedUri);
            throw e;
        } finally {
            archive.delete();
        }
    }

    /**
     * The bytes are limited through BackgroundImageStore.copy and decoded as UTF-8.
     */
    public static String readJson(InputStream input) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        BackgroundImageStore.copy(input, bytes, MAX_JSON_BYTES);
        return bytes.toString(StandardCharsets.UTF_8.name());
    }

    /**
     * org.json's isNull is also true when the key is missing, so JSON without an image reference
     * produces an archive with config.json alone.
     */
    public static void writeBackup(OutputStream output, String json, BackgroundImageStore images)
            throws Exception {
        JSONObject o = new JSONObject(json);
        String uri = o.isNull(IMAGE_URI) ? null : o.getString(IMAGE_URI);
        String staged = null;
        try {
            // An external URI is first copied into the managed store; a URI that is already
            // managed is used as it is.
            if (uri != null && !images.isManaged(uri)) {
                staged = images.prepare(Uri.parse(uri));
                uri = staged;
            }
            if (uri != null) {
                // The image file is validated before any ZIP bytes are written.
                images.validate(new File(Uri.parse(uri).getPath()));
            }
            // The reference is rewritten to the entry name, which is the only non-null value
            // readBackup accepts.
            o.put(IMAGE_URI, uri == null ? JSONObject.NULL : "background.webp");
            try (ZipOutputStream zip = new ZipOutputStream(output)) {
                zip.putNextEntry(new ZipEntry("config.json"));
                zip.write(o.toString(2).getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
                if (uri != null) {
                    zip.putNextEntry(new ZipEntry("background.webp"));
                    try (InputStream image = images.open(Uri.parse(uri))) {
                        // Image data is capped at 128 MiB.
                        BackgroundImageStore.copy(image, zip, 128L * 1024L * 1024L);
                    }
                    zip.closeEntry();
                }
            }
        } finally {
            // staged is set only when this call made a temporary copy, so an image that was
            // already managed is never deleted here.
            images.deleteManaged(staged);
        }
    }

    /**
     * preparedUri equals the image value in the map. externalUri is the original reference from
     * plain JSON, or null for a ZIP backup.
     */
    public static final class Restore {
        public final Map<String, Object> values;
        public final String preparedUri;
        public final String externalUri;

        Restore(Map<String, Object> values, String preparedUri, String externalUri) {
            this.values = values;
            this.preparedUri = preparedUri;
            this.externalUri = externalUri;
        }
    }

    /**
     * Thrown only from the plain JSON path, when the referenced image cannot be staged.
     */
    public static final class MissingImageException extends IOException {
        MissingImageException(Exception cause) {
            super("Historical background unavailable", cause);
        }
    }
}
