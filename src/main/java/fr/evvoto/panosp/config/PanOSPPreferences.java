package fr.evvoto.panosp.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import fr.evvoto.panosp.R;
import fr.evvoto.panosp.image.BackgroundImageStore;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Gestionnaire de la configuration persistée de PanOSP.
 *
 * <p>Les préférences couvrent l'ordre des tuiles, leur grille, l'aspect du panneau et l'image de
 * fond éventuelle. Une migration introduit {@code panel_config_version} en complétant l'ordre des
 * tuiles et les valeurs manquantes.</p>
 */
public final class PanOSPPreferences {

    /** Version du contrat de préférences après sa première migration. */
    private static final int CURRENT_CONFIG_VERSION = 1;
    /** Marqueur de version des préférences. */
    private static final String KEY_CONFIG_VERSION = "panel_config_version";

    private static final String PREFS_NAME = "panosp_preferences";
    private static final String KEY_THEME_BACKGROUND_COLOR = "theme_background_color";
    private static final String KEY_THEME_ACCENT_COLOR = "theme_accent_color";
    private static final String KEY_THEME_PRIMARY_TEXT_COLOR = "theme_primary_text_color";
    private static final String KEY_THEME_SECONDARY_TEXT_COLOR = "theme_secondary_text_color";
    private static final String KEY_THEME_BACKGROUND_TYPE = "theme_background_type";
    private static final String KEY_THEME_BACKGROUND_COLOR_2 = "theme_background_color_2";
    private static final String KEY_THEME_BACKGROUND_DIRECTION = "theme_background_direction";

    private static final String KEY_TILE_COLUMNS = "tile_columns";
    private static final String KEY_TILE_ROWS = "tile_rows";
    private static final String KEY_TILE_ORDER = "tile_order";
    private static final String KEY_TILE_SIZE_DP = "tile_size_dp";
    private static final String KEY_TILE_SHAPE = "tile_shape";
    private static final String KEY_TILE_CORNER_RADIUS_DP = "tile_corner_radius_dp";
    private static final String KEY_PANEL_OPACITY_PERCENT = "panel_opacity_percent";
    private static final String KEY_PANEL_CORNER_RADIUS_DP = "panel_corner_radius_dp";
    private static final String KEY_NOTIFICATION_TEXT_SIZE_SP = "notification_text_size_sp";
    private static final String KEY_NOTIFICATION_BACKGROUND_OPACITY_PERCENT = "notification_background_opacity_percent";
    private static final String KEY_PANEL_BACKGROUND_IMAGE_OPACITY_PERCENT = "panel_background_image_opacity_percent";
    private static final String KEY_PANEL_BACKGROUND_IMAGE_URI = "panel_background_image_uri";
    private static final String KEY_PANEL_BACKGROUND_IMAGE_UV_TOP_LEFT_X = "panel_background_image_uv_top_left_x";
    private static final String KEY_PANEL_BACKGROUND_IMAGE_UV_TOP_LEFT_Y = "panel_background_image_uv_top_left_y";
    private static final String KEY_PANEL_BACKGROUND_IMAGE_UV_TOP_RIGHT_X = "panel_background_image_uv_top_right_x";
    private static final String KEY_PANEL_BACKGROUND_IMAGE_UV_TOP_RIGHT_Y = "panel_background_image_uv_top_right_y";
    private static final String KEY_PANEL_BACKGROUND_IMAGE_UV_BOTTOM_LEFT_X = "panel_background_image_uv_bottom_left_x";
    private static final String KEY_PANEL_BACKGROUND_IMAGE_UV_BOTTOM_LEFT_Y = "panel_background_image_uv_bottom_left_y";
    private static final String KEY_PANEL_BACKGROUND_IMAGE_UV_BOTTOM_RIGHT_X = "panel_background_image_uv_bottom_right_x";
    private static final String KEY_PANEL_BACKGROUND_IMAGE_UV_BOTTOM_RIGHT_Y = "panel_background_image_uv_bottom_right_y";

    public static final int DEFAULT_THEME_BACKGROUND_TYPE = 1;
    public static final int DEFAULT_THEME_BACKGROUND_COLOR = 0xFF0F2767;
    public static final int DEFAULT_THEME_BACKGROUND_COLOR_2 = 0xFF050911;
    public static final int DEFAULT_THEME_BACKGROUND_DIRECTION = 0;

    public static final int DEFAULT_THEME_ACCENT_COLOR = 0xFFC59C07;
    public static final int DEFAULT_THEME_PRIMARY_TEXT_COLOR = 0xFFFFFFFF;
    public static final int DEFAULT_THEME_SECONDARY_TEXT_COLOR = 0xFFBEECF2;

    public static final int TILE_SHAPE_CIRCLE = 0;
    public static final int TILE_SHAPE_ROUNDED = 1;
    public static final int TILE_SHAPE_SQUARE = 2;

