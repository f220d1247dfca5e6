/*
 * Forwards NeoForge client events into ClientHooks, turning each event's own registration API into
 * the shared registrar interfaces that ClientHooks calls. The four methods without @SubscribeEvent
 * (setup, renderers, particles, reload listeners) are added to the mod bus by the entry point. The
 * annotated ones reach the game bus through the class-level subscriber, which the value
 * Dist.CLIENT limits to the physical client. The render-stage handler picks three of the per-frame
 * stages and sends each to its own ClientHooks entry with the camera data that stage needs.
 */
package com.cylalix.neoforge;

import com.cylalix.client.ClientHooks;

import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.event.GameShuttingDownEvent;

/** NeoForge client-side glue — forwards engine events into {@link ClientHooks}. */
@EventBusSubscriber(modid = "dj_nightclub", value = Dist.CLIENT)
public final class NeoForgeClientEvents {
    private NeoForgeClientEvents() {
    }

    // This and the next three take mod-bus events; CylaLixNeoForge adds them to the mod bus.
    public static void onClientSetup(FMLClientSetupEvent event) {
        ClientHooks.onClientSetup();
    }

    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // ClientHooks calls register on this anonymous adapter, and each call is handed straight
        // to the event's registerBlockEntityRenderer with the same type and provider.
        ClientHooks.registerRenderers(new ClientHooks.RendererRegistrar() {
            @Override
            public <T extends BlockEntity> void register(BlockEntityType<? extends T> type,
                    BlockEntityRendererProvider<T> provider) {
                event.registerBlockEntityRenderer(type, provider);
            }
        });
    }

    public static void registerParticles(RegisterParticleProvidersEvent event) {
        ClientHooks.registerParticles(new ClientHooks.ParticleRegistrar() {
            @Override
            public <T extends ParticleOptions> void register(
                    ParticleType<T> type,
                    ParticleEngine.SpriteParticleRegistration<T> provider) {
                // registerSpriteSet ties each particle type to a provider that is built from that
                // type's sprite set.
                event.registerSpriteSet(type, provider);
            }
        });
    }

    public static void registerReloadListeners(RegisterClientReloadListenersEvent event) {
        // The cast turns the lambda into a single-method reload listener. The resource manager
        // argument is ignored, so ClientHooks.onResourcesReloaded runs with no arguments on each
        // client resource reload.
        event.registerReloadListener((ResourceManagerReloadListener) rm ->
                ClientHooks.onResourcesReloaded());
    }

    @SubscribeEvent
    public static void registerClientCommands(RegisterClientCommandsEvent event) {
        ClientHooks.registerClientCommands(event.getDispatcher());
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        // The Post variant fires once per client tick, after that tick's own processing.
        ClientHooks.onClientTick();
    }

    @SubscribeEvent
    public static void onRenderStage(RenderLevelStageEvent event) {
        // This event fires once per stage in every frame. Only the three stages below are handled,
        // and every other stage falls through with nothing done.
        var stage = event.getStage();
        if (stage == RenderLevelStageEvent.Stage.AFTER_SKY) {
            // Passes the frame's partial-tick fraction so sky rendering can place things between
            // two game ticks.
            ClientHooks.afterSky(event.getCamera(), event.getPartialTick().getGameTimeDeltaPartialTick(false));
        } else if (stage == RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES) {
            ClientHooks.afterBlockEntities(event.getCamera());
        } else if (stage == RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            ClientHooks.afterParticles(event.getCamera(), event.getFrustum());
        }
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Fires when the client player leaves a world or server.
        ClientHooks.onLogout();
    }

    @SubscribeEvent
    public static void onShutdown(GameShuttingDownEvent event) {
        ClientHooks.onShutdown();
    }
}
