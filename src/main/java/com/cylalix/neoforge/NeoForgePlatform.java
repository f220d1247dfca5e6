/*
 * Implements the shared Platform on NeoForge, covering environment queries, deferred registries,
 * payload networking and config specs. registrar creates one DeferredRegister per registry key on
 * first use and keeps it in a map. registerAll later attaches every collected register to the mod
 * bus, so any registrar call that creates a new register has to come before it, as the entry
 * point's call order ensures. registerPayloads registers each ModNetwork packet type with a codec
 * built from the packet's encode method and the type's decoder. Builder adapts
 * ModConfigSpec.Builder, and its build result is the spec the entry point casts and registers.
 */
package com.cylalix.neoforge;

import com.cylalix.network.ModNetwork;
import com.cylalix.network.ModPacket;
import com.cylalix.platform.ConfigBuilder;
import com.cylalix.platform.ConfigValue;
import com.cylalix.platform.Platform;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredRegister;

/** {@link Platform} implementation for the NeoForge loader. */
public final class NeoForgePlatform implements Platform {

    /** One deferred register per registry key, in creation order. */
    private final Map<ResourceKey<?>, DeferredRegister<?>> registers = new LinkedHashMap<>();

    @Override public String loaderName() { return "NeoForge"; }
    @Override public Path configDir() { return FMLPaths.CONFIGDIR.get(); }
    @Override public Path gameDir() { return FMLPaths.GAMEDIR.get(); }
    @Override public boolean isClient() { return FMLEnvironment.dist == Dist.CLIENT; }
    @Override public boolean isModLoaded(String modId) { return ModList.get().isLoaded(modId); }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public <T> Registrar<T> registrar(ResourceKey<? extends Registry<T>> key) {
        // computeIfAbsent reuses the register for a key, so two registrar calls for the same
        // registry key add to one DeferredRegister. The unchecked cast holds because each entry
        // was created from that same key.
        DeferredRegister<T> dr = (DeferredRegister<T>) registers.computeIfAbsent(key,
                k -> DeferredRegister.create(key, "dj_nightclub"));
        return new Registrar<T>() {
            @Override public <I extends T> Supplier<I> register(String name, Supplier<? extends I> factory) {
                // dr.register returns a holder that serves as the Supplier, and its value can be
                // read once the registry event has run.
                return dr.register(name, factory);
            }
        };
    }

    /** Attaches all collected registers to the mod bus. */
    void registerAll(IEventBus modBus) {
        // The LinkedHashMap attaches registers in the order their keys were first requested. A
        // register created after this call is never attached.
        registers.values().forEach(r -> r.register(modBus));
    }

    // ---- Networking ------------------------------------------------------

    static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // The registrar version is the protocol number as text, and NeoForge uses it to match
        // payload sets between the two sides.
        PayloadRegistrar registrar = event.registrar(String.valueOf(ModNetwork.PROTOCOL_VERSION));
        for (ModNetwork.PacketType<?> t : ModNetwork.types()) {
            add(registrar, t);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <T extends ModPacket> void add(PayloadRegistrar registrar, ModNetwork.PacketType<T> t) {
        // Writes by calling the message's own encode and reads through the decoder stored on its
        // PacketType.
        StreamCodec<FriendlyByteBuf, T> codec = StreamCodec.of(
                (buf, msg) -> msg.encode(buf),
                buf -> t.decoder().apply(buf));
        // Any direction other than TO_SERVER is registered as server-to-client.
        if (t.direction() == ModNetwork.Direction.TO_SERVER) {
            registrar.playToServer(t.type(), codec,
                    (msg, ctx) -> msg.handle(() -> ctx.player() instanceof ServerPlayer sp ? sp : null));
        } else {
            registrar.playToClient(t.type(), codec,
                    (msg, ctx) -> msg.handle(() -> null));
        }
    }

    @Override
    public void sendToServer(ModPacket packet) {
        // PacketDistributor takes a custom payload, so ModPacket must be a payload type registered
        // in registerPayloads above.
        PacketDistributor.sendToServer(packet);
    }

    @Override
    public void sendToPlayer(ServerPlayer player, ModPacket packet) {
        PacketDistributor.sendToPlayer(player, packet);
    }

    // ---- Config ----------------------------------------------------------

    @Override
    public ConfigBuilder configBuilder() {
        // Each call returns a new Builder with its own ModConfigSpec.Builder, so each one produces
        // a separate spec.
        return new Builder();
    }

    /** Adapts {@link ModConfigSpec.Builder} to {@link ConfigBuilder}. */
    private static final class Builder implements ConfigBuilder {
        private final ModConfigSpec.Builder b = new ModConfigSpec.Builder();

        @Override public ConfigBuilder push(String path) { b.push(path); return this; }
        @Override public ConfigBuilder pop() { b.pop(); return this; }
        @Override public ConfigBuilder comment(String... lines) { b.comment(lines); return this; }

        @Override public ConfigValue<Integer> defineInRange(String path, int def, int min, int max) {
            // The value is checked against the min to max range that NeoForge enforces when the
            // config loads.
            return wrap(b.defineInRange(path, def, min, max));
        }

        @Override public ConfigValue<Double> defineInRange(String path, double def, double min, double max) {
            return wrap(b.defineInRange(path, def, min, max));
        }

        @Override public ConfigValue<Boolean> define(String path, boolean def) {
            return wrap(b.define(path, def));
        }

        @Override public ConfigValue<List<? extends String>> defineStringList(String path,
                List<String> def, Predicate<Object> valid) {
            // defineListAllowEmpty accepts an empty list and checks each element with valid. The
            // supplier gives the default for a newly added element.
            return wrap(b.defineListAllowEmpty(path, def, () -> "", valid));
        }

        /**
         * Returns the ModConfigSpec typed as Object so the shared interface needs no NeoForge
         * types.
         */
        @Override public Object build() { return b.build(); }

        /**
         * get reads the value currently loaded, set changes it in memory, and save writes the
         * config file.
         */
        private static <T> ConfigValue<T> wrap(ModConfigSpec.ConfigValue<T> v) {
            return new ConfigValue<T>() {
                @Override public T get() { return v.get(); }
                @Override public void set(T value) { v.set(value); }
                @Override public void save() { v.save(); }
            };
        }
    }
}
