package platforms.render;

/**
 * One sequence of an animation; id is the sequence number within the animation.
 */
public class SpriteGroupDef {
    public final int id;
    public final int frameDelay;
    public final int frameCount;
    /**
     * The layers of this sequence, each with its own region index per frame.
     */
    public final SpriteDef[] sprites;

    public SpriteGroupDef(int id, int frameDelay, int frameCount, SpriteDef[] sprites) {
        this.id = id;
        this.frameDelay = frameDelay;
        this.frameCount = frameCount;
        this.sprites = sprites;
    }
}
