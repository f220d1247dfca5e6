// Stand-in for Minecraft 1.21.1 (not the real game): game modes (the one the mod names).
package net.minecraft.world.level;

public enum GameType { CREATIVE }
