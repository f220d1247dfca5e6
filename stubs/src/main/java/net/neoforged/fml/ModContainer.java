// Stand-in for NeoForge 1.21.1 (not the real loader): what the mod's constructor receives besides its bus.
package net.neoforged.fml;

import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.ModConfigSpec;

public final class ModContainer {
    /** Loads the spec from config/fileName at once (this host is always a client, so every type loads). */
    public void registerConfig(ModConfig.Type type, ModConfigSpec spec, String fileName) {
        spec.load(FMLPaths.CONFIGDIR.get().resolve(fileName));
    }
}
