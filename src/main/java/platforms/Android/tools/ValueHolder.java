/*
 * Holds one mutable Object so a visitor such as RowQuery can hand a result back.
 */
package platforms.Android.tools;

class ValueHolder {
    private Object value;

    public ValueHolder(final Object value) {
        this.value = value;
    }

    public Object getValue() {
        return this.value;
    }

    public void setValue(final Object value) {
        this.value = value;
    }
}
