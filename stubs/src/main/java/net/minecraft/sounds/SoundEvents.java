// Stand-in for Minecraft 1.21.1 (not the real game): the vanilla sounds the mod plays.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    private SoundEvents() {}

    public static final SoundEvent BLAZE_SHOOT = of("entity.blaze.shoot");
    public static final SoundEvent DYE_USE = of("item.dye.use");
    public static final SoundEvent ENCHANTMENT_TABLE_USE = of("block.enchantment_table.use");
    public static final SoundEvent FIREWORK_ROCKET_TWINKLE = of("entity.firework_rocket.twinkle");
    public static final SoundEvent FIRE_AMBIENT = of("block.fire.ambient");
    public static final SoundEvent FIRE_EXTINGUISH = of("block.fire.extinguish");
    public static final SoundEvent STONE_BUTTON_CLICK_ON = of("block.stone_button.click_on");

    /**
     * Registered nowhere, unlike the game's sounds, which enter the sound event registry.
     */
    private static SoundEvent of(String path) {
        return SoundEvent.createVariableRangeEvent(ResourceLocation.withDefaultNamespace(path));
    }
}
