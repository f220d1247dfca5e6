// Stand-in for NeoForge 1.21.1 (not the real loader): registers payload types on the host's loopback (host.Loopback).
package net.neoforged.neoforge.network.registration;

import host.Loopback;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/**
 * Unlike NeoForge, there is no playBidirectional or configuration-phase registration here.
 */
public final class PayloadRegistrar {
    /**
     * The version is ignored, while NeoForge checks it against the other side's version when
     * connecting.
     */
    public PayloadRegistrar(String version) {}

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super FriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(true, type, codec, handler);
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super FriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(false, type, codec, handler);
    }

    private <T extends CustomPacketPayload> PayloadRegistrar add(boolean toServer, CustomPacketPayload.Type<T> type,
            StreamCodec<? super FriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        if (Loopback.PAYLOADS.containsKey(type)) throw new IllegalStateException("Payload " + type.id() + " registered twice");
        Loopback.PAYLOADS.put(type, new Loopback.Route<T>(toServer, (msg, buf) -> codec.encode(buf, msg), codec::decode,
                (msg, player) -> handler.handle(msg, () -> player)));
        return this;
    }
}
