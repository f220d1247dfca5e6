/*
 * Relays a DJ's scratch gestures to other nearby players. The scratching client sends Scratch. The
 * server checks the deck, position, rate and table, then sends a Relay with the same fields to
 * every other player tracking the table's chunk. That player's client hands the Relay to
 * ScratchClient.
 */
package com.cylalix.network;

import com.cylalix.block.entity.DJTableBlockEntity;
import com.cylalix.client.audio.ScratchClient;
import com.cylalix.util.Sides;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;

/**
 * Scratch sincronizado entre clientes.
 */
public final class ScratchPackets {

    /**
     * Upper bound for positionMs: 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
     */
    private static final long MAX_POSITION_MS = 24L * 60L * 60L * 1000L;

    private ScratchPackets() {}

    /** Cliente → servidor: el jugador que hace el scratch lo avisa. */
    public record Scratch(BlockPos pos, int deck, boolean active, long positionMs) implements ModPacket {

        @Override
        public void encode(FriendlyByteBuf buf) {
            buf.writeBlockPos(pos);
            buf.writeVarInt(deck);
            buf.writeBoolean(active);
            buf.writeVarLong(positionMs);
        }

        public static Scratch decode(FriendlyByteBuf buf) {
            return new Scratch(buf.readBlockPos(), buf.readVarInt(), buf.readBoolean(), buf.readVarLong());
        }

        @Override
        public void handle(PacketContext ctx) {
            // These range checks run before any lookup; a deck equal to DECKS, or a position of
            // 86,400,001, is dropped silently.
            if (deck < 0 || deck >= DJTableBlockEntity.DECKS || positionMs < 0 || positionMs > MAX_POSITION_MS) return;
            ServerPlayer sender = ctx.sender();
            if (sender == null) return;
            // Límite de frecuencia para los paquetes de scratch activos.
            if (active && !RateLimiter.allow(sender.getUUID(), "scratch", 35)) return;

            PacketValidation.blockEntity(ctx, pos, DJTableBlockEntity.class).ifPresent(table -> {
                if (!(table.getLevel() instanceof ServerLevel level)) return;
                Relay relay = new Relay(pos, deck, active, positionMs);
                // With false, the chunk map returns every player tracking the chunk rather than
                // only those at its edge; the sender is skipped.
                for (ServerPlayer p : level.getChunkSource().chunkMap.getPlayers(new ChunkPos(pos), false)) {
                    if (p != sender) ModNetwork.sendToPlayer(p, relay);
                }
            });
        }
    }

    /** Servidor → demás jugadores del chunk: reenvía el scratch. */
    public record Relay(BlockPos pos, int deck, boolean active, long positionMs) implements ModPacket {

        @Override
        public void encode(FriendlyByteBuf buf) {
            buf.writeBlockPos(pos);
            buf.writeVarInt(deck);
            buf.writeBoolean(active);
            buf.writeVarLong(positionMs);
        }

        public static Relay decode(FriendlyByteBuf buf) {
            return new Relay(buf.readBlockPos(), buf.readVarInt(), buf.readBoolean(), buf.readVarLong());
        }

        @Override
        public void handle(PacketContext ctx) {
            // The deck is checked again on the client because Relay.decode does no range check.
            if (deck < 0 || deck >= DJTableBlockEntity.DECKS) return;
            // Negative positions are clamped to 0 before they reach ScratchClient.
            Sides.runOnClient(() -> () -> ScratchClient.onRemote(pos, deck, active, Math.max(0, positionMs)));
        }
    }
}
