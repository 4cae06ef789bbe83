/*
 * A list item that steps through a set of distinct string options and shows the current one in its
 * caption as "label: value", or as "label: " with nothing after it when there are no options.
 */
package app.screens;

import java.util.Vector;

import platforms.render.TextRenderer;

public class OptionPicker extends ListItem {

	private int selectedIndex;
	private Vector options = new Vector();

	public OptionPicker(String label, int anchor, TextRenderer fontUI,
	        TextRenderer fontSelectedUI) {
		super(label, anchor, true, fontUI, fontSelectedUI);
	}

	public String getSelectedValue() {
		return options.size() > 0 ? (String) options.elementAt(selectedIndex) : null;
	}

	@Override
	public void dispatchEvent(int event) {
		// Bits 0x100 and 0x20 step forward and bit 4 steps back before the event reaches the
		// superclass.
		if ((event & 0x100) != 0 || (event & 0x20) != 0) {
			next();
		} else if ((event & 4) != 0) {
			previous();
		}
		super.dispatchEvent(event);
	}

	public void addOption(String option) {
		if (!options.contains(option)) {
			options.addElement(option);
		}
	}

	@Override
	public void fireAction() {
		next();
		super.fireAction();
	}

	public void setIndex(int index) {
		if (options.size() > 0) {
			// Wraps the index into range: with three options, -1 becomes 2 and 3 becomes 0; with
			// no options the index stays 0.
			selectedIndex = index < 0 ? options.size() - Math.abs(index) : index;
			selectedIndex %= options.size();
		} else {
			selectedIndex = 0;
		}
	}

	@Override
	protected String getCaption() {
		String value = getSelectedValue();
		return getText() + ": " + (value != null ? value : "");
	}

	public void previous() {
		setIndex(getIndex() - 1);
	}

	public void next() {
		setIndex(getIndex() + 1);
	}

	public int getIndex() {
		return selectedIndex;
	}

	public void setSelected(int index) { setIndex(index); }

	public int getSelected() { return getIndex(); }
}
