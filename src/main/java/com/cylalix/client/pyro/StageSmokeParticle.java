package com.cylalix.client.pyro;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Capped stage smoke: a near-neutral grey/white cloud that expands to about
 * 5× its starting size, fades in fast, drifts and settles, then fades out
 * over the last 30% of its life. Collides softly with blocks (spreads along
 * the floor instead of bouncing) and keeps a minimum block light so it stays
 * visible in dark rooms.
 */
public class StageSmokeParticle extends TextureSheetParticle {

    /** Shared global cap across every provider instance. */
    public static final int MAX_ALIVE = 900;

    private static final AtomicInteger ALIVE = new AtomicInteger();

    private final SpriteSet sprites;
    private final float baseSize;
    private final float maxAlpha;
    private final double driftX;
    private final double driftZ;

    protected StageSmokeParticle(ClientLevel level, double x, double y, double z,
                                 double vx, double vy, double vz, SpriteSet sprites) {
        super(level, x, y, z, vx, vy, vz);
        this.sprites = sprites;
        // Keep the exact emitter velocity rather than whatever the base constructor stored.
        this.xd = vx;
        this.yd = vy;
        this.zd = vz;

        // Near-neutral grey/white, only very slightly varied.
        float shade = 0.92F + this.random.nextFloat() * 0.08F;
        this.rCol = shade;
        this.gCol = shade;
        this.bCol = shade;

        this.baseSize = 0.55F + this.random.nextFloat() * 0.45F;
        // Starts at 0.4× base, the same value tick() computes at age 0.
        this.quadSize = this.baseSize * 0.4F;
        // A 0.42–0.6 alpha ceiling, reached within the first 8 ticks.
        this.maxAlpha = 0.42F + this.random.nextFloat() * 0.18F;
        this.alpha = 0.0F;

        // ~11–18 s lifetime.
        this.lifetime = 220 + this.random.nextInt(140);
        // No gravity: the sink is applied by hand in tick().
        this.gravity = 0.0F;
        this.friction = 0.94F;
        // Collision is done in moveWithBlocks(), because tick() never calls super.tick().
        this.hasPhysics = true;

        this.driftX = (this.random.nextDouble() - 0.5) * 0.004;
        this.driftZ = (this.random.nextDouble() - 0.5) * 0.004;

        this.setSize(0.45F, 0.3F); // broad collision footprint
        this.setSpriteFromAge(sprites);
        ALIVE.incrementAndGet();
    }

    /** True while the global smoke cap has room for another cloud. */
    public static boolean canSpawn() {
        return ALIVE.get() < MAX_ALIVE;
    }

    @Override
    public void tick() {
        this.xo = this.x;
        this.yo = this.y;
        this.zo = this.z;
        // Post-increment compares the old age and then advances it, so t below lies in (0, 1].
        if (this.age++ >= this.lifetime) {
            this.remove();
            return;
        }
        // With maxAlpha 0.5, age 4 gives alpha 0.25, t 0.85 gives 0.5 × 0.15/0.3 = 0.25, and t 1.0
        // gives 0. The square root front-loads growth: t = 1/12 gives 0.4 + 1.6 × 0.5 = 1.2× base.
        float t = (float) this.age / this.lifetime;
        // Fade in over 8 ticks, fade out over the final 30%.
        this.alpha = this.maxAlpha * Math.min(1.0F, this.age / 8.0F)
                * (t > 0.7F ? (1.0F - t) / 0.3F : 1.0F);
        // Grow from 0.4× to 2× the base size during the first third of life.
        this.quadSize = this.baseSize * (0.4F + 1.6F * (float) Math.sqrt(Math.min(1.0F, t * 3.0F)));
        // Gentle sink with a low terminal speed.
        this.yd -= 0.0016;
        // A hard cap is needed because the 0.98 damping alone would let the sink approach about
        // 0.078 per tick.
        if (this.yd < -0.035) {
            this.yd = -0.035;
        }
        // Sideways wander so neighbouring clouds drift apart and the
        // haze spreads instead of stacking in one column.
        this.xd += this.driftX + (this.random.nextDouble() - 0.5) * 0.003;
        // driftX/driftZ are a fixed per-cloud bias of up to ±0.002, and the noise adds up to
        // ±0.0015 each tick.
        this.zd += this.driftZ + (this.random.nextDouble() - 0.5) * 0.003;

        // Soft collision, handled here instead of super.tick(): blocked
        // velocity components are zeroed and the rest decays, so smoke
        // slides along surfaces and spreads over the floor.
        moveWithBlocks(this.xd, this.yd, this.zd);
        if (this.onGround) {
            // On the floor, vertical motion stops. The 0.9 damping is stronger than the 0.94 used
            // in air, so the spread slows down.
            this.yd = 0.0;
            // Spread along the floor: creep sideways with a touch of noise.
            this.xd += (this.random.nextDouble() - 0.5) * 0.006;
            this.zd += (this.random.nextDouble() - 0.5) * 0.006;
            this.xd *= 0.9;
            this.zd *= 0.9;
        } else {
            this.xd *= this.friction;
            this.yd *= 0.98;
            this.zd *= this.friction;
        }

        // Advance the sprite animation with age.
        this.setSpriteFromAge(this.sprites);
    }

    /** Entity-style collision resolve: moves the bounding box by the
     *  collided motion and zeroes each blocked velocity component. */
    private void moveWithBlocks(double dx, double dy, double dz) {
        Vec3 want = new Vec3(dx, dy, dz);
        // Returns the requested motion clipped against block collision shapes; no entity and no
        // extra shapes are passed.
        Vec3 got = Entity.collideBoundingBox(null, want, this.getBoundingBox(), this.level, List.of());
        if (got.lengthSqr() > 0.0) {
            this.setBoundingBox(this.getBoundingBox().move(got));
            this.setLocationFromBoundingbox();
        }
        // Grounded only when a downward move was clipped; hitting a ceiling doesn't count.
        this.onGround = dy != got.y && dy < 0.0; // clipped bottom while falling
        if (dx != got.x) this.xd = 0.0;
        if (dy != got.y) this.yd = 0.0;
        if (dz != got.z) this.zd = 0.0;
    }

    @Override
    public void remove() {
        // remove() may run again and super.remove() clears the alive flag, so this decrements
        // exactly once.
        if (this.isAlive()) {
            ALIVE.decrementAndGet();
        }
        super.remove();
    }

    @Override
    public float getQuadSize(float partialTicks) {
        return this.quadSize;
    }

    @Override
    protected int getLightColor(float partialTick) {
        // Keep a floor of block light 14 so the smoke stays visible in
        // dark rooms; the sky-light part is left untouched.
        int base = super.getLightColor(partialTick);
        // Block light sits in bits 4–7 of the low half, e.g. block 5 with sky 15 (0xF00050)
        // becomes 0xF000E0.
        int block = Math.max((base & 0xFFFF) >> 4, 14);
        return (base & ~0xFFFF) | Mth.clamp(block, 0, 15) << 4;
    }

    @Override
    public ParticleRenderType getRenderType() {
        return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
    }

    public static class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;

        public Provider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z, double vx, double vy, double vz) {
            return new StageSmokeParticle(level, x, y, z, vx, vy, vz, this.sprites);
        }
    }
}
