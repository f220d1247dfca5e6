/*
 * Registers the two custom particle types through the platform's particle registrar; each Supplier
 * is resolved only after registration, and Services.init must precede loading the class.
 */
package com.cylalix.registry;

import com.cylalix.platform.Platform;
import com.cylalix.platform.Services;

import java.util.function.Supplier;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;

public final class ModParticles {

    private ModParticles() {}

    public static final Platform.Registrar<ParticleType<?>> PARTICLES =
            Services.platform().registrar(Registries.PARTICLE_TYPE);

    public static final Supplier<SimpleParticleType> CONFETTI = PARTICLES.register("confetti",
            () -> new SimpleParticleType(false));

    /**
     * The boolean argument is the particle type's override-limiter flag: true for STAGE_SMOKE,
     * false for CONFETTI.
     */
    public static final Supplier<SimpleParticleType> STAGE_SMOKE = PARTICLES.register("stage_smoke",
            () -> new SimpleParticleType(true));
}
