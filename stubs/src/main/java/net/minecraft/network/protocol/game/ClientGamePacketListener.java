// Stand-in for Minecraft 1.21.1 (not the real game): the client's game-packet listener type.
package net.minecraft.network.protocol.game;

public interface ClientGamePacketListener {}
