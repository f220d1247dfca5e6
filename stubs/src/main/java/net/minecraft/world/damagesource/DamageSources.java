// Stand-in for Minecraft 1.21.1 (not the real game): the level's damage sources.
package net.minecraft.world.damagesource;

public class DamageSources {
    private final DamageSource inFire = new DamageSource("inFire");
    private final DamageSource onFire = new DamageSource("onFire");

    public DamageSource inFire() { return inFire; }
    public DamageSource onFire() { return onFire; }
}
