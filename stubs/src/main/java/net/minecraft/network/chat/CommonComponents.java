// Stand-in for Minecraft 1.21.1 (not the real game): shared GUI texts.
package net.minecraft.network.chat;

public final class CommonComponents {
    private CommonComponents() {}

    public static final Component GUI_CANCEL = Component.translatable("gui.cancel");
}
