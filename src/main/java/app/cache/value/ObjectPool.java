/*
 * Hands out Recyclable objects from a stack, creating new ones when it is empty, and takes back up
 * to maxSize of them. release resets each object it is given, even when the pool is full and drops
 * it.
 */
package app.cache.value;

import java.util.Stack;

import platforms.render.Recyclable;

public abstract class ObjectPool {
	private final Stack pool = new Stack();
	private final int maxSize;

	public ObjectPool() {
		this(100);
	}

	public ObjectPool(int size) {
		maxSize = size;
		for (int i = 0; i < size / 4; i++) {
			pool.push(create());
		}
	}

	protected abstract Recyclable create();

	public void release(Recyclable object) {
		if (object != null) {
			if (pool.size() < maxSize) {
				pool.push(object);
			}
			object.reset();
		}
	}

	public void add(Recyclable object) { release(object); }

	public void recycle(Recyclable object) { release(object); }

	public Recyclable obtain() {
		return pool.size() > 0 ? (Recyclable) pool.pop() : create();
	}
}
