/*
 * Carries one deck's channel settings for the DJ table at a position; decode reads the fields in
 * the order encode writes them, and the handler stores the settings on that deck and then syncs
 * the table.
 */
package com.cylalix.network;

import com.cylalix.block.entity.DJTableBlockEntity;
import com.cylalix.dj.ChannelSettings;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;

/**
 * Ajuste del canal de un deck en la mesa.
 */
public record ChannelPacket(BlockPos pos, int deck, ChannelSettings settings) implements ModPacket {

    @Override
    public void encode(FriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        buf.writeVarInt(deck);
        settings.write(buf);
    }

    public static ChannelPacket decode(FriendlyByteBuf buf) {
        return new ChannelPacket(buf.readBlockPos(), buf.readVarInt(),
                ChannelSettings.read(buf));
    }

    @Override
    public void handle(PacketContext ctx) {
        // Deck indexes outside 0..DECKS-1 are dropped before any table lookup, so table.deck is
        // only called with a valid index.
        if (deck < 0 || deck >= DJTableBlockEntity.DECKS) {
            return;
        }
        PacketValidation.blockEntity(ctx, pos, DJTableBlockEntity.class).ifPresent(table -> {
            table.deck(deck).setChannel(settings);
            table.sync();
        });
    }
}
