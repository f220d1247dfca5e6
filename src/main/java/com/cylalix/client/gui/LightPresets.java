/*
 * Saves, lists and deletes named snapshots of lights, one pretty-printed JSON file per preset in
 * directory(). All public methods are synchronized and share a cached list. all() fills the cache
 * on first use, first migrating the old single-file format and then reading the directory;
 * refresh() clears it, and save and delete rebuild it after changing the disk. Each write goes to
 * a temporary file that is then moved over the target. Entries are stored as
 * ControllerPackets.ApplyPreset.Entry records.
 */
package com.cylalix.client.gui;

import com.cylalix.CylaLix;
import com.cylalix.block.entity.ColoredLightBlockEntity;
import com.cylalix.light.ColorMode;
import com.cylalix.light.LightConfig;
import com.cylalix.light.LightType;
import com.cylalix.light.MovePattern;
import com.cylalix.light.MovementMode;
import com.cylalix.network.ControllerPackets;
import com.cylalix.util.ModPaths;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import net.minecraft.network.FriendlyByteBuf;

/** Presets de iluminación ("loadout"), un archivo JSON cada uno en {@link #directory()}. */
public final class LightPresets {

    /**
     * MAX_PRESETS caps how many files load reads, newest first; MAX_NAME caps name length on both
     * save and load.
     */
    public static final int MAX_PRESETS = 50;
    public static final int MAX_NAME = 32;

    private LightPresets() {}

    /** Un preset: luces (tipo + número físico) con su configuración. */
    public record Preset(String name, List<ControllerPackets.ApplyPreset.Entry> entries, Path file) {}

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Null means the disk must be read on the next all(); all() hands out copies, not this list.
     */
    private static List<Preset> cache;

    public static Path directory() {
        return ModPaths.loadout();
    }

    /** Fuerza la relectura del disco en el próximo {@link #all()}. */
    public static synchronized void refresh() {
        cache = null;
    }

    public static synchronized List<Preset> all() {
        if (cache == null) {
            // Legacy import runs before every reload, so a legacy file left by a failed import is
            // retried, and the files it writes are picked up by the load that follows.
            importLegacy();
            cache = load();
        }
        return List.copyOf(cache);
    }

    /** Guarda una foto de las luces dadas como preset. */
    public static synchronized Preset save(String name, Collection<ColoredLightBlockEntity> lights)
            throws IOException {
        // The name is stripped and cut to 32 characters. Lights numbered 0 or below are skipped,
        // as are any beyond MAX_ENTRIES.
        name = name.strip();
        if (name.length() > MAX_NAME) name = name.substring(0, MAX_NAME);
        List<ControllerPackets.ApplyPreset.Entry> entries = new ArrayList<>();
        for (ColoredLightBlockEntity l : lights) {
            if (l.getNumber() <= 0 || entries.size() >= ControllerPackets.ApplyPreset.MAX_ENTRIES) continue;
            entries.add(new ControllerPackets.ApplyPreset.Entry(l.lightType(), l.getNumber(), LightConfig.of(l)));
        }
        // Ensures the cache is filled before the loop below reads it.
        all();
        Preset p = write(name, entries);
        // Reemplaza los presets guardados con el mismo nombre (sin distinguir mayúsculas), una vez
        // escrito el nuevo.
        for (Preset old : cache) {
            // The file check keeps the file just written, which an old preset whose name differs
            // only in case shares, because fileName lowercases.
            if (old.name().equalsIgnoreCase(name) && old.file() != null && !old.file().equals(p.file())) {
                deleteFile(old.file());
            }
        }
        // Rereads the disk so the cache reflects both the new file and the deletions, in
        // newest-first order.
        cache = load();
        return p;
    }

    public static synchronized void delete(String name) {
        // Unlike save, delete compares names case-sensitively, so only exact matches are removed.
        for (Preset p : all()) {
            if (p.name().equals(name) && p.file() != null) deleteFile(p.file());
        }
        cache = load();
    }

