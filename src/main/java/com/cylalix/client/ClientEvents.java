/*
 * Forwards Forge's client-only events to static methods on ClientHooks and adds no logic of its
 * own. One nested holder listens on the mod bus, which carries one-time setup, registration and
 * reload events. The other listens on the game bus, which carries commands, ticks, render stages,
 * logout and shutdown. For renderers and particles, ClientHooks receives a small registrar adapter
 * and calls it once per entry. Render-stage events are split by stage into three separate hooks.
 */
package com.cylalix.client;

import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.GameShuttingDownEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/** Cosas del lado cliente solamente: los eventos de Forge llevan a {@link ClientHooks}. */
public final class ClientEvents {

    /**
     * The constructor is private because the class only groups the two subscriber holders and is
     * never instantiated.
     */
    private ClientEvents() {
    }

    /**
     * Forge finds this holder through the annotation. Dist.CLIENT keeps it off dedicated servers,
     * where these client classes would not load.
     */
    @Mod.EventBusSubscriber(modid = "dj_nightclub", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class ModBus {

        private ModBus() {
        }

        @SubscribeEvent
        public static void onClientSetup(FMLClientSetupEvent event) {
            ClientHooks.onClientSetup();
        }

        @SubscribeEvent
        public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
            // An anonymous class, since a lambda cannot implement the generic register method.
            ClientHooks.registerRenderers(new ClientHooks.RendererRegistrar() {
                @Override
                public <T extends BlockEntity> void register(BlockEntityType<? extends T> type,
                        BlockEntityRendererProvider<T> provider) {
                    // The adapter captures this event, so each register call made by ClientHooks
                    // goes straight to Forge's renderer registration.
                    event.registerBlockEntityRenderer(type, provider);
                }
            });
        }

        @SubscribeEvent
        public static void registerParticles(RegisterParticleProvidersEvent event) {
            ClientHooks.registerParticles(new ClientHooks.ParticleRegistrar() {
                @Override
                public <T extends ParticleOptions> void register(ParticleType<T> type,
                        ParticleEngine.SpriteParticleRegistration<T> provider) {
                    // registerSpriteSet wires each particle type to a provider that receives the
                    // type's sprite set.
                    event.registerSpriteSet(type, provider);
                }
            });
        }

        /** Invalida el {@link com.cylalix.client.lighting.ColoredLightPass} en cada recarga de recursos. */
        @SubscribeEvent
        public static void registerReloadListeners(RegisterClientReloadListenersEvent event) {
            // The cast makes the lambda implement the synchronous reload listener. Its
            // resource-manager argument is ignored, and each reload simply calls the hook.
            event.registerReloadListener((ResourceManagerReloadListener) rm -> ClientHooks.onResourcesReloaded());
        }
    }

    /**
     * This holder is on the game bus, which carries the events that repeat during play, unlike the
     * one-time mod-bus events above.
     */
    @Mod.EventBusSubscriber(modid = "dj_nightclub", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
    public static final class ForgeBus {

        private ForgeBus() {
        }

        @SubscribeEvent
        public static void registerClientCommands(RegisterClientCommandsEvent event) {
            ClientHooks.registerClientCommands(event.getDispatcher());
        }

        @SubscribeEvent
        public static void onClientTick(TickEvent.ClientTickEvent.Post event) {
            // The Post variant runs once per client tick, after the game's own tick logic.
            ClientHooks.onClientTick();
        }

        @SubscribeEvent
        public static void onRenderStage(RenderLevelStageEvent event) {
            // The stage is read once and matched by identity against Forge's stage constants.
            RenderLevelStageEvent.Stage stage = event.getStage();

            // Forge fires AFTER_SKY before AFTER_BLOCK_ENTITIES in each frame, so the lights are
            // gathered before the pass below draws them. Every other stage is ignored.
            if (stage == RenderLevelStageEvent.Stage.AFTER_SKY) {
                // Only this hook receives the partial tick, the fraction of a tick elapsed when
                // the frame is drawn.
                ClientHooks.afterSky(event.getCamera(), event.getPartialTick());
            } else if (stage == RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES) {
                ClientHooks.afterBlockEntities(event.getCamera());
            } else if (stage == RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
                // Only the particle-stage hook receives the view frustum along with the camera.
                ClientHooks.afterParticles(event.getCamera(), event.getFrustum());
            }
        }

        /** Limpia todo lo dependiente del mundo/servidor al salir. */
        @SubscribeEvent
        public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
            // LoggingOut fires when the client leaves a world or server, so world-bound state can
            // be dropped before the next join.
            ClientHooks.onLogout();
        }

        /** Apaga el motor de audio al cerrar el juego. */
        @SubscribeEvent
        public static void onShutdown(GameShuttingDownEvent event) {
            // This runs once, as the game closes.
            ClientHooks.onShutdown();
        }
    }
}
