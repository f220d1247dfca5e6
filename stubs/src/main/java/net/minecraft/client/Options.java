// Stand-in for Minecraft 1.21.1 (not the real game): game options; there is no options.txt here, so every sound volume is at its default 1.0.
package net.minecraft.client;

import net.minecraft.sounds.SoundSource;

public class Options {
    public float getSoundSourceVolume(SoundSource source) {
        return 1.0F;
    }
}
