/*
 * Implements the loader-neutral Platform interface for Forge. It reports loader facts through FML,
 * hands out registrars backed by one DeferredRegister per registry, and builds the network channel
 * from ModNetwork's packet list. It also adapts ForgeConfigSpec behind ConfigBuilder and
 * ConfigValue. The main class calls registrar, then registerAll, then registerNetwork, in that
 * order; packets can be sent only after the channel exists.
 */
package com.cylalix.forge;

import com.cylalix.CylaLix;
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
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.network.ChannelBuilder;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.SimpleChannel;
import net.minecraftforge.registries.DeferredRegister;

/** Forge 平台实现. */
public final class ForgePlatform implements Platform {

    /**
     * Keyed by registry, so every registrar call for the same registry shares one
     * DeferredRegister. Insertion order decides the order in which registerAll binds them.
     */
    private final Map<ResourceKey<?>, DeferredRegister<?>> registers = new LinkedHashMap<>();
    /**
     * Stays null until registerNetwork runs; sendToServer and sendToPlayer dereference it
     * directly.
     */
    private SimpleChannel channel;

    @Override
    public String loaderName() {
        return "Forge";
    }

    @Override
    public Path configDir() {
        return FMLPaths.CONFIGDIR.get();
    }

    @Override
    public Path gameDir() {
        return FMLPaths.GAMEDIR.get();
    }

    @Override
    public boolean isClient() {
        return FMLEnvironment.dist == Dist.CLIENT;
    }

    @Override
    public boolean isModLoaded(String modId) {
        return ModList.get().isLoaded(modId);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> Registrar<T> registrar(ResourceKey<? extends Registry<T>> key) {
        // computeIfAbsent creates the register on first request only. The unchecked cast holds
        // because the key's type parameter fixes the register's element type.
        DeferredRegister<T> dr = (DeferredRegister<T>) registers.computeIfAbsent(key,
                k -> DeferredRegister.create(key, "dj_nightclub"));
        return new Registrar<>() {
            @Override
            public <I extends T> Supplier<I> register(String name, Supplier<? extends I> factory) {
                // The supplier comes from the DeferredRegister and yields its object only after
                // Forge fires the registry event.
                return dr.register(name, factory);
            }
        };
    }

    /** 由主类在模组加载上下文中调用，把全部 DeferredRegister 绑到模组事件总线. */
    void registerAll(IEventBus modBus) {
        registers.values().forEach(r -> r.register(modBus));
    }

    /** 由主类在 FMLCommonSetupEvent（enqueue 到主线程）中调用. */
    void registerNetwork() {
        // Makes repeated calls do nothing, so packet types are never added to the channel twice.
        if (channel != null) {
            return;
        }
        channel = ChannelBuilder.named(CylaLix.id("main"))
                .networkProtocolVersion(ModNetwork.PROTOCOL_VERSION)
                .simpleChannel();
        // Packet types are added in the order ModNetwork.types returns them.
        for (ModNetwork.PacketType<?> t : ModNetwork.types()) {
            add(t);
        }
    }

    /**
     * Any direction other than TO_SERVER is mapped to a client-bound message.
     */
    private <T extends ModPacket> void add(ModNetwork.PacketType<T> t) {
        this.channel.messageBuilder(
                t.clazz(),
                t.direction() == ModNetwork.Direction.TO_SERVER
                        ? NetworkDirection.PLAY_TO_SERVER
                        : NetworkDirection.PLAY_TO_CLIENT)
            .encoder((msg, buf) -> msg.encode(buf))
            .decoder(buf -> t.decoder().apply(buf))
            .consumerMainThread((msg, ctx) -> msg.handle(ctx::getSender))
            .add();
    }

    @Override
    public void sendToServer(ModPacket packet) {
        channel.send(packet, PacketDistributor.SERVER.noArg());
    }

    @Override
    public void sendToPlayer(ServerPlayer player, ModPacket packet) {
        channel.send(packet, PacketDistributor.PLAYER.with(player));
    }

    @Override
    public ConfigBuilder configBuilder() {
        return new Builder();
    }

    /**
     * Thin adapter in which each call forwards to a single ForgeConfigSpec.Builder. The push, pop
     * and comment calls return this, so they can be chained before a define call.
     */
    private static final class Builder implements ConfigBuilder {
        private final ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();

        @Override
        public ConfigBuilder push(String path) {
            b.push(path);
            return this;
        }

        @Override
        public ConfigBuilder pop() {
            b.pop();
            return this;
        }

        @Override
        public ConfigBuilder comment(String... lines) {
            b.comment(lines);
            return this;
        }

        @Override
        public ConfigValue<Integer> defineInRange(String path, int def, int min, int max) {
            return wrap(b.defineInRange(path, def, min, max));
        }

        @Override
        public ConfigValue<Double> defineInRange(String path, double def, double min, double max) {
            return wrap(b.defineInRange(path, def, min, max));
        }

        @Override
        public ConfigValue<Boolean> define(String path, boolean def) {
            return wrap(b.define(path, def));
        }

        @Override
        public ConfigValue<List<? extends String>> defineStringList(String path,
                List<String> def, Predicate<Object> valid) {
            // Unlike defineList, this variant also accepts an empty list as a valid value.
            return wrap(b.defineListAllowEmpty(path, def, valid));
        }

        @Override
        public Object build() {
            return b.build();
        }

        /**
         * Returns a live view: get reads the Forge value on each call, set changes it in memory,
         * and save writes it back to the config file.
         */
        private static <T> ConfigValue<T> wrap(ForgeConfigSpec.ConfigValue<T> v) {
            return new ConfigValue<>() {
                @Override
                public T get() {
                    return v.get();
                }

                @Override
                public void set(T value) {
                    v.set(value);
                }

                @Override
                public void save() {
                    v.save();
                }
            };
        }
    }
}
