// Stand-in for NeoForge 1.21.1 (not the real loader): config types.
package net.neoforged.fml.config;

public final class ModConfig {
    private ModConfig() {}

    public enum Type { COMMON, CLIENT }
}
