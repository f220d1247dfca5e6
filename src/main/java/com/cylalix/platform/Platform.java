/*
 * Declares what common code needs from whichever mod loader is running: loader identity, config
 * and game directories, side and mod checks, packet sending in both directions, per-registry
 * registration and config building. Common code obtains the installed implementation through
 * Services.platform(), which throws until a loader has called Services.init.
 */
package com.cylalix.platform;

import com.cylalix.network.ModPacket;

import java.nio.file.Path;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;

/**
 * Contrato de la plataforma: todo lo que el código común necesita del
 * cargador de mods.
 */
public interface Platform {

    String loaderName();

    Path configDir();

    Path gameDir();

    boolean isClient();

    boolean isModLoaded(String modId);

    void sendToServer(ModPacket packet);

    void sendToPlayer(ServerPlayer player, ModPacket packet);

    <T> Registrar<T> registrar(ResourceKey<? extends Registry<T>> registryKey);

    ConfigBuilder configBuilder();

    /**
     * The registered object comes back as a Supplier rather than the object itself, because the
     * factory may run later; callers store the Supplier and call get() only once registration has
     * happened.
     */
    @FunctionalInterface
    interface Registrar<T> {
        <I extends T> Supplier<I> register(String name, Supplier<? extends I> factory);
    }
}
