/*
 * Builds text in a growable char buffer that is reused rather than reallocated: reset only sets
 * size to zero, and toString and indexOf read below size. Every append goes one char at a time
 * through appendChar, including decimal ints via appendInt and fixed-point values via
 * appendScaled.
 */
package app.cache.value;

import platforms.render.Recyclable;

public class DrawPoolItem implements Recyclable {
	private char[] numBuffer = new char[10];
	private char[] buffer;
	private int size;

	public DrawPoolItem() {
		this(16);
	}

	public DrawPoolItem(int initialSize) {
		buffer = new char[initialSize];
		size = 0;
	}

	private void appendChar(char c) {
		// Grows as soon as the last slot is filled, so a free slot always remains for the next
		// write; 16 slots become 33.
		buffer[size++] = c;
		if (size == buffer.length) {
			char[] newBuf = new char[buffer.length * 2 + 1];
			System.arraycopy(buffer, 0, newBuf, 0, buffer.length);
			buffer = newBuf;
		}
	}

	public int size() {
		return size;
	}

	public int length() { return size(); }

	public void clear() { reset(); }

	public DrawPoolItem load(String s) { reset(); return append(s); }

	public DrawPoolItem append(int v) { return appendInt(v); }

	public DrawPoolItem appendValue(int v) { return appendInt(v); }

	public DrawPoolItem appendNumber(int value) { return appendScaled(value); }

	public int indexOf(char value, int search) {
		char[] buf = buffer;
		for (int j = search; j < size; j++) {
			if (buf[j] == value) {
				return j;
			}
		}
		return -1;
	}

	public DrawPoolItem appendInt(int v) {
		char[] tmpNum = numBuffer;
		// Zero is written directly because the zero-skipping loop below needs a nonzero digit to
		// stop.
		if (v == 0) {
			appendChar('0');
			return this;
		}
		if (v < 0) {
			appendChar('-');
			v = -v;
		}
		int len = tmpNum.length;
		// Writes all ten digits, least significant first: 305 leaves 5, 0, 3 and then zeros, and
		// the readback from index 2 appends 3, 0, 5.
		for (int i = 0; i < len; i++) {
			tmpNum[i] = (char) ((v % 10) + '0');
			v /= 10;
		}
		int idx = len;
		// Skips the leading zeros of the ten-digit reversed form, starting at the top digit.
		while (tmpNum[--idx] == '0') {
		}
		for (int i = idx; i >= 0; i--) {
			appendChar(tmpNum[i]);
		}
		return this;
	}

	public DrawPoolItem append(DrawPoolItem cici) {
		return append(cici, 0);
	}

	public DrawPoolItem append(DrawPoolItem cici, int start) {
		return append(cici, start, cici.size());
	}

	public DrawPoolItem append(DrawPoolItem cici, int start, int end) {
		for (int i = start; i < end; i++) {
			appendChar(cici.charAt(i));
		}
		return this;
	}

	public DrawPoolItem append(String cici) {
		return append(cici, 0);
	}

	public DrawPoolItem append(String cici, int start) {
		return append(cici, start, cici.length());
	}

	public DrawPoolItem append(String cici, int start, int end) {
		for (int i = start; i < end; i++) {
			appendChar(cici.charAt(i));
		}
		return this;
	}

	public int indexOf(String cici) {
		return indexOf(cici, 0);
	}

	public DrawPoolItem appendScaled(int value) {
		boolean negative = value < 0;
		int abs = Math.abs(value);
		// Splits the magnitude into whole multiples of 2880 and a remainder in hundredths rounded
		// up. 4320 gives 1 and 50, written 1.50; a remainder of 100 gives 4, written with a
		// padding zero as .04.
		int int_part = abs / 2880;
		abs %= 2880;
		int frac_part = (abs * 100 + 2879) / 2880;
		// Rounding up a fraction above 99/100 gives a whole unit, carried into the integer part.
		if (frac_part == 100) {
			int_part++;
			frac_part = 0;
		}
		if (negative)
			appendChar('-');
		appendInt(int_part);
		// A zero fraction prints the whole part alone.
		if (frac_part > 0) {
			if (frac_part < 10) {
				appendChar('.');
				appendChar('0');
				appendInt(frac_part);
			} else if (frac_part < 100) {
				appendChar('.');
				appendInt(frac_part);
			}
		}
		return this;
	}

	@Override
	public void reset() {
		size = 0;
	}

	public boolean matchesAt(String cici, int start) {
		boolean match = false;
		int len = cici.length();
		// The match must end inside the written part, or stale pooled chars could match.
		if (size - start >= len) {
			match = true;
			char[] buf = buffer;
			for (int i = 0; i < len; i++) {
				if (buf[start + i] != cici.charAt(i)) {
					match = false;
					break;
				}
			}
		}
		return match;
	}

	public char charAt(int i) {
		return buffer[i];
	}

	public int indexOf(String str, int search) {
		for (int i = search; i < size; i++) {
			if (matchesAt(str, i)) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public String toString() {
		return new String(buffer, 0, size);
	}
}
