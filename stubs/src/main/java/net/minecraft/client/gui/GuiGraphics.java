// Stand-in for Minecraft 1.21.1 (not the real game): draws nothing, but records every string drawn, in order, so the host can show a frame's text.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

public class GuiGraphics {
    private final PoseStack pose = new PoseStack();
    private final List<String> strings = new ArrayList<>();

    public PoseStack pose() {
        return pose;
    }

    /** Host glue: the strings drawn so far. */
    public List<String> drawnStrings() {
        return strings;
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        if (text == null) return 0;
        if (!text.isEmpty()) strings.add(text);
        return x + font.width(text) + (shadow ? 1 : 0);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) {
        return drawString(font, text.getString(), x, y, color, shadow);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        // Only lines made by this stub's Font.split can be drawn, since any other
        // FormattedCharSequence fails the cast with ClassCastException. The game draws any
        // sequence.
        return drawString(font, ((Font.Line) text).text(), x, y, color, shadow);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color, true);
    }

    public void fill(int x0, int y0, int x1, int y1, int color) { }

    public void renderOutline(int x, int y, int width, int height, int color) { }

    public void enableScissor(int x0, int y0, int x1, int y1) { }

    public void disableScissor() { }

    public void blit(ResourceLocation texture, int x, int y, float u, float v, int width, int height, int texW, int texH) { }

    public void blit(ResourceLocation texture, int x, int y, int width, int height, float u, float v,
                     int uWidth, int vHeight, int texW, int texH) { }

    public void renderItem(ItemStack stack, int x, int y) { }
}
