package com.cylalix.network;

import net.minecraft.server.level.ServerPlayer;

/** Contexto de un paquete recibido: el jugador que lo envió. */
public interface PacketContext {
    /**
     * This may be null, and the handlers check it before acting.
     */
    ServerPlayer sender();
}
