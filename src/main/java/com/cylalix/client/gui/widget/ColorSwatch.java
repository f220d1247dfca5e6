/*
 * A square color-pick widget: clicking it hands its fixed RGB color to the onPick callback, and
 * each frame it asks the current supplier for the active color to decide whether to draw itself as
 * selected. The widget keeps no selection state of its own.
 */
package com.cylalix.client.gui.widget;

import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/** Clickable single-color swatch; shows a dot when it matches the current color. */
public class ColorSwatch extends AbstractWidget {

    private final int color;
    private final IntSupplier current;
    private final IntConsumer onPick;

    public ColorSwatch(int x, int y, int size, int color, IntSupplier current, IntConsumer onPick) {
        // The label is the color as six uppercase hex digits (0x00E5FF gives "#00E5FF") and
        // doubles as the narration title.
        super(x, y, size, size, Component.literal(String.format("#%06X", color)));
        this.color = color;
        this.current = current;
        this.onPick = onPick;
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        int x = getX();
        int y = getY();
        int s = getWidth();

        // The alpha byte of the current color is masked off, so an opaque 0xFF00E5FF still matches
        // a swatch built with 0x00E5FF.
        boolean sel = (current.getAsInt() & 0x00FFFFFF) == color;
        g.fill(x, y, x + s, y + s, sel || isHoveredOrFocused() ? 0xFFFFFFFF : 0xFF000000);
        // A one-pixel border is left, and the fill is forced opaque because the color is stored
        // without alpha.
        g.fill(x + 1, y + 1, x + s - 1, y + s - 1, 0xFF000000 | color);
        if (sel) {
            // The dot is 2x2 pixels at the center; for s = 12 it covers x+5..x+7 and y+5..y+7.
            g.fill(x + s / 2 - 1, y + s / 2 - 1, x + s / 2 + 1, y + s / 2 + 1, 0xFF000000);
        }
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        onPick.accept(color);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput out) {
        out.add(NarratedElementType.TITLE, getMessage());
    }
}
