// Stand-in for Forge 1.21.1 (not the real loader): message targets: the server, or one player.
package net.minecraftforge.network;

import net.minecraft.server.level.ServerPlayer;

public final class PacketDistributor<T> {
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>();
    public static final PacketDistributor<Void> SERVER = new PacketDistributor<>();

    private PacketDistributor() {}

    public PacketTarget with(ServerPlayer player) { return new PacketTarget(player); }

    public PacketTarget noArg() { return new PacketTarget(null); }

    /** player null = the server. */
    public record PacketTarget(ServerPlayer player) {}
}