    public static final int MIN_TILE_COLUMNS = 3;
    public static final int MAX_TILE_COLUMNS = 6;
    public static final int MIN_TILE_ROWS = 1;
    public static final int MAX_TILE_ROWS = 4;
    public static final int MIN_TILE_SIZE_DP = 40;
    public static final int MAX_TILE_SIZE_DP = 64;
    public static final int MIN_TILE_CORNER_RADIUS_DP = 0;
    public static final int MAX_TILE_CORNER_RADIUS_DP = 32;
    public static final int MIN_PANEL_OPACITY_PERCENT = 20;
    public static final int MAX_PANEL_OPACITY_PERCENT = 100;
    public static final int MIN_PANEL_CORNER_RADIUS_DP = 0;
    public static final int MAX_PANEL_CORNER_RADIUS_DP = 24;
    public static final int MIN_NOTIFICATION_TEXT_SIZE_SP = 11;
    public static final int MAX_NOTIFICATION_TEXT_SIZE_SP = 18;
    public static final int MIN_NOTIFICATION_BACKGROUND_OPACITY_PERCENT = 0;
    public static final int MAX_NOTIFICATION_BACKGROUND_OPACITY_PERCENT = 100;
    public static final int MIN_PANEL_BACKGROUND_IMAGE_OPACITY_PERCENT = 0;
    public static final int MAX_PANEL_BACKGROUND_IMAGE_OPACITY_PERCENT = 100;
    public static final int DEFAULT_TILE_COLUMNS = 6;
    public static final int DEFAULT_TILE_ROWS = 3;
    public static final int DEFAULT_TILE_SIZE_DP = 53;
    public static final int DEFAULT_TILE_SHAPE = TILE_SHAPE_ROUNDED;
    public static final int DEFAULT_TILE_CORNER_RADIUS_DP = 20;
    public static final int DEFAULT_PANEL_OPACITY_PERCENT = 100;
    public static final int DEFAULT_PANEL_CORNER_RADIUS_DP = 20;
    public static final int DEFAULT_NOTIFICATION_TEXT_SIZE_SP = 13;
    public static final int DEFAULT_NOTIFICATION_BACKGROUND_OPACITY_PERCENT = 39;
    public static final int DEFAULT_PANEL_BACKGROUND_IMAGE_OPACITY_PERCENT = 83;
    public static final String DEFAULT_TILE_ORDER =
            "wifi,data,location,bluetooth,hotspot,airplane,nfc,rotation,dnd,silent,dark,screenshot,flashlight,camera,battery,vibrate,reading";
    public static final String[] AVAILABLE_TILE_SPECS = {
        "wifi", "data", "bluetooth", "flashlight", "rotation", "location", "hotspot",
        "airplane", "dnd", "battery", "nfc", "dark", "silent", "vibrate", "reading",
        "screenshot", "camera"
    };

    /** Contexte applicatif lié au stockage des préférences. */
    private final Context context;

    /** Accès brut aux préférences de l'application. */
    private final SharedPreferences preferences;

    /**
     * Crée un accès aux préférences.
     *
     * @param context contexte utilisé pour retrouver le stockage de l'application
     */
    public PanOSPPreferences(Context context) {
        this.context = context.getApplicationContext();
        preferences = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The class lock makes two instances created at the same time not both run the reset or
        // the migration on the same file.
        synchronized (PanOSPPreferences.class) {
            // An empty file means a first launch: the bundled defaults are written instead of
            // migrating, so the version marker is set by the default configuration itself.
            if (preferences.getAll().isEmpty()) {
                // The result is ignored; if the reset fails the getters still return their
                // hard-coded defaults.
                resetPanelConfiguration();
            } else {
                migrateIfNeeded();
            }
        }
    }

    /**
     * Indique l'ordre actuellement enregistré des tuiles du panneau.
     *
     * @return spécifications valides enregistrées, ou l'ordre par défaut si aucune n'est valide
     */
    public List<String> getTileSpecs() {
        // Reading falls back to the default order twice: once when the key is missing, and again
        // when every stored name is unknown or duplicate.
        List<String> enabled = parseAndSanitize(preferences.getString(KEY_TILE_ORDER, DEFAULT_TILE_ORDER));
        if (enabled.isEmpty()) {
            enabled = parseAndSanitize(DEFAULT_TILE_ORDER);
        }
        return enabled;
    }

    /**
     * Enregistre l'ordre choisi dans l'éditeur du panneau.
     *
     * @param specs ordre souhaité ; une liste sans tuile valide conserve la première tuile connue
     */
    public void setTileSpecs(List<String> specs) {
        List<String> sanitized = sanitize(specs);
        // An order is never saved empty; an input of only unknown names stores just the first
        // catalogue entry, "wifi".
        if (sanitized.isEmpty()) {
            sanitized.add(AVAILABLE_TILE_SPECS[0]);
        }
        preferences.edit()
                .putString(KEY_TILE_ORDER, String.join(",", sanitized))
                .apply();
    }

    /**
     * Retourne les tuiles internes disponibles.
     *
     * @return une copie modifiable des identifiants de tuiles connus
     */
    public List<String> getAvailableTileSpecs() {
        // A fresh list is built each time, so callers may reorder or edit it without touching the
        // shared array.
        return new ArrayList<>(Arrays.asList(AVAILABLE_TILE_SPECS));
    }

    /**
     * Vérifie qu'une tuile appartient au catalogue interne.
     *
     * @param spec identifiant interne de tuile à valider
     * @return {@code true} si la spécification est connue
     */
    public boolean isKnownTileSpec(String spec) {
        // Comparison is exact and case-sensitive; " wifi" or "WiFi" is not known here, while
        // sanitize trims spaces before calling this.
        if (spec == null) return false;
        for (String availableSpec : AVAILABLE_TILE_SPECS) {
            if (availableSpec.equals(spec)) return true;
        }
        return false;
    }

    /**
     * Indique le nombre de colonnes enregistré pour la grille de tuiles.
     *
     * @return nombre borné entre {@link #MIN_TILE_COLUMNS} et {@link #MAX_TILE_COLUMNS}
     */
    public int getTileColumns() {
        // Values are clamped on read as well as on write, so an out-of-range value restored
        // earlier still reads within bounds.
        return clamp(preferences.getInt(KEY_TILE_COLUMNS, DEFAULT_TILE_COLUMNS),
                MIN_TILE_COLUMNS, MAX_TILE_COLUMNS);
    }

    /**
     * Enregistre le nombre de colonnes de la grille.
     *
     * @param columns nombre de colonnes souhaité, limité aux bornes autorisées
     */
    public void setTileColumns(int columns) {
        preferences.edit()
                .putInt(KEY_TILE_COLUMNS, clamp(columns, MIN_TILE_COLUMNS, MAX_TILE_COLUMNS))
                .apply();
    }

