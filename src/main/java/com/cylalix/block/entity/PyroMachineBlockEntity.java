package com.cylalix.block.entity;

import com.cylalix.block.PyroMachineBlock;
import com.cylalix.config.CylaLixConfig;
import com.cylalix.pyro.PyroType;
import com.cylalix.registry.ModBlockEntities;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A triggerable pyro machine. Can be activated for a number of ticks, run continuously,
 * or fired by a redstone pulse. Activity is held as an "until game time" deadline;
 * flame damage is applied server-side every 5 ticks.
 */
public class PyroMachineBlockEntity extends SyncedBlockEntity {
    /** Game time (ticks) until which the machine is active; 0 = inactive. */
    private long activeUntil;
    /**
     * While true, the machine counts as active whatever activeUntil holds.
     */
    private boolean continuous;
    /** Previous redstone signal state, for edge-triggered pulse firing. */
    private boolean wasPowered;

    /** Client-side: whether the machine was active when last observed. */
    public boolean clientWasActive;
    /** Client-side: game time when the flame started (-1 = none). */
    public long clientFlameStart = -1;

    /** The outward flame column reach, in blocks. */
    public static final double FLAME_LENGTH = 6.2;

    public PyroMachineBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.PYRO_MACHINE.get(), pos, state);
    }

    public PyroType pyroType() {
        return getBlockState().getBlock() instanceof PyroMachineBlock b ? b.pyroType() : PyroType.SMOKE;
    }

    public Direction facing() {
        BlockState s = getBlockState();
        return s.hasProperty(PyroMachineBlock.FACING) ? s.getValue(PyroMachineBlock.FACING) : Direction.UP;
    }

    public boolean isContinuous() { return continuous; }
    public long getActiveUntil() { return activeUntil; }

    public void activate(int ticks) {
        // Without a level there is no game time to anchor a deadline, so the call is ignored.
        if (level == null) return;
        // Zero or negative ticks stop a timed burst at once. At game time 1000, 40 ticks keep it
        // active through tick 1039, because isActive uses <.
        this.activeUntil = ticks <= 0 ? 0 : level.getGameTime() + ticks;
        if (ticks > 0) playStartSound();
        sync();
    }

    public void setContinuous(boolean on) {
        this.continuous = on;
        // Switching off also cancels any pending timed burst. Switching on leaves activeUntil
        // untouched.
        if (!on) this.activeUntil = 0;
        else playStartSound();
        sync();
    }

    public boolean isActive(long gameTime) {
        return continuous || gameTime < activeUntil;
    }

    /** Edge-triggered redstone pulse: fires a burst each time the block is newly powered. */
    public void onRedstone(boolean powered) {
        // Only a rising edge fires. Staying powered never re-fires.
        if (powered && !wasPowered) {
            activate(pyroType().defaultPulseTicks());
        }
        wasPowered = powered;
        // This only marks the block dirty for saving. activate() does its own client sync when it
        // fires.
        setChanged();
    }

    private void playStartSound() {
        // Sound plays on the server only. A null player sends it to every nearby listener.
        if (level == null || level.isClientSide) return;
        SoundEvent sound = switch (pyroType()) {
            case FLAME -> SoundEvents.BLAZE_SHOOT;
            case SMOKE -> SoundEvents.FIRE_EXTINGUISH;
            case CONFETTI -> SoundEvents.FIREWORK_ROCKET_TWINKLE;
        };
        level.playSound(null, worldPosition, sound, SoundSource.BLOCKS, 0.8f, 1f);
    }

    /** The box covered by the flame column in the facing direction, used for damage. */
    public AABB flameZone() {
        Direction f = facing();
        // The column starts at the block face on the facing side. Facing UP from y=0, it spans y=1
        // to y=7.2 before the 0.45 inflate.
        Vec3 start = Vec3.atCenterOf(worldPosition).add(f.getStepX() * 0.5, f.getStepY() * 0.5, f.getStepZ() * 0.5);
        Vec3 end = start.add(f.getStepX() * FLAME_LENGTH, f.getStepY() * FLAME_LENGTH, f.getStepZ() * FLAME_LENGTH);
        return new AABB(start, end).inflate(0.45);
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, PyroMachineBlockEntity be) {
        // Only FLAME machines deal damage, and only on every 5th game tick.
        if (be.pyroType() != PyroType.FLAME || level.getGameTime() % 5 != 0) return;
        if (!be.isActive(level.getGameTime()) || !CylaLixConfig.FLAME_DAMAGE.get()) return;
        // Set alight and hurt living entities inside the flame column.
        AABB zone = be.flameZone();
        for (Entity e : level.getEntities((Entity) null, zone, en -> en instanceof LivingEntity && en.isAlive())) {
            // Keeps whichever fire time is longer, so an entity already burning longer is not
            // shortened.
            e.setRemainingFireTicks(Math.max(e.getRemainingFireTicks(), 80));
            e.hurt(level.damageSources().inFire(), 2.0f);
        }
    }

    public AABB getRenderBoundingBox() {
        // Large enough to contain the flame column in any facing direction.
        return new AABB(worldPosition).inflate(6.7);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putLong("ActiveUntil", activeUntil);
        tag.putBoolean("Continuous", continuous);
        // The powered state is saved so that reloading while powered does not count as a fresh
        // rising edge.
        tag.putBoolean("Powered", wasPowered);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Missing keys read as 0 and false, so the machine loads inactive and unpowered.
        activeUntil = tag.getLong("ActiveUntil");
        continuous = tag.getBoolean("Continuous");
        wasPowered = tag.getBoolean("Powered");
    }
}