    /** Nombre de archivo seguro para un nombre de usuario (conserva letras/acentos). */
    static String fileName(String name) {
        // Lowercases the name and turns each run of characters other than a–z, digits, the listed
        // accented letters, '_' and '-' into a single '_', then trims '_' at both ends. For
        // example, "Rojo Fiesta!" becomes rojo_fiesta.json, and a name with nothing left becomes
        // preset.json. Different names can therefore share one file.
        String base = name.toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9áéíóúñü_-]+", "_")
                .replaceAll("^_+|_+$", "");
        return (base.isEmpty() ? "preset" : base) + ".json";
    }

    private static Preset write(String name, List<ControllerPackets.ApplyPreset.Entry> entries)
            throws IOException {
        JsonObject root = new JsonObject();
        // Enums are stored by lowercase name and color as #RRGGBB; readLight and enumOf reverse
        // both.
        root.addProperty("version", 2);
        root.addProperty("name", name);
        JsonArray lights = new JsonArray();
        for (ControllerPackets.ApplyPreset.Entry e : entries) {
            LightConfig c = e.config();
            JsonObject j = new JsonObject();
            j.addProperty("type", e.type().name().toLowerCase(Locale.ROOT));
            j.addProperty("number", e.number());
            j.addProperty("on", c.on());
            j.addProperty("color", String.format("#%06X", c.color() & 0xFFFFFF));
            j.addProperty("intensity", c.intensity());
            j.addProperty("colorMode", c.colorMode().name().toLowerCase(Locale.ROOT));
            j.addProperty("speed", c.speed());
            j.addProperty("movement", c.movement().name().toLowerCase(Locale.ROOT));
            j.addProperty("pattern", c.pattern().name().toLowerCase(Locale.ROOT));
            j.addProperty("pan", c.pan());
            j.addProperty("tilt", c.tilt());
            j.addProperty("beamWidth", c.beamWidth());
            j.addProperty("variant", c.variant());
            lights.add(j);
        }
        root.add("lights", lights);
        Path file = directory().resolve(fileName(name));
        try {
            Files.createDirectories(directory());
            // Writing to a sibling .json.tmp and then moving it keeps a half-written file off the
            // .json name, and load's .json filter skips the temporary file.
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(tmp, GSON.toJson(root), StandardCharsets.UTF_8);
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            // Passed on, so that nothing is deleted or reported as saved.
            CylaLix.LOGGER.warn("No se pudo guardar el predeterminado {}: {}", name, e.getMessage());
            throw e;
        }
        return new Preset(name, entries, file);
    }

    private static List<Preset> load() {
        List<Preset> out = new ArrayList<>();
        Path dir = directory();
        // A missing directory yields an empty list, and so does a failure to list it.
        if (!Files.isDirectory(dir)) return out;
        List<Path> files;
        try (Stream<Path> s = Files.list(dir)) {
            // Sorts by newest modification time first, so when more than 50 files exist, the
            // oldest are left unread.
            files = s.filter(p -> p.getFileName().toString().endsWith(".json"))
                    .sorted(Comparator.comparing(LightPresets::modified).reversed())
                    .limit(MAX_PRESETS).toList();
        } catch (IOException e) {
            return out;
        }
        for (Path f : files) {
            try {
                // Any parse or type error, including a missing lights array or number, skips only
                // that file, with a warning.
                JsonObject o = JsonParser.parseString(Files.readString(f, StandardCharsets.UTF_8)).getAsJsonObject();
                List<ControllerPackets.ApplyPreset.Entry> entries = new ArrayList<>();
                for (JsonElement el : o.getAsJsonArray("lights")) entries.add(readLight(el.getAsJsonObject()));
                // Without a name field, the file name minus .json is used; either way the name is
                // cut to MAX_NAME.
                String name = o.has("name") ? o.get("name").getAsString()
                        : f.getFileName().toString().replace(".json", "");
                out.add(new Preset(name.length() > MAX_NAME ? name.substring(0, MAX_NAME) : name, entries, f));
            } catch (Exception e) {
                CylaLix.LOGGER.warn("Predeterminado de luces no válido ({}): {}", f.getFileName(), e.toString());
            }
        }
        return out;
    }

    private static ControllerPackets.ApplyPreset.Entry readLight(JsonObject j) {
        // Missing fields fall back to defaults, but number is required: without it get returns
        // null, the call fails, and load catches the error.
        LightType type = enumOf(LightType.class, j, "type", LightType.LAMP);
        int color = j.has("color")
                ? Integer.parseInt(j.get("color").getAsString().replace("#", ""), 16) : 0xFF28C8;
        LightConfig c = new LightConfig(
                !j.has("on") || j.get("on").getAsBoolean(),
                color,
                j.has("intensity") ? j.get("intensity").getAsInt() : 80,
                enumOf(ColorMode.class, j, "colorMode", ColorMode.FIXED),
                j.has("speed") ? j.get("speed").getAsFloat() : 1.0f,
                enumOf(MovementMode.class, j, "movement", MovementMode.AUTO),
                enumOf(MovePattern.class, j, "pattern", MovePattern.SWEEP),
                j.has("pan") ? j.get("pan").getAsFloat() : 0,
                j.has("tilt") ? j.get("tilt").getAsFloat() : 30,
                j.has("beamWidth") ? j.get("beamWidth").getAsFloat() : 8,
                j.has("variant") ? j.get("variant").getAsInt() : 0);
        return new ControllerPackets.ApplyPreset.Entry(type, j.get("number").getAsInt(), c);
    }

    private static <E extends Enum<E>> E enumOf(Class<E> type, JsonObject j, String key, E fallback) {
        // Stored names are lowercase, so they are uppercased before lookup; an unknown name yields
        // the fallback instead of failing the light.
        if (!j.has(key)) return fallback;
        try {
            return Enum.valueOf(type, j.get(key).getAsString().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }

    /** Migra el fichero único antiguo de predeterminados de luces a archivos individuales. */
    private static void importLegacy() {
        // The legacy file holds a presets array whose lights carry a numeric type id, a number and
        // a Base64 string of the config in network-buffer form, which LightConfig.read decodes.
        Path old = ModPaths.legacyRoot().resolve("light_presets.json");
        if (!Files.isRegularFile(old)) return;
        try {
            JsonArray arr = JsonParser.parseString(Files.readString(old, StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonArray("presets");
            int n = 0;
            for (JsonElement el : arr) {
                JsonObject o = el.getAsJsonObject();
                List<ControllerPackets.ApplyPreset.Entry> entries = new ArrayList<>();
                for (JsonElement e : o.getAsJsonArray("lights")) {
                    JsonObject j = e.getAsJsonObject();
                    FriendlyByteBuf buf = new FriendlyByteBuf(
                            Unpooled.wrappedBuffer(Base64.getDecoder()
                                    .decode(j.get("config").getAsString())));
                    entries.add(new ControllerPackets.ApplyPreset.Entry(
                            LightType.byId(j.get("type").getAsInt()), j.get("number").getAsInt(),
                            LightConfig.read(buf)));
                }
                String name = o.get("name").getAsString();
                // Existing files are not overwritten, so presets written before a failed run are
                // not duplicated when the import is retried.
                if (!Files.exists(directory().resolve(fileName(name)))) {
                    write(name, entries);
                    n++;
                }
            }
            // Reached only when every preset has parsed; any exception leaves the legacy file in
            // place for a later attempt.
            Files.delete(old);
            ModPaths.deleteIfEmpty(ModPaths.legacyRoot());
            CylaLix.LOGGER.info("{} predeterminados de luces movidos a {}", n, directory());
        } catch (Exception e) {
            CylaLix.LOGGER.warn("No se pudieron importar los predeterminados antiguos ({}): {}", old, e.toString());
        }
    }

    private static FileTime modified(Path p) {
        try {
            return Files.getLastModifiedTime(p);
        } catch (IOException e) {
            // An unreadable time counts as the epoch, which puts the file last in newest-first
            // order.
            return FileTime.fromMillis(0);
        }
    }

    private static void deleteFile(Path p) {
        try {
            // Failures are only logged, so save or delete carries on, and the next load shows
            // whatever files remain.
            Files.deleteIfExists(p);
        } catch (IOException e) {
            CylaLix.LOGGER.warn("No se pudo borrar {}: {}", p, e.getMessage());
        }
    }
}
