/*
 * Contract for pooled objects: reset clears an object's state for reuse.
 */
package platforms.render;

public interface Recyclable {
    void reset();
}
