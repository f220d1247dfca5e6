package com.cylalix.client;

import com.cylalix.CylaLix;
import com.cylalix.block.entity.ClientTrackedBlockEntities;
import com.cylalix.client.audio.AudioEngine;
import com.cylalix.client.audio.ClientAudioSync;
import com.cylalix.client.external.TrustedHosts;
import com.cylalix.client.library.MusicLibrary;
import com.cylalix.client.lighting.ColoredLightManager;
import com.cylalix.client.lighting.ColoredLightPass;
import com.cylalix.client.pyro.ConfettiParticle;
import com.cylalix.client.pyro.StageSmokeParticle;
import com.cylalix.client.render.BeamRenderer;
import com.cylalix.client.render.DJTableRenderer;
import com.cylalix.client.render.FlameJetRenderer;
import com.cylalix.client.render.LightBlockRenderer;
import com.cylalix.client.render.NewLightRenderers;
import com.cylalix.client.render.SpotlightRenderer;
import com.cylalix.client.render.WorldOverlays;
import com.cylalix.client.share.ShareClient;
import com.cylalix.registry.ModBlockEntities;
import com.cylalix.registry.ModParticles;
import com.mojang.brigadier.arguments.StringArgumentType;

import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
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

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/** Cosas del lado cliente solamente. */
public final class ClientEvents {

    private ClientEvents() {
    }

    /**
     * Dist.CLIENT means these subscribers are registered only on the client.
     */
    @Mod.EventBusSubscriber(modid = "dj_nightclub", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class ModBus {

        private ModBus() {
        }

        @SubscribeEvent
        public static void onClientSetup(FMLClientSetupEvent event) {
            MusicLibrary lib = MusicLibrary.get();
            // The library is refreshed only when ensureDirectory reports success; otherwise
            // nothing is logged or loaded.
            if (lib.ensureDirectory()) {
                CylaLix.LOGGER.info("Carpeta de música de DJ Nightclub: {}", lib.directory());
                lib.refresh();
            }
        }

        @SubscribeEvent
        public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
            event.registerBlockEntityRenderer(ModBlockEntities.DJ_TABLE.get(), DJTableRenderer::new);
            event.registerBlockEntityRenderer(ModBlockEntities.COLORED_LIGHT.get(), LightBlockRenderer::new);
            event.registerBlockEntityRenderer(ModBlockEntities.DISCO_SPOTLIGHT.get(), SpotlightRenderer::new);

            event.registerBlockEntityRenderer(ModBlockEntities.LASER.get(), NewLightRenderers.Laser::new);
            event.registerBlockEntityRenderer(ModBlockEntities.FLOOR_PAD.get(), NewLightRenderers.FloorPad::new);
            event.registerBlockEntityRenderer(ModBlockEntities.DISCO_BALL.get(), NewLightRenderers.DiscoBall::new);
            event.registerBlockEntityRenderer(ModBlockEntities.SPEAKER.get(), NewLightRenderers.Speaker::new);
            event.registerBlockEntityRenderer(ModBlockEntities.PYRO_MACHINE.get(), FlameJetRenderer::new);
        }

        @SubscribeEvent
        public static void registerParticles(RegisterParticleProvidersEvent event) {
            event.registerSpriteSet(ModParticles.CONFETTI.get(), ConfettiParticle.Provider::new);
            event.registerSpriteSet(ModParticles.STAGE_SMOKE.get(), StageSmokeParticle.Provider::new);
        }

        /** Invalida el {@link ColoredLightPass} en cada recarga de recursos. */
        @SubscribeEvent
        public static void registerReloadListeners(RegisterClientReloadListenersEvent event) {
            // The cast picks the single-method listener interface for the lambda.
            event.registerReloadListener((ResourceManagerReloadListener) rm -> ColoredLightPass.destroy());
        }
    }

    /**
     * Game events go on the FORGE bus; setup and registration events go on the MOD bus.
     */
    @Mod.EventBusSubscriber(modid = "dj_nightclub", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
    public static final class ForgeBus {

        private ForgeBus() {
        }

        @SubscribeEvent
        public static void registerClientCommands(RegisterClientCommandsEvent event) {
            event.getDispatcher().register(Commands.literal("dj-nightclub-client")
                    .then(Commands.literal("permitir")
                            .then(Commands.argument("servidor", StringArgumentType.word())
                                    .executes(ctx -> {
                                        String host = StringArgumentType.getString(ctx, "servidor");
                                        TrustedHosts.trust(host);
                                        ctx.getSource().sendSuccess(() -> Component.translatable(
                                                "dj_nightclub.chat.url_allowed", host), false);
                                        // Brigadier treats 1 as one successful execution.
                                        return 1;
                                    }))));
        }

        @SubscribeEvent
        public static void onClientTick(TickEvent.ClientTickEvent.Post event) {
            // This call is outside the try, so an exception from it also skips the audio sync for
            // this tick.
            ShareClient.tick();
            // Los fallos puntuales no matan la sync.
            try {
                ClientAudioSync.tick();
            } catch (RuntimeException e) {
                CylaLix.LOGGER.error("Error sincronizando el audio de DJ Nightclub", e);
            }
        }

        @SubscribeEvent
        public static void onRenderStage(RenderLevelStageEvent event) {
            RenderLevelStageEvent.Stage stage = event.getStage();

            // Forge fires AFTER_SKY before AFTER_BLOCK_ENTITIES in each frame, so the lights are
            // gathered before the pass below draws them. Each call handles one stage, hence the
            // early returns.
            if (stage == RenderLevelStageEvent.Stage.AFTER_SKY) {
                // Reúne las luces de colores para este frame.
                ColoredLightManager.update(event.getCamera(), event.getPartialTick());
                return;
            }

            if (stage == RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES) {
                // Pase de luces de colores con la rotación inversa de la cámara.
                var cam = event.getCamera();
                // conjugate writes into a fresh quaternion, so the camera's own rotation is left
                // untouched. For a unit rotation the conjugate is its inverse.
                Quaternionf rot = cam.rotation().conjugate(new Quaternionf());
                // Despite the name, this matrix holds only the inverse camera rotation, with no
                // projection or translation.
                Matrix4f projInv = new Matrix4f().rotation(rot);
                ColoredLightPass.render(projInv);
                return;
            }

            // Every stage other than the three handled here is ignored.
            if (stage != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;

            // Haces de luz y superposiciones del mundo.
            BeamRenderer.render(event.getCamera(), event.getFrustum());
            WorldOverlays.render(event.getCamera());
        }

        /** Limpia todo lo dependiente del mundo/servidor al salir. */
        @SubscribeEvent
        public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
            // Clears per-connection state so the next world starts empty. The audio engine itself
            // stays alive until shutdown.
            AudioEngine.get().releaseAll();
            ClientTrackedBlockEntities.clear();
            ColoredLightManager.clear();
            WorldOverlays.clear();
            ShareClient.clear();
        }

        /** Apaga el motor de audio al cerrar el juego. */
        @SubscribeEvent
        public static void onShutdown(GameShuttingDownEvent event) {
            AudioEngine.get().shutdown();
        }
    }
}
