/*
 * A flat themed button whose label, accent and toggled state are all suppliers read on every
 * render, so it follows outside state without being rebuilt. The background, border and text color
 * each pick from the toggled, hover and enabled states, with disabled overriding the others.
 * IconTabButton draws its own content on top of this frame.
 */
package com.cylalix.client.gui.widget;

import com.cylalix.client.gui.Theme;

import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/** Flat button in the console theme: dark fill, outlined border, accent color,
 *  accent bar along the bottom when toggled on. */
public class NeonButton extends AbstractButton {

    private final Runnable onPress;
    private final IntSupplier accent;
    private Supplier<Component> label;
    /**
     * Not toggled unless a supplier is set through toggled(...).
     */
    private BooleanSupplier toggled = () -> false;

    public NeonButton(int x, int y, int w, int h, Component label, int accent, Runnable onPress) {
        // Fixed values are wrapped in constant suppliers so both constructors share one rendering
        // path.
        this(x, y, w, h, () -> label, () -> accent, onPress);
    }

    public NeonButton(int x, int y, int w, int h, Supplier<Component> label, IntSupplier accent, Runnable onPress) {
        // The first label value becomes the initial message; renderWidget refreshes it each frame.
        super(x, y, w, h, label.get());
        this.label = label;
        this.accent = accent;
        this.onPress = onPress;
    }

    public NeonButton toggled(BooleanSupplier toggled) {
        this.toggled = toggled;
        return this;
    }

    public NeonButton tooltip(Component text) {
        setTooltip(Tooltip.create(text));
        return this;
    }

    /**
     * The new label is used from the next render onward.
     */
    public void setLabel(Supplier<Component> label) {
        this.label = label;
    }

    @Override
    public void onPress() {
        onPress.run();
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        Component text = label.get();
        // The message is refreshed so the default narration reads the current label.
        setMessage(text);
        int x = getX();
        int y = getY();
        int w = getWidth();
        int h = getHeight();
        int color = accent.getAsInt();
        boolean on = toggled.getAsBoolean();
        // Hover styling is ignored on disabled buttons.
        boolean hover = isHoveredOrFocused() && active;

        int bg = on ? Theme.withAlpha(color, 85) : (hover ? Theme.withAlpha(color, 40) : 0xFF1D2130);
        if (!active) bg = 0xFF15171E;
        g.fill(x, y, x + w, y + h, bg);

        // At rest the border is a grey blended toward the accent with weight 0.35; toggled or
        // hovered buttons use the full accent.
        int border = !active ? 0xFF343A4C : (on || hover ? color : Theme.mix(0xFF4A5268, color, 0.35f));
        g.renderOutline(x, y, w, h, border);
        if (on) {
            g.fill(x + 1, y + h - 2, x + w - 1, y + h - 1, color); // toggled indicator bar
        }

        Font font = Minecraft.getInstance().font;
        int textColor = !active ? 0xFF8A93A6 : (on || hover ? 0xFFFFFFFF : Theme.mix(0xFFE8ECF4, color, 0.35f));
        // Text longer than the inner width minus 4 pixels is cut off, not wrapped.
        String s = font.plainSubstrByWidth(text.getString(), w - 4);
        // Text is centered horizontally, and vertically on an assumed 8-pixel glyph height.
        g.drawString(font, s, x + (w - font.width(s)) / 2, y + (h - 8) / 2, textColor, false);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput out) {
        defaultButtonNarrationText(out);
    }
}
