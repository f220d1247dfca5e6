// Stand-in for Minecraft 1.21.1 (not the real game): a line of styled text ready for drawing (the GUI stand-in's Font makes them).
package net.minecraft.util;

public interface FormattedCharSequence {}
