package com.cylalix.network;

import com.cylalix.CylaLix;
import com.cylalix.config.CylaLixConfig;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Validación compartida de paquetes: el jugador existe, no es espectador, tiene el chunk cargado, está
 * en rango de la mesa y el bloque-entidad es del tipo esperado. Todo paquete que actúe sobre un bloque
 * debe exigir {@link #blockEntity} antes de tocar el mundo.
 */
final class PacketValidation {

    private PacketValidation() {}

    static <T extends BlockEntity> Optional<T> blockEntity(PacketContext ctx, BlockPos pos, Class<T> type) {
        // With an interval of 0 the rate limit is skipped entirely.
        return blockEntity(ctx, pos, type, 0);
    }

    /** {@code minIntervalMs} > 0 aplica un límite de frecuencia por jugador y tipo de paquete. */
    static <T extends BlockEntity> Optional<T> blockEntity(PacketContext ctx, BlockPos pos, Class<T> type,
                                                           long minIntervalMs) {
        ServerPlayer player = ctx.sender();
        // Dead or spectating players are rejected before the limiter, so their packets use no
        // quota.
        if (player == null || !player.isAlive() || player.isSpectator()) return Optional.empty();

        if (minIntervalMs > 0 && !RateLimiter.allow(player.getUUID(), type.getName(), minIntervalMs)) {
            return Optional.empty();
        }

        // This is checked first, so the lookups below only ever touch loaded positions.
        if (!player.level().isLoaded(pos)) return Optional.empty();

        // Compares squared distance to the block centre. For example, a configured 64.0 allows 8
        // blocks.
        double max = CylaLixConfig.interactDistanceSq();
        if (player.distanceToSqr(Vec3.atCenterOf(pos)) > max) {
            CylaLix.LOGGER.debug("Paquete ignorado: {} está demasiado lejos de {}",
                    player.getGameProfile().getName(), pos);
            return Optional.empty();
        }

        BlockEntity be = player.level().getBlockEntity(pos);
        // A missing or wrongly typed block entity gives an empty result, never an exception.
        return type.isInstance(be) ? Optional.of(type.cast(be)) : Optional.empty();
    }

    /** Evita que NaN/Infinito lleguen a los controles. */
    static float finite(float v, float fallback) {
        // This checks finiteness only, not range.
        return Float.isFinite(v) ? v : fallback;
    }
}
