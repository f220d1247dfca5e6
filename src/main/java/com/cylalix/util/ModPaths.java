package com.cylalix.util;

import com.cylalix.CylaLix;
import com.cylalix.platform.Services;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;

/**
 * Carpetas del mod bajo {@code config/dj_nightclub/}: {@code music}, {@code shared},
 * {@code loadout} y {@code cache}.
 */
public final class ModPaths {
    /** Configuración común, relativa a la carpeta de configuración. */
    public static final String COMMON_CONFIG = "dj_nightclub/common.toml";
    /** Configuración del cliente, relativa a la carpeta de configuración. */
    public static final String CLIENT_CONFIG = "dj_nightclub/client.toml";

    private ModPaths() {}

    /** {@code config/dj_nightclub/}. */
    public static Path root() {
        return Services.platform().configDir().resolve("dj_nightclub");
    }

    /** Biblioteca de canciones. */
    public static Path music() {
        return root().resolve("music");
    }

    /** Colección de efectos. */
    public static Path loadout() {
        return root().resolve("loadout");
    }

    /** Copia local de las canciones compartidas por otros jugadores. */
    public static Path shared() {
        return root().resolve("shared");
    }

    /** Copia local de lo que un servidor compartió contigo. */
    public static Path cache() {
        return root().resolve("cache");
    }

    /** Carpeta antigua del mod: {@code <raíz del juego>/DJCraft}. */
    public static Path legacyRoot() {
        return Services.platform().gameDir().resolve("DJCraft");
    }

    /**
     * Crea la carpeta y trae la configuración y las carpetas de versiones anteriores del mod
     * ({@code DJCraft/music} → {@code dj_nightclub/music}, la configuración con nombre viejo →
     * nombres nuevos, etc.). Solo mueve lo que falta en el destino.
     */
    public static void migrate() {
        try {
            // A failure is only logged, and migration goes on.
            Files.createDirectories(root());
        } catch (IOException e) {
            CylaLix.LOGGER.warn("No se pudo crear {}: {}", root(), e.getMessage());
        }
        // Config files are migrated before the legacy check, so they move even if no DJCraft
        // folder exists.
        migrateConfig("djcraft-common.toml", COMMON_CONFIG);
        migrateConfig("djcraft-client.toml", CLIENT_CONFIG);

        Path old = legacyRoot();
        if (!Files.isDirectory(old)) return;
        // Only these three subfolders are moved from the old root.
        for (String sub : new String[]{"music", "shared", "cache"}) {
            Path from = old.resolve(sub);
            if (!Files.isDirectory(from)) continue;
            Path to = root().resolve(sub);
            try {
                moveTree(from, to);
                CylaLix.LOGGER.info("Carpeta {} movida a {}", from, to);
            } catch (IOException e) {
                CylaLix.LOGGER.warn("No se pudo mover {} a {}: {}", from, to, e.getMessage());
            }
        }
        // The old root is removed only if nothing is left in it.
        deleteIfEmpty(old);
    }

    /** Mueve un fichero de configuración suelto al nombre nuevo, si aún no existe. */
    private static void migrateConfig(String oldName, String newName) {
        Path config = Services.platform().configDir();
        Path from = config.resolve(oldName);
        Path to = config.resolve(newName);
        // It skips when there is no source or the new name already exists, so nothing is
        // overwritten.
        if (!Files.isRegularFile(from) || Files.exists(to)) return;
        try {
            Files.move(from, to);
            CylaLix.LOGGER.info("Configuración {} movida a {}", from, to);
        } catch (IOException e) {
            CylaLix.LOGGER.warn("No se pudo mover {} a {}: {}", from, to, e.getMessage());
        }
    }

    /**
     * Mueve el árbol saltando lo que ya exista en el destino — nunca pisa un fichero — y
     * borra del origen los directorios que hayan quedado vacíos.
     */
    private static void moveTree(Path from, Path to) throws IOException {
        Files.walkFileTree(from, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                // The relative part is converted to a string so it resolves against to, whatever
                // file system from is on.
                Files.createDirectories(to.resolve(from.relativize(dir).toString()));
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Path target = to.resolve(from.relativize(file).toString());
                // Existing targets keep their content and the source file stays. ATOMIC_MOVE
                // throws if it cannot be atomic, which stops the walk.
                if (!Files.exists(target)) Files.move(file, target, StandardCopyOption.ATOMIC_MOVE);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException exc) {
                // Folders that still hold skipped files survive.
                deleteIfEmpty(dir); // cae solo si bajo esta ya no quedó nada
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /** Borra el directorio si ha quedado vacío; el error se ignora. */
    public static void deleteIfEmpty(Path dir) {
        // A folder that cannot be listed is left as it is.
        try (var s = Files.list(dir)) {
            if (s.findAny().isEmpty()) Files.delete(dir);
        } catch (IOException ignored) {
        }
    }
}
