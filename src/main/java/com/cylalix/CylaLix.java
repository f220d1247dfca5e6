package com.cylalix;

import com.cylalix.platform.Services;
import com.cylalix.registry.ModBlockEntities;
import com.cylalix.registry.ModBlocks;
import com.cylalix.registry.ModCreativeTabs;
import com.cylalix.registry.ModItems;
import com.cylalix.registry.ModParticles;
import com.cylalix.util.ModPaths;
import com.mojang.logging.LogUtils;

import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;

/**
 * Ponto de entrada comum do mod. {@link #init()} prepara os registros e informa o loader em uso
 * via {@link Services}.
 */
public final class CylaLix {
    public static final String MODID = "dj_nightclub";
    public static final Logger LOGGER = LogUtils.getLogger();

    private CylaLix() {}

    public static void init() {
        // Runs before any registry class is referenced below, so it happens ahead of their static
        // initialisation.
        ModPaths.migrate();
        // Referenciar as classes garante que a inicialização estática preencha
        // os registros.
        Object[] registries = {
                ModBlocks.BLOCKS,
                ModItems.ITEMS,
                ModBlockEntities.BLOCK_ENTITIES,
                ModCreativeTabs.TABS,
                ModParticles.PARTICLES
        };
        LOGGER.info("DJ Nightclub para {}: {} registros preparados", Services.platform().loaderName(),
                registries.length);
    }

    /** Helper para criar um ResourceLocation deste mod. */
    public static ResourceLocation id(String path) {
        // Example: id("rgb_torch") gives "dj_nightclub:rgb_torch". Invalid path characters make
        // ResourceLocation throw.
        return ResourceLocation.fromNamespaceAndPath(MODID, path);
    }
}