    /**
     * Indique le nombre de lignes enregistré pour la grille de tuiles.
     *
     * @return nombre borné entre {@link #MIN_TILE_ROWS} et {@link #MAX_TILE_ROWS}
     */
    public int getTileRows() {
        return clamp(preferences.getInt(KEY_TILE_ROWS, DEFAULT_TILE_ROWS),
                MIN_TILE_ROWS, MAX_TILE_ROWS);
    }

    /**
     * Enregistre le nombre de lignes de la grille.
     *
     * @param rows nombre de lignes souhaité, limité aux bornes autorisées
     */
    public void setTileRows(int rows) {
        preferences.edit()
                .putInt(KEY_TILE_ROWS, clamp(rows, MIN_TILE_ROWS, MAX_TILE_ROWS))
                .apply();
    }

    /**
     * Donne la capacité maximale de tuiles avec la grille retenue.
     *
     * @return produit du nombre de colonnes par le nombre de lignes
     */
    public int getTileCapacity() {
        // Both factors are already clamped, so the result stays between 3 and 24; with defaults it
        // is 6 × 3 = 18.
        return getTileColumns() * getTileRows();
    }

    /**
     * Indique la taille visible d'une tuile.
     *
     * @return taille bornée entre {@link #MIN_TILE_SIZE_DP} et {@link #MAX_TILE_SIZE_DP}
     */
    public int getTileSizeDp() {
        return clamp(preferences.getInt(KEY_TILE_SIZE_DP, DEFAULT_TILE_SIZE_DP),
                MIN_TILE_SIZE_DP, MAX_TILE_SIZE_DP);
    }

    /**
     * Enregistre la taille visible d'une tuile.
     *
     * @param sizeDp largeur et hauteur de la tuile en dp, limitées aux bornes autorisées
     */
    public void setTileSizeDp(int sizeDp) {
        preferences.edit()
                .putInt(KEY_TILE_SIZE_DP, clamp(sizeDp, MIN_TILE_SIZE_DP, MAX_TILE_SIZE_DP))
                .apply();
    }

    /**
     * Indique l'arrondi visible des tuiles.
     *
     * @return rayon borné entre {@link #MIN_TILE_CORNER_RADIUS_DP} et
     *     {@link #MAX_TILE_CORNER_RADIUS_DP}
     */
    public int getTileCornerRadiusDp() {
        return clamp(preferences.getInt(KEY_TILE_CORNER_RADIUS_DP, DEFAULT_TILE_CORNER_RADIUS_DP),
                MIN_TILE_CORNER_RADIUS_DP, MAX_TILE_CORNER_RADIUS_DP);
    }

    /**
     * Enregistre l'arrondi appliqué aux tuiles.
     *
     * @param radiusDp rayon souhaité en dp, limité aux bornes autorisées
     */
    public void setTileCornerRadiusDp(int radiusDp) {
        preferences.edit()
                .putInt(KEY_TILE_CORNER_RADIUS_DP, clamp(
                        radiusDp, MIN_TILE_CORNER_RADIUS_DP, MAX_TILE_CORNER_RADIUS_DP))
                .apply();
    }

    /**
     * Indique l'opacité globale du fond dessiné par PanOSP.
     *
     * @return opacité bornée entre {@link #MIN_PANEL_OPACITY_PERCENT} et
     *     {@link #MAX_PANEL_OPACITY_PERCENT}
     */
    public int getPanelOpacityPercent() {
        return clamp(preferences.getInt(KEY_PANEL_OPACITY_PERCENT, DEFAULT_PANEL_OPACITY_PERCENT),
                MIN_PANEL_OPACITY_PERCENT, MAX_PANEL_OPACITY_PERCENT);
    }

    /**
     * Enregistre l'opacité globale du panneau.
     *
     * @param percent pourcentage souhaité, limité aux bornes autorisées
     */
    public void setPanelOpacityPercent(int percent) {
        preferences.edit()
                .putInt(KEY_PANEL_OPACITY_PERCENT, clamp(
                        percent, MIN_PANEL_OPACITY_PERCENT, MAX_PANEL_OPACITY_PERCENT))
                .apply();
    }

    /**
     * Indique l'arrondi de l'enveloppe principale du panneau.
     *
     * @return rayon borné entre {@link #MIN_PANEL_CORNER_RADIUS_DP} et
     *     {@link #MAX_PANEL_CORNER_RADIUS_DP}
     */
    public int getPanelCornerRadiusDp() {
        return clamp(preferences.getInt(KEY_PANEL_CORNER_RADIUS_DP, DEFAULT_PANEL_CORNER_RADIUS_DP),
                MIN_PANEL_CORNER_RADIUS_DP, MAX_PANEL_CORNER_RADIUS_DP);
    }

    /**
     * Enregistre l'arrondi de l'enveloppe principale du panneau.
     *
     * @param radiusDp rayon souhaité en dp, limité aux bornes autorisées
     */
    public void setPanelCornerRadiusDp(int radiusDp) {
        preferences.edit()
                .putInt(KEY_PANEL_CORNER_RADIUS_DP, clamp(
                        radiusDp, MIN_PANEL_CORNER_RADIUS_DP, MAX_PANEL_CORNER_RADIUS_DP))
                .apply();
    }

    /**
     * Indique la taille du texte des notifications.
     *
     * @return taille bornée entre {@link #MIN_NOTIFICATION_TEXT_SIZE_SP} et
     *     {@link #MAX_NOTIFICATION_TEXT_SIZE_SP}
     */
    public int getNotificationTextSizeSp() {
        return clamp(preferences.getInt(KEY_NOTIFICATION_TEXT_SIZE_SP,
                        DEFAULT_NOTIFICATION_TEXT_SIZE_SP),
                MIN_NOTIFICATION_TEXT_SIZE_SP, MAX_NOTIFICATION_TEXT_SIZE_SP);
    }

    /**
     * Enregistre la taille du texte des notifications.
     *
     * @param sizeSp taille souhaitée en sp, limitée aux bornes autorisées
     */
    public void setNotificationTextSizeSp(int sizeSp) {
        preferences.edit()
                .putInt(KEY_NOTIFICATION_TEXT_SIZE_SP, clamp(
                        sizeSp, MIN_NOTIFICATION_TEXT_SIZE_SP, MAX_NOTIFICATION_TEXT_SIZE_SP))
                .apply();
    }

