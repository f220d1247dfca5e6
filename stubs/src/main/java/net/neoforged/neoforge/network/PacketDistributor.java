// Stand-in for NeoForge 1.21.1 (not the real loader): sends payloads over the host's loopback (host.Loopback).
package net.neoforged.neoforge.network;

import host.Loopback;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public final class PacketDistributor {
    private PacketDistributor() {}

    public static void sendToServer(CustomPacketPayload payload) { send(payload, null); }

    /**
     * Takes one payload, while NeoForge's version also accepts extra payloads as varargs.
     */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) { send(payload, player); }

    @SuppressWarnings("unchecked")
    private static void send(CustomPacketPayload payload, ServerPlayer target) {
        Loopback.Route<CustomPacketPayload> route = (Loopback.Route<CustomPacketPayload>) Loopback.PAYLOADS.get(payload.type());
        if (route == null) throw new IllegalArgumentException("Unregistered payload " + payload.type().id());
        Loopback.send(route, payload, target);
    }
}
