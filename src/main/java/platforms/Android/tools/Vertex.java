package platforms.Android.tools;

import platforms.render.Recyclable;

/**
 * Pooled vertex record; reset() clears nothing, so reused vertices keep their old field values.
 */
final class Vertex implements Recyclable
{
	float posX, posY;
	float texU, texV;
	float weight;
	int flags;
	short index0, index1, index2, index3;
	
	Vertex()
	{
		this.weight = 0.0F;
		this.flags = 0;
	}

	@Override
	public void reset()
	{
	}
}
