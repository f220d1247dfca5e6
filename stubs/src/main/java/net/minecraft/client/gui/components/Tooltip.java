// Stand-in for Minecraft 1.21.1 (not the real game): a widget's hover text (hover never happens here, so it is kept but not drawn).
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public record Tooltip(Component message) {
    public static Tooltip create(Component message) {
        return new Tooltip(message);
    }
}
