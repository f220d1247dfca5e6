/*
 * Carries one group command from a light controller screen to the server: apply an ambient mode
 * and config to every linked light, or switch them all on or off. The client writes position,
 * operation, mode and config in that order, and decode reads them back in the same order. On the
 * server, handle runs behind the shared validation with a 250 ms per-player limit, calls
 * LightGroupService, and reports the number of affected lights to the sender.
 */
package com.cylalix.network;

import com.cylalix.block.entity.LightControllerBlockEntity;
import com.cylalix.block.entity.SyncedBlockEntity;
import com.cylalix.light.AmbientMode;
import com.cylalix.light.LightConfig;
import com.cylalix.light.LightGroupService;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Reglas de grupo del controlador: aplicar el ambiente a todas las luces, o encender/apagar todo.
 */
public record LightGroupPacket(BlockPos source, Operation operation, AmbientMode mode, LightConfig config)
        implements ModPacket {

    public enum Operation {
        APPLY, ALL_ON, ALL_OFF;

        /**
         * Ids outside the enum's range decode as APPLY; with three values, id 7 or -1 yields
         * APPLY.
         */
        static Operation byId(int id) {
            Operation[] v = values();
            return id >= 0 && id < v.length ? v[id] : APPLY;
        }
    }

    @Override
    public void encode(FriendlyByteBuf buf) {
        buf.writeBlockPos(source);
        // Ordinals go on the wire, so reordering Operation changes what each id means to byId on
        // the other side.
        buf.writeVarInt(operation.ordinal());
        buf.writeVarInt(mode.ordinal());
        config.write(buf);
    }

    public static LightGroupPacket decode(FriendlyByteBuf buf) {
        return new LightGroupPacket(buf.readBlockPos(), Operation.byId(buf.readVarInt()),
                AmbientMode.byId(buf.readVarInt()), LightConfig.read(buf));
    }

    @Override
    public void handle(PacketContext ctx) {
        PacketValidation.blockEntity(ctx, source, SyncedBlockEntity.class, 250).ifPresent(be -> {
            // Validation only checks for SyncedBlockEntity, so any block entity that is not a
            // controller stops here without a message.
            if (!(be instanceof LightControllerBlockEntity)) return;
            int count = switch (operation) {
                case APPLY -> LightGroupService.applyAmbient(be.getLevel(), source, mode, config);
                case ALL_ON -> LightGroupService.setAllOn(be.getLevel(), source, true);
                case ALL_OFF -> LightGroupService.setAllOn(be.getLevel(), source, false);
            };
            // Al aplicar, el controlador recuerda la configuración y el modo de ambiente.
            if (be instanceof LightControllerBlockEntity controller && operation == Operation.APPLY) {
                controller.remember(config, mode);
            }
            ServerPlayer player = ctx.sender();
            if (player != null) {
                // The count returned by the service fills the translated message, which goes to
                // the action bar because the overlay flag is true.
                player.displayClientMessage(Component.translatable("dj_nightclub.message.lights_updated",
                        count), true);
            }
        });
    }
}
