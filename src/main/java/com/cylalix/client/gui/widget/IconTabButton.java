/*
 * Builds a tab button on NeonButton's frame, background and toggle bar, then draws an item icon
 * followed by a number over it. The label is empty, so the parent draws no text of its own. Icon
 * and count are fixed when the button is built.
 */
package com.cylalix.client.gui.widget;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/** Tab button showing an item icon and a count. */
public class IconTabButton extends NeonButton {

    private final ItemStack icon;
    private final int count;

    public IconTabButton(int x, int y, int w, int h, ItemStack icon, int count, int accent, Runnable onPress) {
        // Both the label and the accent are constant suppliers, so the parent's per-frame label
        // refresh always yields empty text.
        super(x, y, w, h, () -> Component.empty(), () -> accent, onPress);
        this.icon = icon;
        this.count = count;
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.renderWidget(g, mouseX, mouseY, partialTick);
        // The icon's left edge sits 15 pixels left of center, so the 16-pixel icon plus a 3-pixel
        // gap and a short count end up roughly centered.
        int ix = getX() + getWidth() / 2 - 15;
        int iy = getY() + (getHeight() - 16) / 2;
        g.renderItem(icon, ix, iy);
        // active is the inherited enabled flag; a translucent dark square dims the icon of a
        // disabled tab.
        if (!active) {
            g.fill(ix, iy, ix + 16, iy + 16, 0xA0101218);
        }
        g.drawString(Minecraft.getInstance().font, String.valueOf(count), ix + 19,
                getY() + (getHeight() - 8) / 2, active ? 0xFFE8ECF4 : 0xFF8A93A6, false);
    }
}
