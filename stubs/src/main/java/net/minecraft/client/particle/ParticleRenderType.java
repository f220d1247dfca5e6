// Stand-in for Minecraft 1.21.1 (not the real game): the particle sheets (drawing is a no-op).
package net.minecraft.client.particle;

public enum ParticleRenderType { PARTICLE_SHEET_OPAQUE, PARTICLE_SHEET_TRANSLUCENT }
