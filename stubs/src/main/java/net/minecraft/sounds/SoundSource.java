// Stand-in for Minecraft 1.21.1 (not the real game): the sound categories the mod uses.
package net.minecraft.sounds;

public enum SoundSource {
    MASTER, RECORDS, BLOCKS, PLAYERS
}
