/*
 * Stores ints in a growable array where removed values become -1 holes. size marks the slots in
 * use and count the live values. add and addAll append past size. remove and removeAt punch holes
 * and pull size back over any trailing run of them. compact later closes the holes, and clear and
 * trim shrink the array toward the starting capacity.
 */
package app.cache;

public final class IntList {
	public int[] data;
	public int size;
	public int count;
	private int initialCapacity;

	public IntList() {
		this(512);
	}

	public IntList(int initialSize) {
		data = new int[initialSize];
		size = 0;
		count = 0;
		initialCapacity = initialSize;
	}

	public IntList(IntList other) {
		size = other.size;
		count = other.count;
		initialCapacity = other.initialCapacity;
		data = new int[other.data.length];
		System.arraycopy(other.data, 0, data, 0, other.data.length);
	}

	public final int addAll(int[] toAdd) {
		int exSize = size + toAdd.length;
		// Grows by the incoming length plus half again the old capacity: size 500 plus 20 with
		// capacity 512 gives 1288 slots.
		if (exSize >= data.length) {
			int newSize = exSize + data.length * 3 / 2;
			int[] tmp = new int[newSize];
			System.arraycopy(data, 0, tmp, 0, data.length);
			data = tmp;
		}
		System.arraycopy(toAdd, 0, data, size, toAdd.length);
		count += toAdd.length;
		size += toAdd.length;
		return size;
	}

	@Override
	public IntList clone() {
		return new IntList(this);
	}

	public final boolean contains(int v) {
		boolean found = false;
		for (int i = 0; i < size; i++) {
			if (data[i] == v) {
				found = true;
				break;
			}
		}
		return found;
	}

	public final int add(int v) {
		int len = data.length;

		if (size >= len) {
			int newSize = len * 3 / 2;
			int[] tmp = new int[newSize];
			System.arraycopy(data, 0, tmp, 0, len);
			data = tmp;
		}
		data[size] = v;
		count++;
		return ++size;
	}

	public final void clear() {
		size = 0;
		count = 0;
		if (data.length > initialCapacity) {
			data = new int[initialCapacity];
		}
	}

	public final int get(int index) {
		return data[index];
	}

	public final void compact() {
		int index = 0;
		// Runs only when over nine tenths of the array is used or fewer than half the slots hold
		// live values. index counts the holes passed so far and each value moves left by that
		// many, so [5,-1,7,-1,9] becomes [5,7,9] with size 3.
		if ((size > data.length * 9 / 10) || (count < size / 2)) {
			for (int i = 0; i < size; i++) {
				if (data[i] == -1) {
					index++;
				} else if (index != 0) {
					data[i - index] = data[i];
					data[i] = -1;
				}
			}
			size -= index;
		}
	}

	public final void trim() {
		if (size > initialCapacity && size < data.length / 2) {
			int newSize = size * 3 / 2;
			int[] tmp = new int[newSize];
			System.arraycopy(data, 0, tmp, 0, size);
			data = tmp;
		}
	}

	public final void remove(int x) {
		for (int i = 0; i < size; i++) {
			if (data[i] == x) {
				count--;
				data[i] = -1;
				// Pulls size back over a trailing run of holes, removing only the first match:
				// removing 8 from [3,-1,-1,8] leaves size 1.
				while (size > 0 && i == size - 1 && data[i] == -1) {
					size--;
					i--;
				}
				break;
			}
		}
	}

	public final void removeAt(int i) {
		data[i] = -1;
		count--;
		while (size > 0 && i == size - 1 && data[i] == -1) {
			size--;
			i--;
		}
	}
}
