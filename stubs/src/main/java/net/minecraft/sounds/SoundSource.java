// Stand-in for Minecraft 1.21.1 (not the real game): the sound categories the mod uses.
package net.minecraft.sounds;

public enum SoundSource {
    MASTER("master"), RECORDS("record"), BLOCKS("block"), PLAYERS("player");

    private final String name;

    SoundSource(String name) { this.name = name; }

    public String getName() { return name; }
}
