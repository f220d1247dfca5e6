// Stand-in for Minecraft 1.21.1 (not the real game): recipes read from data/<ns>/recipe/<path>.json on the classpath;
// there is no recipe model here, so a recipe is its parsed JSON.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

public class RecipeManager {
    private final Map<ResourceLocation, Optional<JsonObject>> recipes = new HashMap<>();

    public Optional<JsonObject> byKey(ResourceLocation id) {
        return recipes.computeIfAbsent(id, k -> {
            String path = "data/" + k.getNamespace() + "/recipe/" + k.getPath() + ".json";
            try (InputStream in = RecipeManager.class.getClassLoader().getResourceAsStream(path)) {
                return in == null ? Optional.empty()
                        : Optional.of(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }
}
