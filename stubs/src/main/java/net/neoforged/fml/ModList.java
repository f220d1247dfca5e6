// Stand-in for NeoForge 1.21.1 (not the real loader): the loaded mod ids.
package net.neoforged.fml;

import java.util.Collection;
import java.util.Set;

public final class ModList {
    private static ModList instance = new ModList(Set.of());
    private final Set<String> ids;

    private ModList(Set<String> ids) { this.ids = ids; }

    /** Host: sets the list the loader loaded. */
    public static ModList of(Collection<String> modIds) { return instance = new ModList(Set.copyOf(modIds)); }

    public static ModList get() { return instance; }

    public boolean isLoaded(String modId) { return ids.contains(modId); }
}
