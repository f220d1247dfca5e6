/*
 * A fixed-size cue toggle drawn as a pixel-art headphone. The button holds no on/off state: each
 * frame it reads the on supplier to pick its colors, and a press only runs the callback. That
 * callback is expected to flip whatever the supplier reports.
 */
package com.cylalix.client.gui.widget;

import java.util.function.BooleanSupplier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/** Cue (pre-listen) toggle drawn as a small headphone icon. */
public class HeadphoneButton extends AbstractButton {

    private final int accent;
    private final BooleanSupplier on;
    private final Runnable onPress;

    public HeadphoneButton(int x, int y, int accent, BooleanSupplier on, Runnable onPress, Component tooltip) {
        // The 18x13 size is fixed because the icon below is drawn at hard-coded offsets: it spans
        // cx-7..cx+7 across and y+2..y+11 down, which fits inside those bounds.
        super(x, y, 18, 13, Component.translatable("dj_nightclub.gui.cue"));
        this.accent = accent;
        this.on = on;
        this.onPress = onPress;
        // The tooltip text is separate from the fixed translatable message that is used for
        // narration.
        setTooltip(Tooltip.create(tooltip));
    }

    @Override
    public void onPress() {
        onPress.run();
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        boolean active = on.getAsBoolean();
        int x = getX();
        int y = getY();
        int w = getWidth();
        int h = getHeight();
        // When active, the accent's RGB is kept and its alpha is replaced with 0x55, so 0xFF00E5FF
        // becomes the translucent 0x5500E5FF; otherwise a faint white wash brightens on hover or
        // focus.
        int bg = active
                ? (accent & 0x00FFFFFF) | 0x55000000
                : (isHoveredOrFocused() ? 0x40FFFFFF : 0x20FFFFFF);
        g.fill(x, y, x + w, y + h, bg);
        g.renderOutline(x, y, w, h, active ? accent : 0xFF3A4050);

        // The icon goes white when active and uses a lighter grey on hover than at rest.
        int c = active ? 0xFFFFFFFF : (isHoveredOrFocused() ? 0xFFD8DDE8 : 0xFF8A90A0);
        int cx = x + w / 2;
        g.fill(cx - 3, y + 2, cx + 3, y + 3, c);  // headband top
        g.fill(cx - 5, y + 3, cx - 3, y + 4, c);  // headband curve
        g.fill(cx + 3, y + 3, cx + 5, y + 4, c);
        g.fill(cx - 6, y + 4, cx - 5, y + 7, c);  // left band side
        g.fill(cx + 5, y + 4, cx + 6, y + 7, c);  // right band side
        g.fill(cx - 7, y + 7, cx - 4, y + 11, c); // left ear cup
        g.fill(cx + 4, y + 7, cx + 7, y + 11, c); // right ear cup
        // One-pixel accent strips inside each ear cup mark the active state even where the
        // background tint is hard to see.
        if (active) {
            g.fill(cx - 6, y + 8, cx - 5, y + 10, accent);
            g.fill(cx + 5, y + 8, cx + 6, y + 10, accent);
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput out) {
        out.add(NarratedElementType.TITLE, getMessage());
    }
}
