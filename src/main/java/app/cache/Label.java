/*
 * Holds a text label and a count; getLabel returns the text, and the two-argument constructor
 * delegates with a paddingX of 0.
 */
package app.cache;

public class Label {
    String label;
    int count;

    public Label(String label, int count) {
        this(label, count, 0);
    }

    public Label(String label, int count, int paddingX) {
        this.label = label;
        this.count = count;
    }

    public String getLabel() {
        return label;
    }
}
