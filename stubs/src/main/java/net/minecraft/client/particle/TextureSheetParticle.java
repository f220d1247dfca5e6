// Stand-in for Minecraft 1.21.1 (not the real game): a camera-facing quad particle whose sprite comes from its sprite set.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;

public abstract class TextureSheetParticle extends Particle {
    protected float quadSize = 0.1F * (random.nextFloat() * 0.5F + 0.5F) * 2.0F;
    protected ResourceLocation sprite;

    protected TextureSheetParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        super(level, x, y, z, xd, yd, zd);
    }

    public float getQuadSize(float partialTick) {
        return quadSize;
    }

    public void pickSprite(SpriteSet sprites) {
        sprite = sprites.get(random);
    }

    public void setSpriteFromAge(SpriteSet sprites) {
        if (isAlive()) sprite = sprites.get(age, lifetime);
    }
}
