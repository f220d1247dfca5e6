// Stand-in for Minecraft 1.21.1 (not the real game): how pistons treat a block (no pistons here).
package net.minecraft.world.level.material;

public enum PushReaction { DESTROY }
