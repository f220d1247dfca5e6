// Stand-in for Minecraft 1.21.1 (not the real game): the tooltip flag passed to appendHoverText (only the normal one here).
package net.minecraft.world.item;

public interface TooltipFlag {
    TooltipFlag NORMAL = new TooltipFlag() { };
}
