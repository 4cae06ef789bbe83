/*
 * Provides fixed-point trigonometry over a sine table from GameData, plus an FNV-1a hash and a
 * scaled distance. sinFixed and cosFixed look up whole angles reduced to 0..359, with cosine read
 * as sine shifted by 90. Callers divide table products by 1000.
 */
package app.cache;

public final class Trig {
	private static final short[] sinTable;

	static {
		// Indexed with 0..359, so the table needs at least 360 entries.
		sinTable = GameData.spriteFrames[131];
	}

	private static final int[] offsetTable;

	static {
		offsetTable = GameData.pathTables[22];
	}

	private static final int[] scaleTable;

	static {
		scaleTable = GameData.pathTables[23];
	}


	public static final int hashInt(int value) {
		// Seeded with the FNV-1a 32-bit offset basis, so this hashes the int's four bytes alone.
		return fnvHash(0x811c9dc5, value);
	}

	// FNV-1a step over the four bytes of the value, lowest byte first
	public static final int fnvHash(int hash, int value) {
		hash = (((hash ^ (value & 0xFF)) * 16777619) ^ ((value >> 8) & 0xFF)) * 16777619;
		hash = (hash ^ ((value >> 16) & 0xFF)) * 16777619;
		return ((hash ^ ((value >> 24) & 0xFF)) * 16777619);
	}

	public static int scaledDistance(int x, int y, int width, int height) {
		if (width == 0 || height == 0) {
			return Integer.MAX_VALUE;
		}
		// Zero width or height yields MAX_VALUE. Example: x 150 with width 100 gives 4320, off by
		// 1440 from 2880; y equal to height adds 0, so the result is 1440.
		return Math.max(Math.abs((x * 2880) / width - 2880), Math.abs((y * 2880) / height - 2880));
	}

	public static final long sinFixed(long angle) {
		long idx = angle % 360;
		if (idx < 0) {
			idx += 360;
		}
		return sinTable[(int) idx];
	}

	public static final long scaleByAngle(long scale, long angle) {
		// angle arrives in 1/2880 units and is rounded to a whole angle first.
		int rounded = Scale.roundToTile(angle) % 360;
		if (rounded < 0) {
			rounded += 360;
		}
		return (int) (cosFixed(rounded) * scale / 1000);
	}

	public static final long rotateX(long x, long y, long angle) {
		long cosVal = cosFixed(angle);
		long sinVal = sinFixed(angle);
		long result = cosVal * x - sinVal * y;
		// Halves round up for non-negative results, so 1500 gives 2. Negative remainders are below
		// 500, so negative results truncate toward zero.
		if (result % 1000 < 500) {
			return (int) (result / 1000);
		} else {
			return (int) (result / 1000 + 1);
		}
	}

	public static final long cosFixed(long angle) {
		long idx = (90 + angle) % 360;
		if (idx < 0) {
			idx += 360;
		}
		return sinTable[(int) idx];
	}

	public static final long scaleByCos(long scale, long angle) {
		int rounded = Scale.roundToTile(angle) % 360;
		if (rounded < 0) {
			rounded += 360;
		}
		return (int) (sinFixed(rounded) * scale / 1000);
	}

	public static final long rotateY(long x, long y, long angle) {
		long sinVal = sinFixed(angle);
		long cosVal = cosFixed(angle);
		long result = sinVal * x + cosVal * y;
		if (result % 1000 < 500) {
			return (int) (result / 1000);
		} else {
			return (int) (result / 1000 + 1);
		}
	}

	public static long min(long a, long b) {
		return a < b ? a : b;
	}
}
