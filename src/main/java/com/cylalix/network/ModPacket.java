package com.cylalix.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Base de los paquetes del mod. Cada paquete se serializa a sí mismo ({@link #encode}), sabe a qué
 * {@link CustomPacketPayload.Type} pertenece ({@link #type()}) y se ejecuta al recibirlo ({@link #handle}).
 */
public interface ModPacket extends CustomPacketPayload {

    /**
     * Fields must be written in exactly the order the matching decode reads them.
     */
    void encode(FriendlyByteBuf buf);

    /** Se ejecuta en el servidor o en el cliente según la dirección que declara {@link ModNetwork}. */
    void handle(PacketContext ctx);

    @Override
    default Type<? extends CustomPacketPayload> type() {
        // The lookup uses the runtime class, so every concrete packet must be registered in
        // ModNetwork. Otherwise this throws IllegalArgumentException.
        return ModNetwork.type(getClass()).type();
    }
}
