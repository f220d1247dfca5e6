// Stand-in for Minecraft 1.21.1 (not the real game): what hovering a piece of chat shows (nothing hovers on a console, so it is not kept).
package net.minecraft.network.chat;

public class HoverEvent {
    public <T> HoverEvent(Action<T> action, T value) {}

    public static final class Action<T> {
        public static final Action<Component> SHOW_TEXT = new Action<>();
        private Action() {}
    }
}
