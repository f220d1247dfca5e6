// Stand-in for Minecraft 1.21.1 (not the real game): the GLFW key codes the mod names.
package com.mojang.blaze3d.platform;

public final class InputConstants {
    public static final int KEY_RIGHT = 262, KEY_LEFT = 263, KEY_DOWN = 264, KEY_UP = 265;

    private InputConstants() { }
}
