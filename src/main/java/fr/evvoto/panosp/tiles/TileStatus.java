/*
 * Tile states that PanTile maps to on, off or unavailable labels.
 */
package fr.evvoto.panosp.tiles;

public enum TileStatus {
    UNAVAILABLE,
    INACTIVE,
    ACTIVE
}
