/*
 * ObjectPool of Vertex instances; size goes to the superclass and create() supplies each new
 * Vertex.
 */
package platforms.Android.tools;

import app.cache.value.ObjectPool;

import platforms.render.Recyclable;

final class VertexPool extends ObjectPool
{
	VertexPool(int size)
	{
		super(size);
	}

	@Override
	protected Recyclable create()
	{
		return new Vertex();
	}
}
