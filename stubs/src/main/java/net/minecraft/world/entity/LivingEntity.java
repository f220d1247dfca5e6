// Stand-in for Minecraft 1.21.1 (not the real game): an entity with health, hurt cooldown and death.
package net.minecraft.world.entity;

import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    private float health;
    private float lastHurt;
    private int invulnerableTime;
    private int deathTime;

    protected LivingEntity(EntityType<?> type, Level level) {
        super(type, level);
        health = getMaxHealth();
    }

    public float getMaxHealth() { return 20.0F; }
    public float getHealth() { return health; }
    public void setHealth(float health) { this.health = Mth.clamp(health, 0.0F, getMaxHealth()); }
    public boolean isDeadOrDying() { return health <= 0.0F; }

    @Override public boolean isAlive() { return super.isAlive() && !isDeadOrDying(); }

    /** Server side only; within the half-second after a hit only a stronger hit counts, and only by the difference. */
    @Override public boolean hurt(DamageSource source, float amount) {
        if (level().isClientSide || isDeadOrDying()) return false;
        if (invulnerableTime > 10) {
            if (amount <= lastHurt) return false;
            setHealth(health - (amount - lastHurt));
        } else {
            invulnerableTime = 20;
            setHealth(health - amount);
        }
        lastHurt = amount;
        return true;
    }

    @Override public void tick() {
        super.tick();
        if (invulnerableTime > 0) invulnerableTime--;
        if (isDeadOrDying() && ++deathTime >= 20) discard();
    }
}
