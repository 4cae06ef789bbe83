/*
 * Declares a callback that receives a Label together with an associated value.
 */
package app.cache;

public interface Callback {
    void accept(Label label, Object value);
}
