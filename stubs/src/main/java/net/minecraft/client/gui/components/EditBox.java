// Stand-in for Minecraft 1.21.1 (not the real game): a text field that really edits: cursor, typing, backspace/delete, arrows, home/end, filter, max length, responder.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import java.util.function.Predicate;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/**
 * Edits its text at a cursor through typed characters and a few keys, checking the filter and max
 * length on each change and telling the responder afterwards.
 */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursor;
    private int displayPos;
    private Predicate<String> filter = s -> true;
    private Consumer<String> responder;
    private Component hint;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setResponder(Consumer<String> responder) { this.responder = responder; }
    public void setFilter(Predicate<String> filter) { this.filter = filter; }
    public void setHint(Component hint) { this.hint = hint; }
    public String getValue() { return value; }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            value = value.substring(0, maxLength);
            changed();
        }
    }

    public void setValue(String text) {
        if (!filter.test(text)) return;
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursor = value.length();
        changed();
    }

    private void changed() {
        cursor = Math.min(cursor, value.length());
        displayPos = Math.min(displayPos, cursor);
        if (responder != null) responder.accept(value);
    }

    private void insertText(String text) {
        int room = maxLength - value.length();
        if (room <= 0) return;
        if (text.length() > room) text = text.substring(0, room);
        String next = value.substring(0, cursor) + text + value.substring(cursor);
        if (!filter.test(next)) return;
        value = next;
        cursor += text.length();
        changed();
    }

    /** Deletes n characters after the cursor (before it when negative). */
    private void deleteChars(int n) {
        int to = Math.max(0, Math.min(value.length(), cursor + n));
        int from = Math.min(to, cursor), end = Math.max(to, cursor);
        if (from == end) return;
        String next = value.substring(0, from) + value.substring(end);
        if (!filter.test(next)) return;
        value = next;
        cursor = from;
        changed();
    }

    /**
     * The game also requires the box to be editable, and this stub has no editable flag.
     */
    private boolean canConsumeInput() {
        return visible && isFocused();
    }

    @Override
    public boolean charTyped(char c, int mods) {
        if (!canConsumeInput() || c < ' ' || c == 127 || c == '\u00a7') return false;
        insertText(String.valueOf(c));
        return true;
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        if (!canConsumeInput()) return false;
        // Only these six keys are handled, so unlike the game there is no selection, select-all,
        // clipboard copy, cut or paste, and no word-wise moves with Ctrl.
        switch (key) {
            case 259 -> deleteChars(-1);                                    // backspace
            case 261 -> deleteChars(1);                                     // delete
            case 262 -> cursor = Math.min(value.length(), cursor + 1);      // right
            case 263 -> cursor = Math.max(0, cursor - 1);                   // left
            case 268 -> cursor = 0;                                         // home
            case 269 -> cursor = value.length();                            // end
            default -> { return false; }
        }
        return true;
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        int at = (int) Math.floor(mouseX) - getX() - 4;
        cursor = displayPos + font.plainSubstrByWidth(value.substring(displayPos), at).length();
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Only the text and the hint are drawn, while the game also draws the border, background,
        // blinking cursor and selection highlight.
        int inner = getWidth() - 8;
        displayPos = Math.min(displayPos, cursor);
        while (font.width(value.substring(displayPos, cursor)) > inner) displayPos++;
        int textY = getY() + (getHeight() - 8) / 2;
        g.drawString(font, font.plainSubstrByWidth(value.substring(displayPos), inner), getX() + 4, textY, 0xFFE0E0E0, true);
        if (hint != null && value.isEmpty() && !isFocused()) g.drawString(font, hint, getX() + 4, textY, 0xFF707070, true);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput out) {
        out.add(NarratedElementType.TITLE, Component.translatable("narration.edit_box", value));
    }
}
