package com.cylalix.client.pyro;

import com.cylalix.block.entity.PyroMachineBlockEntity;
import com.cylalix.registry.ModParticles;

import net.minecraft.client.Minecraft;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side visuals for the Pyro Machine: while a machine is in its active
 * window and near the player, emits its flame sounds, smoke or confetti out
 * of the nozzle along the machine's facing. {@code clientWasActive} tracks
 * the rising edge of each burst.
 */
public final class PyroEffects {

    /** 96-block draw range, squared. */
    private static final double VISIBLE_RANGE_SQ = 96.0 * 96.0;

    private PyroEffects() {}

    public static void tick(PyroMachineBlockEntity m) {
        Level level = m.getLevel();
        Minecraft mc = Minecraft.getInstance();
        if (level == null || mc.player == null) return;

        long time = level.getGameTime();
        boolean active = m.isActive(time);
        // Clear the flag while idle so the next active tick counts as a new burst and flame()
        // plays the whoosh.
        if (!active) {
            m.clientWasActive = false;
            return;
        }
        // Returns before clientWasActive is set, so a burst that starts out of range still
        // whooshes once the player comes within 96 blocks.
        if (mc.player.distanceToSqr(Vec3.atCenterOf(m.getBlockPos())) > VISIBLE_RANGE_SQ) {
            return;
        }

        Direction f = m.facing();
        Vec3 dir = new Vec3(f.getStepX(), f.getStepY(), f.getStepZ());
        // 0.55 from the centre puts the nozzle just past the block face at 0.5.
        Vec3 nozzle = Vec3.atCenterOf(m.getBlockPos()).add(dir.scale(0.55));
        RandomSource r = level.random;

        switch (m.pyroType()) {
            case FLAME -> flame(level, nozzle, dir, r, time, m);
            case SMOKE -> smoke(level, nozzle, dir, r);
            case CONFETTI -> confetti(level, nozzle, dir, r);
        }
        // Set only after the effect ran, so flame() sees the previous tick's state.
        m.clientWasActive = true;
    }

    /** Flame sounds: a steady fire roar while the burst lasts, plus a
     *  whoosh on the burst's first active tick. */
    private static void flame(Level level, Vec3 nozzle, Vec3 dir, RandomSource r,
                              long time, PyroMachineBlockEntity m) {
        // Keyed to game time, so machines that are active on the same tick roar in step.
        if (time % 8L == 0L) { // roar every 8 ticks
            playSound(level, m, SoundEvents.FIRE_AMBIENT, 1.2f);
        }
        if (!m.clientWasActive) { // burst just fired → whoosh
            playSound(level, m, SoundEvents.BLAZE_SHOOT, 0.6f);
        }
    }

    /** Stage smoke blown out along the nozzle direction, gated on
     *  {@link StageSmokeParticle#canSpawn()}. */
    private static void smoke(Level level, Vec3 nozzle, Vec3 dir, RandomSource r) {
        // The cap is rechecked for every cloud, so a burst can stop partway; at most 4 clouds per
        // tick.
        for (int i = 0; i < 4 && StageSmokeParticle.canSpawn(); i++) {
            Vec3 v = jitter(dir, r, 0.3).scale(0.22 + r.nextDouble() * 0.2);
            level.addAlwaysVisibleParticle(ModParticles.STAGE_SMOKE.get(), true,
                    nozzle.x + (r.nextDouble() - 0.5) * 0.3,
                    nozzle.y + (r.nextDouble() - 0.5) * 0.3,
                    nozzle.z + (r.nextDouble() - 0.5) * 0.3,
                    v.x, v.y, v.z);
        }
    }

    /** A loose cone of paper flakes shot out of the nozzle. Gated on
     *  {@link ConfettiParticle#canSpawn()} so bursts stay within the
     *  particle cap. */
    private static void confetti(Level level, Vec3 nozzle, Vec3 dir, RandomSource r) {
        // A machine firing continuously holds about 10 × 95 ≈ 950 flakes, so a second machine soon
        // reaches the shared 1500 cap.
        for (int i = 0; i < 10 && ConfettiParticle.canSpawn(); i++) {
            Vec3 v = jitter(dir, r, 0.45).scale(0.35 + r.nextDouble() * 0.45);
            level.addParticle(ModParticles.CONFETTI.get(), nozzle.x, nozzle.y, nozzle.z,
                    v.x, v.y, v.z);
        }
    }

    /**
     * Each axis is offset by up to ±amount and the result is normalized, so it is a unit direction
     * and callers multiply in the speed.
     */
    private static Vec3 jitter(Vec3 dir, RandomSource r, double amount) {
        return dir.add((r.nextDouble() - 0.5) * amount * 2,
                (r.nextDouble() - 0.5) * amount * 2,
                (r.nextDouble() - 0.5) * amount * 2).normalize();
    }

    private static void playSound(Level level, PyroMachineBlockEntity m, SoundEvent sound, float volume) {
        level.playLocalSound(m.getBlockPos(), sound, SoundSource.BLOCKS, volume,
                0.9f + level.random.nextFloat() * 0.2f, false);
    }
}
