/*
 * Receives a list item's events together with their state bits.
 */
package app.screens;

public interface ItemListener {
    void onItemEvent (ListItem source, int buttonState);
}
