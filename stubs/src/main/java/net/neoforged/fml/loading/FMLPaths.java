// Stand-in for NeoForge 1.21.1 (not the real loader): the game and config directories.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR, CONFIGDIR;

    private static Path root = Path.of("").toAbsolutePath();

    /** Host: sets the game directory. */
    public static void loadAbsolutePaths(Path gameDir) { root = gameDir.toAbsolutePath().normalize(); }

    public Path get() { return this == GAMEDIR ? root : root.resolve("config"); }
}
