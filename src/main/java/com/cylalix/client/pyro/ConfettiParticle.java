package com.cylalix.client.pyro;

import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;

/**
 * Bright paper confetti burst by the Pyro Machine.
 */
public class ConfettiParticle extends TextureSheetParticle {

    /**
     * Shared global cap across every provider instance: each confetti
     * burst emits up to 10 of these per tick.
     */
    public static final int MAX_ALIVE = 1500;

    /**
     * Flakes alive across all providers and levels; raised once per constructor and lowered once
     * per remove().
     */
    private static final AtomicInteger ALIVE = new AtomicInteger();

    // Saturated confetti-paper colours; a random one is picked per flake.
    private static final int[] PALETTE = {
            0xFF2D55, 0xFFD60A, 0x30D158, 0x0A84FF,
            0xBF5AF2, 0xFF9F0A, 0x64D2FF, 0xFFFFFF,
    };

    private final float spin;
    private final double swayPhase;

    protected ConfettiParticle(ClientLevel level, double x, double y, double z,
                               double vx, double vy, double vz) {
        super(level, x, y, z, vx, vy, vz);
        // Reassign the exact velocity passed in, replacing whatever the base constructor stored,
        // so the emitter's cone shape survives.
        this.xd = vx;
        this.yd = vy;
        this.zd = vz;

        int c = PALETTE[this.random.nextInt(PALETTE.length)];
        // Unpack 0xRRGGBB into 0–1 channels, e.g. 0xFF9F0A gives r 1.0, g 159/255 ≈ 0.62, b 10/255
        // ≈ 0.04.
        this.rCol = ((c >> 16) & 0xFF) / 255f;
        this.gCol = ((c >> 8) & 0xFF) / 255f;
        this.bCol = (c & 0xFF) / 255f;

        this.quadSize = 0.06F + this.random.nextFloat() * 0.05F;
        // ~3.5–6 s lifetime.
        this.lifetime = 70 + this.random.nextInt(50);
        this.gravity = 0.06F;
        this.friction = 0.92F;
        // Per-flake roll rate of -0.3 to 0.3 radians per tick.
        this.spin = (this.random.nextFloat() - 0.5F) * 0.6F;
        this.swayPhase = this.random.nextDouble() * Math.PI * 2.0;
        this.roll = this.random.nextFloat() * ((float) Math.PI * 2.0F);
        // Match oRoll so the first frame doesn't interpolate from a zero roll.
        this.oRoll = this.roll;

        ALIVE.incrementAndGet();
    }

    /** True while the global confetti cap has room for another flake. */
    public static boolean canSpawn() {
        return ALIVE.get() < MAX_ALIVE;
    }

    @Override
    public void tick() {
        super.tick();
        this.oRoll = this.roll;
        this.roll += this.spin;
        // Small horizontal sway while falling, with a capped sink speed,
        // so the flakes flutter down instead of dropping in a straight line.
        if (this.yd < 0.0) { // only while falling – never drag a rising flake
            this.xd += Math.sin(this.age * 0.25 + this.swayPhase) * 0.004;
            this.zd += Math.cos(this.age * 0.21 + this.swayPhase) * 0.004;
            // Math.max keeps the less negative value, so sinking never exceeds 0.08 blocks per
            // tick.
            this.yd = Math.max(this.yd, -0.08);
        }
    }

    @Override
    public void remove() {
        // remove() can run more than once, so decrement only while still alive; the check must
        // come before super.remove(), which clears the alive flag.
        if (this.isAlive()) {
            ALIVE.decrementAndGet();
        }
        super.remove();
    }

    @Override
    public ParticleRenderType getRenderType() {
        return ParticleRenderType.PARTICLE_SHEET_OPAQUE;
    }

    public static class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;

        public Provider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z, double vx, double vy, double vz) {
            ConfettiParticle p = new ConfettiParticle(level, x, y, z, vx, vy, vz);
            p.pickSprite(this.sprites);
            return p;
        }
    }
}
