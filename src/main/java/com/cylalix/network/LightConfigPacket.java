/*
 * Sends a complete LightConfig for the light at one position; handle applies it only when
 * PacketValidation.blockEntity yields a ColoredLightBlockEntity there.
 */
package com.cylalix.network;

import com.cylalix.block.entity.ColoredLightBlockEntity;
import com.cylalix.light.LightConfig;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;

/** Aplicar una configuracion completa a una luz. */
public record LightConfigPacket(BlockPos pos, LightConfig config) implements ModPacket {

    @Override
    public void encode(FriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        config.write(buf);
    }

    public static LightConfigPacket decode(FriendlyByteBuf buf) {
        // Reads the position, then the config, the order encode writes them.
        return new LightConfigPacket(buf.readBlockPos(), LightConfig.read(buf));
    }

    @Override
    public void handle(PacketContext ctx) {
        PacketValidation.blockEntity(ctx, pos, ColoredLightBlockEntity.class).ifPresent(light -> light.applyConfig(config));
    }
}
