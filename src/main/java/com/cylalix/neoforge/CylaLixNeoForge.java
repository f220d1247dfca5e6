package com.cylalix.neoforge;

import com.cylalix.CylaLix;
import com.cylalix.config.CylaLixConfig;
import com.cylalix.platform.Services;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

/** NeoForge entry point — a thin shell over {@link CylaLix#init()}. */
@Mod("dj_nightclub")
public final class CylaLixNeoForge {

    public CylaLixNeoForge(IEventBus modBus, ModContainer container) {
        NeoForgePlatform platform = new NeoForgePlatform();
        Services.init(platform);

        CylaLix.init();
        // registerAll attaches only the registers created so far, so it must run after
        // CylaLix.init.
        platform.registerAll(modBus);
        modBus.addListener(NeoForgePlatform::registerPayloads);
        // The client's mod-bus events go here; @EventBusSubscriber puts NeoForgeClientEvents on the
        // game bus, which refuses them.
        if (platform.isClient()) {
            modBus.addListener(NeoForgeClientEvents::onClientSetup);
            modBus.addListener(NeoForgeClientEvents::registerRenderers);
            modBus.addListener(NeoForgeClientEvents::registerParticles);
            modBus.addListener(NeoForgeClientEvents::registerReloadListeners);
        }

        // The casts hold only when the specs come from this platform's Builder, whose build()
        // returns a ModConfigSpec.
        container.registerConfig(ModConfig.Type.COMMON, (ModConfigSpec) CylaLixConfig.COMMON_SPEC,
                "dj_nightclub/common.toml");
        container.registerConfig(ModConfig.Type.CLIENT, (ModConfigSpec) CylaLixConfig.CLIENT_SPEC,
                "dj_nightclub/client.toml");
    }
}
