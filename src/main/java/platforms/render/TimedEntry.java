/*
 * Holds a texture with a priority and stamps it with its creation time in milliseconds.
 */
package platforms.render;

final class TimedEntry
{
    public long createdAt;           // milliseconds since epoch

    public int priority;
    public platforms.Android.tools.Texture value;

    public TimedEntry( platforms.Android.tools.Texture value, int priority )
    {
        this.createdAt = System.currentTimeMillis();
        this.priority = priority;
        this.value = value;
    }
}
