// Stand-in for Minecraft 1.21.1 (not the real game): which teleport coordinates are relative.
package net.minecraft.world.entity;

public enum RelativeMovement { }
