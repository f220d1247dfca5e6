// Stand-in for Minecraft 1.21.1 (not the real game): a pig (10 health; no AI or movement in the stand-in).
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class Pig extends LivingEntity {
    public Pig(EntityType<? extends Pig> type, Level level) { super(type, level); }

    @Override public float getMaxHealth() { return 10.0F; }

    /** Pigs never move in the stand-in, so there is no AI to switch off. */
    public void setNoAi(boolean noAi) {}
}