    /**
     * Indique l'opacité du fond de la zone de notifications.
     *
     * @return pourcentage borné entre {@link #MIN_NOTIFICATION_BACKGROUND_OPACITY_PERCENT} et
     *     {@link #MAX_NOTIFICATION_BACKGROUND_OPACITY_PERCENT}
     */
    public int getNotificationBackgroundOpacityPercent() {
        return clamp(preferences.getInt(KEY_NOTIFICATION_BACKGROUND_OPACITY_PERCENT,
                        DEFAULT_NOTIFICATION_BACKGROUND_OPACITY_PERCENT),
                MIN_NOTIFICATION_BACKGROUND_OPACITY_PERCENT,
                MAX_NOTIFICATION_BACKGROUND_OPACITY_PERCENT);
    }

    /**
     * Enregistre l'opacité du fond de la zone de notifications.
     *
     * @param percent pourcentage souhaité, limité aux bornes autorisées
     */
    public void setNotificationBackgroundOpacityPercent(int percent) {
        preferences.edit()
                .putInt(KEY_NOTIFICATION_BACKGROUND_OPACITY_PERCENT, clamp(
                        percent, MIN_NOTIFICATION_BACKGROUND_OPACITY_PERCENT,
                        MAX_NOTIFICATION_BACKGROUND_OPACITY_PERCENT))
                .apply();
    }

    /**
     * Écrit une configuration normalisée de manière synchrone avec {@code commit()}.
     *
     * <p>En cas d'échec de l'écriture, les valeurs précédentes des clés concernées sont
     * restaurées.</p>
     *
     * @param values clé Android et valeur pour chaque réglage
     * @return {@code true} si toutes les valeurs ont été écrites ensemble
     */
    public boolean publishConfiguration(Map<String, Object> values) {
        // The snapshot is taken before any edit so that a failed commit can put back each touched
        // key exactly as it was, including removing keys that did not exist before.
        Map<String, ?> previousValues = preferences.getAll();
        SharedPreferences.Editor editor = preferences.edit();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            // Each value goes through the same bounds as the individual setters, so a backup or
            // default file cannot store a column count of 10 or a translucent theme colour.
            putValue(editor, entry.getKey(), normalizeBackupValue(entry.getKey(), entry.getValue()));
        }
        // commit() writes synchronously and reports success, unlike apply(); the boolean decides
        // whether the caller keeps or discards the new background image.
        if (editor.commit()) return true;

