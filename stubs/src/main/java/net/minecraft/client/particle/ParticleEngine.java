// Stand-in for Minecraft 1.21.1 (not the real game): keeps the particle providers (with sprite sets read from assets/<ns>/particles/<id>.json) and the live
// particles; creates particles through the registered provider, ticks them and drops dead ones. Nothing is drawn.
package net.minecraft.client.particle;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

/**
 * Makes particles through the provider registered for their type and queues them, and each tick
 * advances the live ones, drops dead ones and then adds the queued ones.
 */
public class ParticleEngine {
    private final Map<ParticleType<?>, ParticleProvider<?>> providers = new IdentityHashMap<>();
    private final List<Particle> particles = new ArrayList<>();
    private final List<Particle> toAdd = new ArrayList<>();

    public <T extends ParticleOptions> void register(ParticleType<T> type, SpriteParticleRegistration<T> registration) {
        // Sprite ids are read from the definition when the type is registered, whereas the game
        // loads them on resource reload.
        providers.put(type, registration.create(new Sprites(textures(BuiltInRegistries.PARTICLE_TYPE.getKey(type)))));
    }

    private static List<ResourceLocation> textures(ResourceLocation id) {
        List<ResourceLocation> out = new ArrayList<>();
        ResourceLocation file = ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "particles/" + id.getPath() + ".json");
        var res = Minecraft.getInstance().getResourceManager().getResource(file);
        if (res.isEmpty()) throw new IllegalStateException("Missing particle definition " + file);
        try (Reader in = new InputStreamReader(res.get().open(), StandardCharsets.UTF_8)) {
            for (JsonElement e : JsonParser.parseReader(in).getAsJsonObject().getAsJsonArray("textures")) {
                out.add(ResourceLocation.parse(e.getAsString()));
            }
        } catch (IOException | RuntimeException e) {
            throw new IllegalStateException("Bad particle definition " + file + ": " + e.getMessage(), e);
        }
        return out;
    }

    /** Creates the particle through its type's provider and keeps it; null when no provider (or it made none). */
    @SuppressWarnings("unchecked")
    public <T extends ParticleOptions> Particle createParticle(T options, double x, double y, double z, double dx, double dy, double dz) {
        ParticleProvider<T> provider = (ParticleProvider<T>) providers.get(options.getType());
        if (provider == null) return null;
        Particle p = provider.createParticle(options, Minecraft.getInstance().level, x, y, z, dx, dy, dz);
        if (p != null) toAdd.add(p);
        return p;
    }

    public void tick() {
        // No cap is kept on the number of live particles, unlike the game, which evicts the oldest
        // ones beyond a fixed limit.
        particles.removeIf(p -> {
            p.tick();
            return !p.isAlive();
        });
        particles.addAll(toAdd);
        toAdd.clear();
    }

    @FunctionalInterface
    public interface SpriteParticleRegistration<T extends ParticleOptions> {
        ParticleProvider<T> create(SpriteSet sprites);
    }

    private record Sprites(List<ResourceLocation> textures) implements SpriteSet {
        @Override
        public ResourceLocation get(int age, int lifetime) {
            return textures.get(age * (textures.size() - 1) / lifetime);
        }

        @Override
        public ResourceLocation get(RandomSource random) {
            return textures.get(random.nextInt(textures.size()));
        }
    }
}
