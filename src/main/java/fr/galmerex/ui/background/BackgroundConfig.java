/*
 * An immutable description of a background: a fill type, two colors and a gradient direction,
 * compared by value. The constructor clamps type to SOLID..RADIAL and direction to
 * TOP_BOTTOM..OUT_CENTER and makes both colors opaque, so inputs that normalise alike compare and
 * hash the same. Direction values overlap type values numerically and are a separate range.
 */
package fr.galmerex.ui.background;

public final class BackgroundConfig {
	public static final int SOLID = 0;
	public static final int LINEAR = 1;
	public static final int RADIAL = 2;
	public static final int TOP_BOTTOM = 0;
	public static final int LEFT_RIGHT = 1;
	public static final int BOTTOM_TOP = 2;
	public static final int RIGHT_LEFT = 3;
	public static final int CENTER_OUT = 4;
	public static final int OUT_CENTER = 5;

	public final int type;
	public final int color1;
	public final int color2;
	public final int direction;

	public BackgroundConfig(int type, int color1, int color2, int direction) {
		this.type = Math.max(SOLID, Math.min(RADIAL, type));
		// Setting the alpha byte turns 0x00123456 and 0x80123456 both into 0xff123456, so configs
		// that differ only in alpha are equal.
		this.color1 = color1 | 0xff000000;
		this.color2 = color2 | 0xff000000;
		this.direction = Math.max(TOP_BOTTOM, Math.min(OUT_CENTER, direction));
	}

	@Override public boolean equals(Object value) {
		if (this == value) {
			return true;
		}
		if (!(value instanceof BackgroundConfig)) {
			return false;
		}
		BackgroundConfig other = (BackgroundConfig) value;
		return type == other.type
				&& color1 == other.color1
				&& color2 == other.color2
				&& direction == other.direction;
	}

	@Override public int hashCode() {
		int result = type;
		result = 31 * result + color1;
		result = 31 * result + color2;
		result = 31 * result + direction;
		return result;
	}
}
