// Stand-in for Minecraft 1.21.1 (not the real game): an immutable text style (colour, underline, click and hover events).
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

/**
 * Holds only colour, underline and the two events, and applyFormat only sets a colour, unlike the
 * game's, which also applies bold, italic and reset.
 */
public final class Style {
    public static final Style EMPTY = new Style(null, null, null, null);
    private final Integer color;
    private final Boolean underlined;
    private final ClickEvent clickEvent;
    private final HoverEvent hoverEvent;

    private Style(Integer color, Boolean underlined, ClickEvent click, HoverEvent hover) {
        this.color = color; this.underlined = underlined; clickEvent = click; hoverEvent = hover;
    }

    public ClickEvent getClickEvent() { return clickEvent; }

    public Style withColor(ChatFormatting f) { return new Style(f.getColor(), underlined, clickEvent, hoverEvent); }
    public Style withUnderlined(Boolean u) { return new Style(color, u, clickEvent, hoverEvent); }
    public Style withClickEvent(ClickEvent e) { return new Style(color, underlined, e, hoverEvent); }
    public Style withHoverEvent(HoverEvent e) { return new Style(color, underlined, clickEvent, e); }
    public Style applyFormat(ChatFormatting f) { return withColor(f); }
}
