// Stand-in for Minecraft 1.21.1 (not the real game): the vanilla particle types the mod spawns.
package net.minecraft.core.particles;

public final class ParticleTypes {
    private ParticleTypes() {}

    public static final SimpleParticleType END_ROD = new SimpleParticleType(false);
}
