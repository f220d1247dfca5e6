// Stand-in for Minecraft 1.21.1 (not the real game): a shader program handle (never created here: no GL).
package net.minecraft.client.renderer;

public class ShaderInstance {
}
