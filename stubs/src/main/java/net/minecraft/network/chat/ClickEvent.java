// Stand-in for Minecraft 1.21.1 (not the real game): what clicking a piece of chat does.
package net.minecraft.network.chat;

public class ClickEvent {
    private final String value;

    /** Only the value is kept: the console prints it after the message as [click: value]. */
    public ClickEvent(Action action, String value) { this.value = value; }

    public String getValue() { return value; }

    public enum Action { SUGGEST_COMMAND }
}
