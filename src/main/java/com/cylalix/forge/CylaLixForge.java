/*
 * Forge entry point for the "dj_nightclub" mod. The constructor first installs a ForgePlatform
 * into Services, then runs the shared init. It then binds the platform's deferred registers and
 * the setup listener to the mod bus and registers both config files. Network channels are built
 * later, during common setup.
 */
package com.cylalix.forge;

import com.cylalix.CylaLix;
import com.cylalix.config.CylaLixConfig;
import com.cylalix.platform.Services;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

@Mod("dj_nightclub")
public final class CylaLixForge {
    private final ForgePlatform platform = new ForgePlatform();

    public CylaLixForge(FMLJavaModLoadingContext context) {
        Services.init(platform);
        CylaLix.init();

        IEventBus modBus = context.getModEventBus();
        // Binds only the registers already created through registrar calls, so this must follow
        // the shared init that requests them.
        platform.registerAll(modBus);
        modBus.addListener(this::commonSetup);

        // The cast holds only if the spec came from ForgePlatform's config builder, whose build
        // returns a ForgeConfigSpec.
        context.registerConfig(ModConfig.Type.COMMON, (ForgeConfigSpec) CylaLixConfig.COMMON_SPEC,
                "dj_nightclub/common.toml");
        context.registerConfig(ModConfig.Type.CLIENT, (ForgeConfigSpec) CylaLixConfig.CLIENT_SPEC,
                "dj_nightclub/client.toml");
    }

    private void commonSetup(FMLCommonSetupEvent event) {
        // enqueueWork defers channel creation to the main thread after the parallel setup phase.
        event.enqueueWork(platform::registerNetwork);
    }
}
