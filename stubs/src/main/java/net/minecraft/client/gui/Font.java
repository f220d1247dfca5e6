// Stand-in for Minecraft 1.21.1 (not the real game): text metrics fixed at 6 px per character and 9 px per line; drawing into the world is a no-op.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;
import org.joml.Matrix4f;

public class Font {
    private static final int CHAR_WIDTH = 6;
    public final int lineHeight = 9;

    public int width(String text) {
        return text == null ? 0 : text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    public int width(FormattedText text) {
        return width(text.getString());
    }

    /** The longest start of the text no wider than maxWidth. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int chars = Math.max(0, maxWidth / CHAR_WIDTH);
        int n = text.codePointCount(0, text.length());
        return chars >= n ? text : text.substring(0, text.offsetByCodePoints(0, chars));
    }

    /** Wraps the text into lines no wider than maxWidth, breaking at spaces where it can. */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String rest : text.getString().split("\n", -1)) {
            while (width(rest) > maxWidth) {
                String head = plainSubstrByWidth(rest, maxWidth);
                int cut = rest.charAt(head.length()) == ' ' ? head.length() : head.lastIndexOf(' ');
                if (cut <= 0) cut = head.isEmpty() ? Character.charCount(rest.codePointAt(0)) : head.length();
                lines.add(new Line(rest.substring(0, cut)));
                rest = rest.substring(cut).stripLeading();
            }
            lines.add(new Line(rest));
        }
        return lines;
    }

    /** Text in the world (not recorded: only the open screen's strings are). Returns the end x. */
    public int drawInBatch(Component text, float x, float y, int color, boolean shadow, Matrix4f pose,
                           MultiBufferSource buffers, DisplayMode mode, int background, int packedLight) {
        return (int) x + width(text);
    }

    public enum DisplayMode { SEE_THROUGH }

    /** One wrapped line as handed out by split (GuiGraphics reads its text). */
    record Line(String text) implements FormattedCharSequence {
    }
}
