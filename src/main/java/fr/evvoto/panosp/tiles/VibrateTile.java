/*
 * Reports and toggles the vibrate ringer mode through the system AudioManager. The tile is ACTIVE
 * only in vibrate mode, and a click switches between vibrate and normal. If the audio service is
 * missing, the tile shows UNAVAILABLE and clicks do nothing.
 */
package fr.evvoto.panosp.tiles;

import android.content.Context;
import android.media.AudioManager;

import fr.evvoto.panosp.R;

public final class VibrateTile extends PanTile {
    private final AudioManager audioManager;

    public VibrateTile(Context context) {
        super(context, "vibrate", R.string.tile_vibrate);
        audioManager = context.getSystemService(AudioManager.class);
    }

    @Override
    public TileStatus getStatus() {
        if (audioManager == null) return TileStatus.UNAVAILABLE;
        return audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE
                ? TileStatus.ACTIVE
                : TileStatus.INACTIVE;
    }

    @Override
    public void handleClick() {
        if (audioManager == null) return;
        // Any mode other than vibrate counts as off: from silent mode a click goes to vibrate, not
        // normal. A RuntimeException from reading or setting the mode is swallowed, so the click
        // simply has no effect.
        try {
            int next = audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE
                    ? AudioManager.RINGER_MODE_NORMAL
                    : AudioManager.RINGER_MODE_VIBRATE;
            audioManager.setRingerMode(next);
        } catch (RuntimeException ignored) {
        }
    }
}
