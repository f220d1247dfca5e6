package com.cylalix.block.entity;

import com.cylalix.light.ColorMode;
import com.cylalix.light.LightColors;
import com.cylalix.light.LightType;
import com.cylalix.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * Bola de discoteca — herda toda configuração/persistência de luz do
 * {@link ColoredLightBlockEntity}; o {@code variant} define o número de pontos (4..16, padrão 10).
 */
public class DiscoBallBlockEntity extends ColoredLightBlockEntity {
    public static final int DEFAULT_SPOTS = 10;

    /** Pontos de colisão calculados no cliente. */
    public double[] clientSpots = new double[0];

    /** Momento do último raycast no cliente (-1 = nunca). */
    public long clientLastRaycast = -1L;

    public DiscoBallBlockEntity(BlockPos pos, BlockState state) {
        // Overrides the parent defaults: white instead of blue, 10 spots, speed 0.6.
        super(ModBlockEntities.DISCO_BALL.get(), pos, state);
        // Padrões: branco, cor fixa, 10 pontos, velocidade 0.6, intensidade 80.
        setColor(LightColors.WHITE);
        setColorMode(ColorMode.FIXED);
        setVariant(DEFAULT_SPOTS);
        setSpeed(0.6f);
        setIntensity(80);
    }

    @Override
    public LightType lightType() {
        // Always DISCO_BALL, regardless of the block it sits on.
        return LightType.DISCO_BALL;
    }

    public int spots() {
        // The stored variant is 0..16, but only 4..16 is used: variant 2 gives 4 spots.
        return Math.max(4, Math.min(16, getVariant()));
    }

    /** Caixa de renderização um pouco maior que o bloco. */
    public AABB getRenderBoundingBox() {
        return new AABB(worldPosition).inflate(0.5);
    }
}
