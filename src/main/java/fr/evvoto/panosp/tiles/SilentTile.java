/*
 * Silent-mode tile that reads and flips the ringer mode through AudioManager, treating a missing
 * audio service as unavailable.
 */
package fr.evvoto.panosp.tiles;

import android.content.Context;
import android.media.AudioManager;

import fr.evvoto.panosp.R;

public final class SilentTile extends PanTile {
    private final AudioManager audioManager;

    public SilentTile(Context context) {
        super(context, "silent", R.string.tile_silent);
        audioManager = context.getSystemService(AudioManager.class);
    }

    @Override
    public TileStatus getStatus() {
        if (audioManager == null) return TileStatus.UNAVAILABLE;
        return audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT ? TileStatus.ACTIVE : TileStatus.INACTIVE;
    }

    @Override
    public void handleClick() {
        if (audioManager == null) return;
        // Any RuntimeException from reading or setting the mode is swallowed, so a refused change
        // leaves the ringer as it was and raises no error.
        try {
            // Silent switches to normal, and any other mode, including vibrate, switches to
            // silent.
            int mode = audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT
                ? AudioManager.RINGER_MODE_NORMAL
                : AudioManager.RINGER_MODE_SILENT;
            audioManager.setRingerMode(mode);
        } catch (RuntimeException ignored) {}
    }
}
