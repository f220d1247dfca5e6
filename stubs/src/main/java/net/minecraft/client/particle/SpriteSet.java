// Stand-in for Minecraft 1.21.1 (not the real game): a particle's textures as listed in its particle definition (ids only: nothing is drawn).
package net.minecraft.client.particle;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

public interface SpriteSet {
    ResourceLocation get(int age, int lifetime);

    ResourceLocation get(RandomSource random);
}
