/*
 * NFC tile that queries the default NFC adapter on each status read and opens NFC settings on tap.
 */
package fr.evvoto.panosp.tiles;

import android.content.Context;
import android.nfc.NfcAdapter;

import fr.evvoto.panosp.R;
import fr.evvoto.panosp.system.SettingsLauncher;

public final class NfcTile extends PanTile {
    private final SettingsLauncher settingsLauncher;

    public NfcTile(Context context, SettingsLauncher settingsLauncher) {
        super(context, "nfc", R.string.tile_nfc);
        this.settingsLauncher = settingsLauncher;
    }

    @Override
    public TileStatus getStatus() {
        return isEnabled() ? TileStatus.ACTIVE : TileStatus.INACTIVE;
    }

    @Override
    public void handleClick() {
        settingsLauncher.openNfcSettings();
    }

    private boolean isEnabled() {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
        // Devices without an NFC adapter get null here and show as INACTIVE rather than
        // UNAVAILABLE.
        return adapter != null && adapter.isEnabled();
    }
}
