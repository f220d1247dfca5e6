// Stand-in for Minecraft 1.21.1 (not the real game): data-pack registries: loot tables read from
// data/<ns>/loot_table/<path>.json on the classpath.
package net.minecraft.server;

import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.storage.loot.LootTable;

public class ReloadableServerRegistries {
    public static class Holder {
        private final Map<ResourceKey<LootTable>, LootTable> lootTables = new HashMap<>();

        /** The table, or LootTable.EMPTY when there is no such file. */
        public LootTable getLootTable(ResourceKey<LootTable> key) {
            return lootTables.computeIfAbsent(key, k -> {
                String path = "data/" + k.location().getNamespace() + "/loot_table/" + k.location().getPath() + ".json";
                try (InputStream in = Holder.class.getClassLoader().getResourceAsStream(path)) {
                    if (in == null) return LootTable.EMPTY;
                    JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                    return new LootTable();
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
        }
    }
}
