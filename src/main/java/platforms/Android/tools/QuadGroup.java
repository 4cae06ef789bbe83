/*
 * Holds a list of pooled Vertex records that all share one texture, and draws them through the
 * shared BatchPainter with the group offset added to every position. Quads are addressed by the
 * index that addQuad returns. reset returns every vertex to the static pool and empties the list,
 * after which old indices no longer refer to quads.
 */
package platforms.Android.tools;

import java.util.Vector;

import app.cache.value.ObjectPool;
import platforms.Android.GLContext;
import platforms.render.Recyclable;

public class QuadGroup implements Recyclable
{
    /**
     * One pool shared by every QuadGroup; vertices are taken from it in addQuad and given back in
     * reset.
     */
    private final static ObjectPool pool = new VertexPool(1000);

    public Texture texture;

    private float offsetX = 0;
    private float offsetY = 0;
    private Vector quads;

    public QuadGroup(int capacity, Texture texture)
    {
        this.texture = texture;
        this.quads = new Vector(capacity);
    }
  
    public int addQuad(int x, int y, int width, int height)
    {
        // The new quad's index is the list size before adding, e.g. 0 for the first quad. Only
        // position and size are set here; the texture region is set through setQuadRegion.
        int ret = this.quads.size();
        
        this.quads.add((Vertex) QuadGroup.pool.obtain());
        this.setQuadRect(ret, x, y, width, height);
        
        return ret;
    }

    public void draw()
    {
    	final BatchPainter painter = GLContext.batch;
    	final int numQuads = this.quads.size();
    	// Because every quad passes the same texture, the painter does not flush between them
    	// unless its quad limit is reached; z is always 0.
    	for (int i = 0; i < numQuads; ++i) {
            Vertex vtx = (Vertex)this.quads.elementAt(i);
            painter.drawQuad(
            	this.texture,
            	vtx.posX + this.offsetX, vtx.posY + this.offsetY, 0,
                vtx.width, vtx.height,
                vtx.u0, vtx.v0, vtx.u1, vtx.v1,
                vtx.degrees,
                vtx.flipFlags);
        }

    }

    public void setOffset(float x, float y)
    {
        this.offsetX = x;
        this.offsetY = y;
    }

    public void setQuadRect(int quad, float posX, float posY, float width, float height)
    {
        Vertex vtx = (Vertex)this.quads.elementAt(quad);
        vtx.posX = posX;
        vtx.posY = posY;
        vtx.width = width;
        vtx.height = height;
    }

    public void setQuadRegion(int quad, short u0, short v0, short u1, short v1)
    {
        Vertex vtx = (Vertex)this.quads.elementAt(quad);
        vtx.u0 = u0;
        vtx.v0 = v0;
        vtx.u1 = u1;
        vtx.v1 = v1;
    }

    @Override
    public void reset()
    {
        for (int i = 0; i < this.quads.size(); ++i) {
            QuadGroup.pool.release((Recyclable)this.quads.elementAt(i));
        }

        this.quads.clear();
    }
}
