/*
 * One row of a list: a caption, its alignment, and whether it can be focused and selected.
 * ItemList calls measureHeight to stack rows and paint to draw them, and marks the selection
 * through select and deselect. A selected focusable row is shown either with a filled bar and the
 * selected font or, without a selected font, with two small bars beside the caption. Actions and
 * key events go to the ItemListener.
 */
package app.screens;

import app.cache.value.DrawPoolItem;
import platforms.Android.CanvasGraphics;
import platforms.render.ResourceManager;
import platforms.render.TextRenderer;

public class ListItem {

    private String text;
    private int alignment;
    private ItemListener listener;
    private boolean selected = false, focusable;
    private TextRenderer font;
    protected TextRenderer selectedFont;
    /**
     * True only while a selected font exists; it chooses the highlight bar and selected font over
     * the side markers.
     */
    private boolean useSelectedFont;

    public ListItem(String text, int alignment,
            TextRenderer font, TextRenderer selectedFont) {
        // Items built this way are always focusable.
        this(text, alignment, true, font, selectedFont);
    }
    public ListItem(String text, int alignment, boolean isFocusable,
            TextRenderer font) {
        this(text, alignment, isFocusable, font, null);
    }

    public ListItem(String text, int alignment, boolean isFocusable,
            TextRenderer font, TextRenderer selectedFont) {

        // alignment: 0 left, 1 right, 2 centered
        if (alignment != 2
                && alignment != 0
                && alignment != 1) {
            // Any alignment other than 0, 1 or 2 is rejected before any field is stored.
            throw new IllegalArgumentException(ResourceManager.strings[235]);
        }

        setText(text);
        setAlignment(alignment);

        this.focusable = isFocusable;
        this.font = font;
        this.selectedFont = selectedFont;
        useSelectedFont = selectedFont != null;
    }

    private void setText(String newText) {
        this.text = newText;
    }

    public void dispatchEvent(int eventState) {
        // Bits 0x100, 0x04 and 0x20 are forwarded; other events, and any event when no listener is
        // set, are dropped.
        if (((eventState & 0x100) != 0
                || (eventState & 4) != 0
                || (eventState & 0x20) != 0)
                && listener != null)
            listener.onItemEvent(this, eventState);
    }

    public void setListener(ItemListener listener) {
        this.listener = listener;
    }

    public void setUseSelectedFont(boolean value) {
        // Cannot be turned on without a selected font, so paint never picks a null font through
        // this flag.
        this.useSelectedFont = value && selectedFont != null;
    }

    public void paint(CanvasGraphics canvas, int containerX, int itemY, int containerWidth) {
        int captionWidth;

        TextRenderer activeFont = (isFocusable() && useSelectedFont && isSelected()) ? selectedFont : font;
        int color = canvas.getColor();
        // Sizes derive from the line height; at 16 pixels the markers are 8 by 4 with 2 pixels of
        // padding.
        int arrowSize = activeFont.getLineHeight() / 2,
                arrowHeight = activeFont.getLineHeight() / 4,
                padding = activeFont.getLineHeight() / 8,
                reducedWidth, indent;
        if (isFocusable()) {
            // reduce for arrows
            reducedWidth = containerWidth - (padding * 2 + arrowSize) * 2;
            indent = (containerWidth - reducedWidth) / 2;
        } else {
            indent = 0;
            reducedWidth = containerWidth;
        }
        DrawPoolItem itemCaption = new DrawPoolItem().append(getCaption());
        captionWidth = activeFont.measureWrapWidth(itemCaption, 0, reducedWidth);
        int cellHeight = measureHeight(containerWidth);

        if (selected && useSelectedFont) {
            canvas.setColor(-1);
            // The bar is inset by containerWidth/40 on each side.
            canvas.fillRect(containerWidth / 40 + containerX, itemY, containerWidth - (containerWidth / 20), cellHeight);
        }
        switch (getAlignment()) {
            case 0: {
                containerX += indent;
                activeFont.drawAligned(canvas, itemCaption, containerX, itemY, reducedWidth, 1000,
                        0, true, true);
                break;
            }
            case 1: {
                activeFont.drawAligned(canvas, itemCaption, containerX + indent, itemY, reducedWidth, 1000,
                        2, true, true);
                // After drawing, containerX is moved to the caption's left edge so the side
                // markers sit next to the text; left alignment reaches the same point through the
                // indent already added.
                containerX = containerX + containerWidth - captionWidth - indent;
                break;
            }
            case 2: {
                activeFont.drawAligned(canvas, itemCaption, containerX + indent, itemY, reducedWidth, 1000,
                        1, true, true);
                containerX += (containerWidth - captionWidth) / 2;
                break;
            }
        }
        if (selected && (!useSelectedFont)) {
            canvas.setColor(-1);
            canvas.fillRect(containerX - arrowSize - padding,
                    (cellHeight - arrowHeight) / 2 + itemY, arrowSize, arrowHeight);
            canvas.fillRect(containerX + captionWidth + padding,
                    (cellHeight - arrowHeight) / 2 + itemY, arrowSize, arrowHeight);
        }
        canvas.setColor(color);
    }

    public void fireAction() {
        // Sends event 256, which is bit 0x100; a listener must have been set first.
        listener.onItemEvent(this, 256);
    }
    /**
     * paint and measureHeight both use this, so a subclass can change the shown text by overriding
     * it.
     */
    protected String getCaption() {
        return getText();
    }

    public void setAlignment(int alignment) {
        this.alignment = alignment;
    }

    /**
     * Computes the natural cell height for this item including padding.
     */
    public int measureHeight(int containerWidth) {
        // Always measures with the normal font, even when paint uses the selected one. At 16
        // pixels, focusable rows lose 24 pixels of width and gain 4 pixels of height.
        int padding = font.getLineHeight() / 2, halfReserve = padding / 4,
                contentWidth = isFocusable() ? containerWidth - (padding + (halfReserve * 2)) * 2 : containerWidth;
        return font.measureHeight(new DrawPoolItem().append(getCaption()), 0, contentWidth) + (halfReserve * 2);
    }

    /**
     * @return the text
     */
    public String getText() {
        return text;
    }

    public int getAlignment() {
        return this.alignment;
    }

    public void select() {
        selected = true;
    }
    public void deselect() {
        selected = false;
    }
    public boolean isSelected() {
        return selected;
    }
    public boolean isFocusable() {
        return focusable;
    }
}
