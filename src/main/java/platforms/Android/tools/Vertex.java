/*
 * Pooled record of position, size, rotation, flip flags and short texture coordinates; reset()
 * leaves old values in place.
 */
package platforms.Android.tools;

import platforms.render.Recyclable;

final class Vertex implements Recyclable
{
	float posX, posY;
	float width, height;
	float degrees;
	int flipFlags;
	short u0, v0, u1, v1;
	
	Vertex()
	{
		this.degrees = 0.0F;
		this.flipFlags = 0;
	}

	@Override
	public void reset()
	{
	}
}
