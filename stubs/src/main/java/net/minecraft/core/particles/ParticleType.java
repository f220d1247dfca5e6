// Stand-in for Minecraft 1.21.1 (not the real game): a registered kind of particle.
package net.minecraft.core.particles;

public abstract class ParticleType<T extends ParticleOptions> {
    /** overrideLimiter: the stand-in's particle engine has no limit, so the flag is not kept. */
    protected ParticleType(boolean overrideLimiter) {}
}
