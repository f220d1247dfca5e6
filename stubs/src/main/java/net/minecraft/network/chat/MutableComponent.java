// Stand-in for Minecraft 1.21.1 (not the real game): a component that can be styled and appended to.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;
import net.minecraft.ChatFormatting;

/**
 * getString translates keys only through the en_us files on the classpath, where the game uses its
 * selected language, and withStyle with formats changes only the colour.
 */
public class MutableComponent implements Component {
    private final String literal, key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(String literal, String key, Object[] args) {
        this.literal = literal; this.key = key; this.args = args == null ? new Object[0] : args;
    }

    /** Own contents (translated, arguments filled in), then the siblings. */
    @Override public String getString() {
        StringBuilder sb = new StringBuilder(literal != null ? literal : Translations.format(key, args));
        for (Component c : siblings) sb.append(c.getString());
        return sb.toString();
    }
    @Override public Style getStyle() { return style; }
    @Override public List<Component> getSiblings() { return siblings; }
    @Override public MutableComponent copy() {
        MutableComponent c = new MutableComponent(literal, key, args.clone()).setStyle(style);
        c.siblings.addAll(siblings);
        return c;
    }

    public MutableComponent setStyle(Style s) { style = s; return this; }
    public MutableComponent withStyle(UnaryOperator<Style> op) { return setStyle(op.apply(style)); }
    public MutableComponent withStyle(ChatFormatting... formats) {
        Style s = style;
        for (ChatFormatting f : formats) s = s.applyFormat(f);
        return setStyle(s);
    }
    public MutableComponent append(String text) { return append(Component.literal(text)); }
    public MutableComponent append(Component c) { siblings.add(c); return this; }

    @Override public String toString() { return getString(); }
}
