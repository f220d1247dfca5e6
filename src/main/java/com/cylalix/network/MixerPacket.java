/*
 * Sends the four fader positions of a DJ table to the server, which stores them on the table's two
 * decks and mixer and then syncs the table once.
 */
package com.cylalix.network;

import com.cylalix.block.entity.DJTableBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;

/** Posición de los faders del mezclador. Los valores no finitos se sustituyen por los predeterminados. */
public record MixerPacket(BlockPos pos, float volumeA, float volumeB, float crossfader, float master)
        implements ModPacket {

    @Override
    public void encode(FriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        buf.writeFloat(volumeA);
        buf.writeFloat(volumeB);
        buf.writeFloat(crossfader);
        buf.writeFloat(master);
    }

    public static MixerPacket decode(FriendlyByteBuf buf) {
        return new MixerPacket(buf.readBlockPos(), buf.readFloat(), buf.readFloat(), buf.readFloat(),
                buf.readFloat());
    }

    @Override
    public void handle(PacketContext ctx) {
        // This overload passes a zero interval, so there is no rate limit; only the player,
        // loaded-chunk, distance and type checks apply.
        PacketValidation.blockEntity(ctx, pos, DJTableBlockEntity.class).ifPresent(table -> {
            // Non-finite values fall back to 0.8 for each volume and the master and to 0.5 for the
            // crossfader; finite values pass unchanged.
            table.deck(0).setVolume(PacketValidation.finite(volumeA, 0.8f));
            table.deck(1).setVolume(PacketValidation.finite(volumeB, 0.8f));
            table.setCrossfader(PacketValidation.finite(crossfader, 0.5f));
            table.setMaster(PacketValidation.finite(master, 0.8f));
            // sync runs once, after all four setters, not once per fader.
            table.sync();
        });
    }
}
