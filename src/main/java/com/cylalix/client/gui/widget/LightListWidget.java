/*
 * Draws a clipped, scrollable list whose first row stands for all lights of the type and whose
 * later rows each show one light's color, number and position. The light list and the selected
 * position are re-read from suppliers on every render. A click only passes a position, or null for
 * the all row, to onSelect. Scroll is counted in rows; mouseScrolled may push it out of range, and
 * the next render clamps it.
 */
package com.cylalix.client.gui.widget;

import com.cylalix.block.entity.ColoredLightBlockEntity;
import com.cylalix.client.gui.Theme;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/** Scrollable list of lights, with an "All of type" row at the top.
 *  Selection is owned by the screen; this only reports clicks. */
public class LightListWidget extends AbstractWidget {

    /**
     * Row height in pixels; text is drawn 2 pixels below each row's top.
     */
    private static final int ROW = 12;

    private final Supplier<List<ColoredLightBlockEntity>> lights;
    private final Supplier<BlockPos> selected;
    private final Consumer<BlockPos> onSelect; // null = "all of type"
    /**
     * Index of the first shown row, counting the "all" row as index 0.
     */
    private int scroll;

    public LightListWidget(int x, int y, int w, int h,
                           Supplier<List<ColoredLightBlockEntity>> lights,
                           Supplier<BlockPos> selected,
                           Consumer<BlockPos> onSelect) {
        super(x, y, w, h, Component.translatable("dj_nightclub.gui.light_list"));
        this.lights = lights;
        this.selected = selected;
        this.onSelect = onSelect;
    }

    private int rows() {
        // One pixel of border is taken off top and bottom; with h = 50, (50-2)/12 gives 4 rows,
        // and at least one row is always reported.
        return Math.max(1, (getHeight() - 2) / ROW);
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        List<ColoredLightBlockEntity> list = lights.get();
        int total = list.size() + 1; // + "all of type" row
        // With 10 lights there are 11 rows; with 4 visible, scroll is clamped to 0..7 so the last
        // page stays full.
        scroll = Mth.clamp(scroll, 0, Math.max(0, total - rows()));

        int x = getX();
        int y = getY();
        int w = getWidth();
        int h = getHeight();
        Theme.inset(g, x, y, w, h);
        Font font = Minecraft.getInstance().font;
        // Clipping to the inner area keeps partly shown rows and long text inside the border.
        Theme.scissor(g, x + 1, y + 1, x + w - 1, y + h - 1);

        BlockPos sel = selected.get();
        for (int i = 0; i < rows() && scroll + i < total; i++) {
            int idx = scroll + i;
            int ry = y + 1 + i * ROW;
            boolean hover = mouseX >= x && mouseX < x + w && mouseY >= ry && mouseY < ry + ROW;

            if (idx == 0) {
                // A null selection marks the "all" row as chosen, matching the null that onSelect
                // receives for it.
                boolean on = sel == null;
                if (on) {
                    g.fill(x + 1, ry, x + w - 1, ry + ROW, 0x55FF28C8);
                } else if (hover) {
                    g.fill(x + 1, ry, x + w - 1, ry + ROW, 0x22FFFFFF);
                }
                g.drawString(font, Component.translatable("dj_nightclub.gui.all_of_type", list.size()),
                        x + 4, ry + 2, 0xFFFF28C8, false);
            } else {
                ColoredLightBlockEntity l = list.get(idx - 1);
                boolean on = l.getBlockPos().equals(sel);
                if (on) {
                    g.fill(x + 1, ry, x + w - 1, ry + ROW, 0x5500E5FF);
                } else if (hover) {
                    g.fill(x + 1, ry, x + w - 1, ry + ROW, 0x22FFFFFF);
                }
                // Color chip
                int c = 0xFF000000 | l.getColor();
                // Switched-off lights show a grey chip instead of their color.
                g.fill(x + 4, ry + 2, x + 12, ry + ROW - 2, l.isOn() ? c : 0xFF303030);
                // Numbers of 0 or less show as "#?".
                String num = l.getNumber() > 0 ? "#" + l.getNumber() : "#?";
                g.drawString(font, num, x + 15, ry + 2, on ? 0xFFFFFFFF : 0xFFE8ECF4, false);
                // Coordinates at the right edge
                BlockPos p = l.getBlockPos();
                String coords = p.getX() + " " + p.getY() + " " + p.getZ();
                // Coordinates are cut to w-44 pixels so they do not run over the chip and number
                // on the left; they are then right-aligned 4 pixels from the edge.
                String fit = font.plainSubstrByWidth(coords, w - 44);
                g.drawString(font, fit, x + w - 4 - font.width(fit), ry + 2, 0xFF8A93A6, false);
            }
        }
        g.disableScissor();
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        // The row index comes from the click's offset below the top border, plus the scroll last
        // clamped by renderWidget. The bottom border and the strip below the last shown row select
        // nothing.
        int row = (int) ((mouseY - getY() - 1) / ROW);
        if (row >= rows()) return;
        int idx = scroll + row;
        List<ColoredLightBlockEntity> list = lights.get();
        if (idx == 0) {
            onSelect.accept(null);
        } else if (idx - 1 < list.size()) {
            onSelect.accept(list.get(idx - 1).getBlockPos());
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (!isMouseOver(mouseX, mouseY)) {
            return false;
        }
        // Each notch moves two rows, and scrolling up lowers the index.
        scroll -= (int) Math.signum(scrollY) * 2;
        return true;
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput out) {
        out.add(NarratedElementType.TITLE, getMessage());
    }
}