        // Restaure les valeurs précédentes des clés touchées par l'écriture échouée.
        SharedPreferences.Editor rollback = preferences.edit();
        // Only the keys named in the request are rolled back; keys absent from the request keep
        // whatever they held, and a key missing from the snapshot is removed because putValue
        // turns null into remove().
        for (String key : values.keySet()) {
            putValue(rollback, key, previousValues.get(key));
        }
        // The rollback result is not checked, so false means the new values were not published,
        // not that the old ones are certainly back.
        rollback.commit();
        return false;
    }

    /**
     * Reproduit le type Android d'une valeur de configuration.
     *
     * @param editor éditeur de préférences
     * @param key clé locale de préférence
     * @param value valeur nullable, de type chaîne, flottant ou entier
     */
    private static void putValue(
            SharedPreferences.Editor editor, String key, Object value) {
        // Null means the key is removed, which is how a rollback erases a key that did not exist
        // before the failed write.
        if (value == null) editor.remove(key);
        else if (value instanceof String) editor.putString(key, (String) value);
        else if (value instanceof Float) editor.putFloat(key, (Float) value);
        else if (value instanceof Integer) editor.putInt(key, (Integer) value);
        else throw new IllegalArgumentException("Unsupported preference value");
    }

    /**
     * Reproduit les contraintes de la saisie avant d'écrire une valeur restaurée ou par défaut.
     *
     * @param key clé locale de préférence
     * @param value valeur Java lue dans la sauvegarde ou le fichier de défaut
     * @return valeur inchangée ou normalisée selon son contrat d'interface
     */
    private Object normalizeBackupValue(String key, Object value) {
        // The tile order gets the same treatment as setTileSpecs: unknown and duplicate names are
        // dropped, and an empty result falls back to the first catalogue tile, so "foo,wifi,wifi"
        // is stored as "wifi".
        if (KEY_TILE_ORDER.equals(key) && value instanceof String) {
            List<String> sanitized = parseAndSanitize((String) value);
            if (sanitized.isEmpty()) sanitized.add(AVAILABLE_TILE_SPECS[0]);
            return String.join(",", sanitized);
        }
        // Strings other than the tile order, and all floats, are passed through unchanged, so UV
        // corners and the image URI are not bounded here.
        if (!(value instanceof Integer)) return value;

        int number = (Integer) value;
        switch (key) {
            case KEY_TILE_COLUMNS:
                return clamp(number, MIN_TILE_COLUMNS, MAX_TILE_COLUMNS);
            case KEY_TILE_ROWS:
                return clamp(number, MIN_TILE_ROWS, MAX_TILE_ROWS);
            case KEY_TILE_SIZE_DP:
                return clamp(number, MIN_TILE_SIZE_DP, MAX_TILE_SIZE_DP);
            case KEY_TILE_SHAPE:
                return normalizeShape(number);
            case KEY_TILE_CORNER_RADIUS_DP:
                return clamp(number, MIN_TILE_CORNER_RADIUS_DP,
                        MAX_TILE_CORNER_RADIUS_DP);
            case KEY_PANEL_OPACITY_PERCENT:
                return clamp(number, MIN_PANEL_OPACITY_PERCENT, MAX_PANEL_OPACITY_PERCENT);
            case KEY_PANEL_CORNER_RADIUS_DP:
                return clamp(number, MIN_PANEL_CORNER_RADIUS_DP, MAX_PANEL_CORNER_RADIUS_DP);
            case KEY_NOTIFICATION_TEXT_SIZE_SP:
                return clamp(number, MIN_NOTIFICATION_TEXT_SIZE_SP,
                        MAX_NOTIFICATION_TEXT_SIZE_SP);
            case KEY_NOTIFICATION_BACKGROUND_OPACITY_PERCENT:
                return clamp(number, MIN_NOTIFICATION_BACKGROUND_OPACITY_PERCENT,
                        MAX_NOTIFICATION_BACKGROUND_OPACITY_PERCENT);
            case KEY_PANEL_BACKGROUND_IMAGE_OPACITY_PERCENT:
                return clamp(number, MIN_PANEL_BACKGROUND_IMAGE_OPACITY_PERCENT,
                        MAX_PANEL_BACKGROUND_IMAGE_OPACITY_PERCENT);
            case KEY_THEME_BACKGROUND_TYPE:
                // Same 0 to 2 range as getThemeBackgroundType and setThemeBackgroundType; changing
                // one without the others lets a restored value differ from a typed one.
                return clamp(number, 0, 2);
            case KEY_THEME_BACKGROUND_DIRECTION:
                // Same 0 to 5 range as the direction getter and setter.
                return clamp(number, 0, 5);
            case KEY_THEME_BACKGROUND_COLOR:
            case KEY_THEME_BACKGROUND_COLOR_2:
            case KEY_THEME_ACCENT_COLOR:
            case KEY_THEME_PRIMARY_TEXT_COLOR:
            case KEY_THEME_SECONDARY_TEXT_COLOR:
                // Colours are not clamped; only their alpha byte is forced, for example 0x00123456
                // becomes 0xFF123456.
                return forceOpaque(number);
            default:
                // Keys not listed here, including the config version, are written as given.
                return value;
        }
    }

    /**
     * Indique le document enregistré pour l'image de fond du panneau.
     *
     * @return URI de l'image de fond, ou {@code null} si aucun fond n'est défini
     */
    public String getPanelBackgroundImageUri() {
        // Only a missing key gives null; an empty string cannot be stored here because the setter
        // removes it instead.
        return preferences.getString(KEY_PANEL_BACKGROUND_IMAGE_URI, null);
    }

    /**
     * Enregistre le document retenu pour l'image de fond du panneau.
     *
     * @param uri URI de l'image ; {@code null} ou vide la supprime
     */
    public void setPanelBackgroundImageUri(String uri) {
        SharedPreferences.Editor editor = preferences.edit();
        // Blank strings are treated as no image, so a whitespace-only URI removes the key.
        if (uri == null || uri.trim().isEmpty()) {
            editor.remove(KEY_PANEL_BACKGROUND_IMAGE_URI);
        } else {
            editor.putString(KEY_PANEL_BACKGROUND_IMAGE_URI, uri);
        }
        editor.apply();
    }

    /**
     * Indique les coordonnées de texture associées au coin haut-gauche de l'écran.
     *
     * @return abscisse UV, 0.0 par défaut
     */
    public float getPanelBackgroundImageUvTopLeftX() {
        // The defaults 0/0, 1/0, 0/1 and 1/1 map the whole texture onto the screen corners.
        return preferences.getFloat(KEY_PANEL_BACKGROUND_IMAGE_UV_TOP_LEFT_X, 0f);
    }

    /**
     * Indique les coordonnées de texture associées au coin haut-gauche de l'écran.
     *
     * @return ordonnée UV, 0.0 par défaut
     */
    public float getPanelBackgroundImageUvTopLeftY() {
        return preferences.getFloat(KEY_PANEL_BACKGROUND_IMAGE_UV_TOP_LEFT_Y, 0f);
    }

    /**
     * Indique les coordonnées de texture associées au coin haut-droit de l'écran.
     *
     * @return abscisse UV, 1.0 par défaut
     */
    public float getPanelBackgroundImageUvTopRightX() {
        return preferences.getFloat(KEY_PANEL_BACKGROUND_IMAGE_UV_TOP_RIGHT_X, 1f);
    }

    /**
     * Indique les coordonnées de texture associées au coin haut-droit de l'écran.
     *
     * @return ordonnée UV, 0.0 par défaut
     */
    public float getPanelBackgroundImageUvTopRightY() {
        return preferences.getFloat(KEY_PANEL_BACKGROUND_IMAGE_UV_TOP_RIGHT_Y, 0f);
    }

    /**
     * Indique les coordonnées de texture associées au coin bas-gauche de l'écran.
     *
     * @return abscisse UV, 0.0 par défaut
     */
    public float getPanelBackgroundImageUvBottomLeftX() {
        return preferences.getFloat(KEY_PANEL_BACKGROUND_IMAGE_UV_BOTTOM_LEFT_X, 0f);
    }

    /**
     * Indique les coordonnées de texture associées au coin bas-gauche de l'écran.
     *
     * @return ordonnée UV, 1.0 par défaut
     */
    public float getPanelBackgroundImageUvBottomLeftY() {
        return preferences.getFloat(KEY_PANEL_BACKGROUND_IMAGE_UV_BOTTOM_LEFT_Y, 1f);
    }

    /**
     * Indique les coordonnées de texture associées au coin bas-droit de l'écran.
     *
     * @return abscisse UV, 1.0 par défaut
     */
    public float getPanelBackgroundImageUvBottomRightX() {
        return preferences.getFloat(KEY_PANEL_BACKGROUND_IMAGE_UV_BOTTOM_RIGHT_X, 1f);
    }

    /**
     * Indique les coordonnées de texture associées au coin bas-droit de l'écran.
     *
     * @return ordonnée UV, 1.0 par défaut
     */
    public float getPanelBackgroundImageUvBottomRightY() {
        return preferences.getFloat(KEY_PANEL_BACKGROUND_IMAGE_UV_BOTTOM_RIGHT_Y, 1f);
    }

    /**
     * Enregistre les quatre coins du quadrilatère source retenu par l'utilisateur.
     *
     * @param topLeftX abscisse UV du coin haut-gauche
     * @param topLeftY ordonnée UV du coin haut-gauche
     * @param topRightX abscisse UV du coin haut-droit
     * @param topRightY ordonnée UV du coin haut-droit
     * @param bottomLeftX abscisse UV du coin bas-gauche
     * @param bottomLeftY ordonnée UV du coin bas-gauche
     * @param bottomRightX abscisse UV du coin bas-droit
     * @param bottomRightY ordonnée UV du coin bas-droit
     */
    public void setPanelBackgroundImageCropUvs(
            float topLeftX, float topLeftY,
            float topRightX, float topRightY,
            float bottomLeftX, float bottomLeftY,
            float bottomRightX, float bottomRightY) {
        // All eight coordinates go in one edit so readers never see some corners from an old crop
        // and some from a new one; no bounds are applied.
        preferences.edit()
                .putFloat(KEY_PANEL_BACKGROUND_IMAGE_UV_TOP_LEFT_X, topLeftX)
                .putFloat(KEY_PANEL_BACKGROUND_IMAGE_UV_TOP_LEFT_Y, topLeftY)
                .putFloat(KEY_PANEL_BACKGROUND_IMAGE_UV_TOP_RIGHT_X, topRightX)
                .putFloat(KEY_PANEL_BACKGROUND_IMAGE_UV_TOP_RIGHT_Y, topRightY)
                .putFloat(KEY_PANEL_BACKGROUND_IMAGE_UV_BOTTOM_LEFT_X, bottomLeftX)
                .putFloat(KEY_PANEL_BACKGROUND_IMAGE_UV_BOTTOM_LEFT_Y, bottomLeftY)
                .putFloat(KEY_PANEL_BACKGROUND_IMAGE_UV_BOTTOM_RIGHT_X, bottomRightX)
                .putFloat(KEY_PANEL_BACKGROUND_IMAGE_UV_BOTTOM_RIGHT_Y, bottomRightY)
                .apply();
    }

    /**
     * Indique l'opacité demandée pour l'image de fond du panneau.
     *
     * @return pourcentage borné entre {@link #MIN_PANEL_BACKGROUND_IMAGE_OPACITY_PERCENT} et
     *     {@link #MAX_PANEL_BACKGROUND_IMAGE_OPACITY_PERCENT}
     */
    public int getPanelBackgroundImageOpacityPercent() {
        return clamp(preferences.getInt(KEY_PANEL_BACKGROUND_IMAGE_OPACITY_PERCENT,
                        DEFAULT_PANEL_BACKGROUND_IMAGE_OPACITY_PERCENT),
                MIN_PANEL_BACKGROUND_IMAGE_OPACITY_PERCENT,
                MAX_PANEL_BACKGROUND_IMAGE_OPACITY_PERCENT);
    }

    /**
     * Enregistre l'opacité de l'image de fond.
     *
     * @param percent pourcentage souhaité, limité aux bornes autorisées
     */
    public void setPanelBackgroundImageOpacityPercent(int percent) {
        preferences.edit()
                .putInt(KEY_PANEL_BACKGROUND_IMAGE_OPACITY_PERCENT, clamp(
                        percent,
                        MIN_PANEL_BACKGROUND_IMAGE_OPACITY_PERCENT,
                        MAX_PANEL_BACKGROUND_IMAGE_OPACITY_PERCENT))
                .apply();
    }

    /**
     * Indique la première couleur de fond enregistrée pour le panneau.
     *
     * <p>Si aucune couleur n'a encore été choisie, la valeur par défaut de l'application est
     * retournée. Le canal alpha est toujours forcé à une opacité complète.</p>
     *
     * @return première couleur ARGB opaque du thème du panneau
     */
    public int getThemeBackgroundColor() {
        // The alpha is forced on read too, so a colour stored before this rule or by another path
        // still comes back opaque.
        return forceOpaque(preferences.getInt(
                KEY_THEME_BACKGROUND_COLOR,
                DEFAULT_THEME_BACKGROUND_COLOR));
    }

    /**
     * Indique le type de fond du panneau enregistré.
     *
     * @return valeur bornée entre 0 et 2
     */
    public int getThemeBackgroundType() {
        return clamp(
                preferences.getInt(KEY_THEME_BACKGROUND_TYPE, DEFAULT_THEME_BACKGROUND_TYPE),
                0,
                2);
    }

    /**
     * Enregistre le type de fond du panneau.
     *
     * <p>La valeur reçue est immédiatement bornée entre 0 et 2, un identifiant hors de cette plage
     * ne peut donc pas être conservé.</p>
     *
     * @param backgroundType type de fond souhaité
     */
    public void setThemeBackgroundType(int backgroundType) {
        preferences.edit()
                .putInt(
                        KEY_THEME_BACKGROUND_TYPE,
                        clamp(
                                backgroundType,
                                0,
                                2))
                .apply();
    }

    /**
     * Indique la seconde couleur du fond en dégradé, ou la couleur par défaut.
     *
     * <p>Le canal alpha est toujours forcé à une opacité complète.</p>
     *
     * @return seconde couleur ARGB opaque du dégradé de fond
     */
    public int getThemeBackgroundColor2() {
        return forceOpaque(preferences.getInt(
                KEY_THEME_BACKGROUND_COLOR_2,
                DEFAULT_THEME_BACKGROUND_COLOR_2));
    }

    /**
     * Enregistre la seconde couleur du fond en dégradé.
     *
     * @param color nouvelle couleur ARGB, l'opacité effective étant toujours complète
     */
    public void setThemeBackgroundColor2(int color) {
        preferences.edit()
                .putInt(KEY_THEME_BACKGROUND_COLOR_2, forceOpaque(color))
                .apply();
    }

    /**
     * Indique l'orientation enregistrée du dégradé de fond.
     *
     * @return valeur bornée entre 0 et 5
     */
    public int getThemeBackgroundDirection() {
        return clamp(
                preferences.getInt(
                        KEY_THEME_BACKGROUND_DIRECTION,
                        DEFAULT_THEME_BACKGROUND_DIRECTION),
                0,
                5);
    }

    /**
     * Enregistre l'orientation du dégradé de fond.
     *
     * @param direction orientation souhaitée, bornée entre 0 et 5
     */
    public void setThemeBackgroundDirection(int direction) {
        preferences.edit()
                .putInt(
                        KEY_THEME_BACKGROUND_DIRECTION,
                        clamp(
                                direction,
                                0,
                                5))
                .apply();
    }

    /**
     * Enregistre la première couleur de fond du panneau.
     *
     * <p>L'alpha reçu est forcé à l'opacité complète avant l'écriture :
     * {@link #getThemeBackgroundColor()} retourne donc toujours une couleur opaque.</p>
     *
     * @param color nouvelle couleur ARGB, l'opacité effective étant toujours complète
     */
    public void setThemeBackgroundColor(int color) {
        preferences.edit()
                .putInt(KEY_THEME_BACKGROUND_COLOR, forceOpaque(color))
                .apply();
    }

    /**
     * Indique la couleur d'accentuation enregistrée pour le panneau.
     *
     * <p>La couleur par défaut est retournée si aucun choix n'a encore été enregistré. Le canal
     * alpha est toujours forcé à une opacité complète.</p>
     *
     * @return couleur d'accentuation ARGB opaque
     */
    public int getThemeAccentColor() {
        return forceOpaque(preferences.getInt(
                KEY_THEME_ACCENT_COLOR,
                DEFAULT_THEME_ACCENT_COLOR));
    }

    /**
     * Enregistre la couleur d'accentuation du panneau.
     *
     * <p>La valeur reçue peut contenir un canal alpha, mais celui-ci est ignoré afin que le résultat
     * lu ensuite soit toujours opaque.</p>
     *
     * @param color nouvelle couleur ARGB, l'opacité effective étant toujours complète
     */
    public void setThemeAccentColor(int color) {
        preferences.edit()
                .putInt(KEY_THEME_ACCENT_COLOR, forceOpaque(color))
                .apply();
    }

    /**
     * Indique la couleur principale des textes.
     *
     * @return couleur opaque, celle par défaut si aucune valeur n'a été enregistrée
     */
    public int getThemePrimaryTextColor() {
        return forceOpaque(preferences.getInt(
                KEY_THEME_PRIMARY_TEXT_COLOR,
                DEFAULT_THEME_PRIMARY_TEXT_COLOR));
    }

    /**
     * Enregistre la couleur principale des textes.
     *
     * @param color valeur ARGB dont l'alpha sera forcé à l'opacité complète
     */
    public void setThemePrimaryTextColor(int color) {
        preferences.edit()
                .putInt(KEY_THEME_PRIMARY_TEXT_COLOR, forceOpaque(color))
                .apply();
    }

    /**
     * Indique la couleur secondaire des textes.
     *
     * @return couleur opaque, celle par défaut si aucune valeur n'a été enregistrée
     */
    public int getThemeSecondaryTextColor() {
        return forceOpaque(preferences.getInt(
                KEY_THEME_SECONDARY_TEXT_COLOR,
                DEFAULT_THEME_SECONDARY_TEXT_COLOR));
    }

    /**
     * Enregistre la couleur secondaire des textes.
     *
     * @param color valeur ARGB dont l'alpha sera forcé à l'opacité complète
     */
    public void setThemeSecondaryTextColor(int color) {
        preferences.edit()
                .putInt(KEY_THEME_SECONDARY_TEXT_COLOR, forceOpaque(color))
                .apply();
    }

    /**
     * Indique le style actuellement enregistré pour les tuiles.
     *
     * @return l'une des trois formes connues, ou la forme arrondie pour une valeur inconnue
     */
    public int getTileShape() {
        return normalizeShape(preferences.getInt(KEY_TILE_SHAPE, DEFAULT_TILE_SHAPE));
    }

    /**
     * Enregistre le style de forme des tuiles.
     *
     * @param shape identifiant de forme ; toute valeur inconnue devient la forme arrondie
     */
    public void setTileShape(int shape) {
        preferences.edit()
                .putInt(KEY_TILE_SHAPE, normalizeShape(shape))
                .apply();
    }

    /**
     * Lit le fichier de configuration par défaut sans modifier l'état actuellement utilisé.
     *
     * @return valeurs lues, complétées par la version courante de la configuration
     * @throws Exception si le fichier ne peut pas être lu ou analysé
     */
    public Map<String, Object> prepareDefaultConfiguration() throws Exception {
        Map<String, Object> parsed;
        // The raw resource is read fully into memory before parsing; the stream is closed by
        // try-with-resources even when the copy or parse throws.
        try (InputStream input = context.getResources().openRawResource(R.raw.default_config)) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // The third argument passes a 1048576-byte value to the copy along with the streams.
            BackgroundImageStore.copy(input, output, 1048576L);
            parsed = PanOSPConfigBackup.parseConfiguration(output.toString(StandardCharsets.UTF_8.name()));
        }
        // La configuration par défaut est marquée comme déjà migrée.
        parsed.put(KEY_CONFIG_VERSION, CURRENT_CONFIG_VERSION);
        return parsed;
    }

    /** Applique la configuration par défaut ; l'image préparée n'est conservée qu'après un {@code commit()} réussi. */
    public boolean resetPanelConfiguration() {
        // The image store is used both to drop the old image after success and the prepared
        // default image after failure.
        BackgroundImageStore imageStore = new BackgroundImageStore(context);
        String defaultImageUri = null;
        try {
            Map<String, Object> defaultConfiguration = prepareDefaultConfiguration();
            // The default file may or may not name an image; a null URI here means nothing is
            // cleaned up on failure.
            defaultImageUri = (String) defaultConfiguration.get(KEY_PANEL_BACKGROUND_IMAGE_URI);
            // Read before publishing, since the publish replaces this key with the default one.
            String previousImageUri = getPanelBackgroundImageUri();
            if (publishConfiguration(defaultConfiguration)) {
                // Supprime l'image précédente seulement après la publication complète.
                imageStore.deleteManaged(previousImageUri);
                return true;
            }
        } catch (Exception | OutOfMemoryError exception) {
            Log.e("PanOSPPreferences", "Cannot initialize default configuration", exception);
        }
        // L'image par défaut préparée est supprimée si la publication a échoué.
        imageStore.deleteManaged(defaultImageUri);
        return false;
    }

    /**
     * Ajoute aux installations existantes les préférences introduites par la version courante.
     *
     * <p>Les valeurs déjà présentes sont conservées ; l'ordre des tuiles est seulement complété par
     * les tuiles connues qui y manquent.</p>
     */
    private void migrateIfNeeded() {
        // A missing marker reads as 0, so any file written before versioning counts as needing
        // migration.
        if (preferences.getInt(KEY_CONFIG_VERSION, 0) >= CURRENT_CONFIG_VERSION) return;

        // The fallback order applies only when an older file has no tile order; an existing one
        // keeps its sequence and is only extended.
        List<String> specs = parseAndSanitize(preferences.getString(
                KEY_TILE_ORDER,
                "wifi,data,bluetooth,flashlight,rotation"));
        Set<String> included = new HashSet<>(specs);
        // Missing tiles are appended in catalogue order after the user's own, so "wifi,data"
        // becomes "wifi,data,bluetooth,flashlight,..." with all 17 entries.
        for (String spec : AVAILABLE_TILE_SPECS) {
            if (!included.contains(spec)) {
                specs.add(spec);
                included.add(spec);
            }
        }

        // The order and the version marker are written in the same edit, so the migration is not
        // repeated once this edit is saved.
        SharedPreferences.Editor editor = preferences.edit()
                .putString(KEY_TILE_ORDER, String.join(",", specs))
                .putInt(KEY_CONFIG_VERSION, CURRENT_CONFIG_VERSION);
        // Grid and shape keys are added only when absent; values already chosen are never
        // overwritten here.
        if (!preferences.contains(KEY_TILE_COLUMNS)) {
            editor.putInt(KEY_TILE_COLUMNS, DEFAULT_TILE_COLUMNS);
        }
        if (!preferences.contains(KEY_TILE_ROWS)) {
            editor.putInt(KEY_TILE_ROWS, DEFAULT_TILE_ROWS);
        }
        if (!preferences.contains(KEY_TILE_SIZE_DP)) {
            editor.putInt(KEY_TILE_SIZE_DP, DEFAULT_TILE_SIZE_DP);
        }
        if (!preferences.contains(KEY_TILE_SHAPE)) {
            editor.putInt(KEY_TILE_SHAPE, DEFAULT_TILE_SHAPE);
        }
        // apply() saves in the background; the constructor does not wait for the write to finish.
        editor.apply();
    }

    /** Transforme l'ordre enregistré en liste interne sans doublon ni valeur inconnue. */
    private List<String> parseAndSanitize(String value) {
        // Null, empty or blank input gives an empty list, which callers then replace with a
        // default.
        if (value == null || value.trim().isEmpty()) return new ArrayList<>();
        // A trailing or doubled comma yields empty items that sanitize drops, so "wifi,,data,"
        // gives wifi and data.
        return sanitize(Arrays.asList(value.split(",")));
    }

    /** Supprime les espaces, valeurs vides, tuiles inconnues et doublons d'un ordre brut. */
    private List<String> sanitize(List<String> specs) {
        List<String> sanitized = new ArrayList<>();
        Set<String> included = new HashSet<>();
        // A null list gives an empty result instead of throwing.
        if (specs == null) return sanitized;

        for (String value : specs) {
            if (value == null) continue;
            String spec = value.trim();
            // The set keeps the first occurrence of a duplicate and drops later ones, so the
            // user's position for a tile wins.
            if (!spec.isEmpty() && isKnownTileSpec(spec) && included.add(spec)) {
                sanitized.add(spec);
            }
        }
        return sanitized;
    }

    /** Borne une valeur entre deux limites inclusives. */
    private int clamp(int value, int minimum, int maximum) {
        // Inclusive on both ends; minimum must not exceed maximum, otherwise the minimum always
        // wins.
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * Force le canal alpha d'une couleur ARGB à l'opacité complète.
     *
     * <p>Les canaux de couleur sont conservés tels quels.</p>
     *
     * @param argb couleur reçue ou lue dans une sauvegarde
     * @return couleur dont l'alpha vaut {@code FF}
     */
    private int forceOpaque(int argb) {
        // Only the top byte changes: 0x80FF0000 becomes 0xFFFF0000.
        return argb | 0xFF000000;
    }

    /**
     * Restreint une valeur de forme aux constantes publiques connues.
     *
     * <p>Les identifiants inconnus sont remplacés par {@link #DEFAULT_TILE_SHAPE} afin que la lecture
     * et l'écriture n'enregistrent jamais un état inconnu.</p>
     *
     * @param shape valeur brute reçue ou lue depuis les préférences
     * @return valeur confinée à {@link #TILE_SHAPE_CIRCLE}, {@link #TILE_SHAPE_ROUNDED} ou
     *     {@link #TILE_SHAPE_SQUARE}
     */
    private int normalizeShape(int shape) {
        switch (shape) {
            case TILE_SHAPE_CIRCLE:
            case TILE_SHAPE_ROUNDED:
            case TILE_SHAPE_SQUARE:
                return shape;
            default:
                // Any unknown shape, for example 7 or -1, falls back to the rounded shape (1).
                return DEFAULT_TILE_SHAPE;
        }
    }
}
