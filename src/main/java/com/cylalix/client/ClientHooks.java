/*
 * Static entry points that the client loader code calls at each stage: setup, renderer and
 * particle registration, command registration, every tick, three points in world rendering, logout
 * and shutdown. Each method forwards to the subsystem singletons and holds no state of its own.
 * The two registrar interfaces let the caller pass in its own registration API, so this class
 * names the types and providers without depending on how they are registered. Within a frame,
 * afterSky updates the colored lights before afterBlockEntities draws the light pass.
 */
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
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import net.minecraft.client.Camera;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * Bezeroaren erregistroak eta gertaeren deiak leku bakarrean.
 */
public final class ClientHooks {

    /**
     * Static holder only; it has no instances.
     */
    private ClientHooks() {
    }

    /**
     * The directory is logged and scanned only when ensureDirectory reports success; when it
     * returns false, nothing is scanned at startup.
     */
    public static void onClientSetup() {
        MusicLibrary lib = MusicLibrary.get();
        if (lib.ensureDirectory()) {
            CylaLix.LOGGER.info("Carpeta de música de DJ Nightclub: {}", lib.directory());
            lib.refresh();
        }
    }

    /**
     * Eight block entity types are bound here. Each constructor reference is the provider the
     * registrar calls when it builds a renderer for that type.
     */
    public static void registerRenderers(RendererRegistrar r) {
        r.register(ModBlockEntities.DJ_TABLE.get(), DJTableRenderer::new);
        r.register(ModBlockEntities.COLORED_LIGHT.get(), LightBlockRenderer::new);
        r.register(ModBlockEntities.DISCO_SPOTLIGHT.get(), SpotlightRenderer::new);
        r.register(ModBlockEntities.LASER.get(), NewLightRenderers.Laser::new);
        r.register(ModBlockEntities.FLOOR_PAD.get(), NewLightRenderers.FloorPad::new);
        r.register(ModBlockEntities.DISCO_BALL.get(), NewLightRenderers.DiscoBall::new);
        r.register(ModBlockEntities.SPEAKER.get(), NewLightRenderers.Speaker::new);
        r.register(ModBlockEntities.PYRO_MACHINE.get(), FlameJetRenderer::new);
    }

    /**
     * Each particle type gets a provider factory that receives the sprite set through the
     * registration callback.
     */
    public static void registerParticles(ParticleRegistrar r) {
        r.register(ModParticles.CONFETTI.get(), ConfettiParticle.Provider::new);
        r.register(ModParticles.STAGE_SMOKE.get(), StageSmokeParticle.Provider::new);
    }

    /** Baliabideak birkargatzean argi-pasea suntsitzen da. */
    public static void onResourcesReloaded() {
        ColoredLightPass.destroy();
    }

    /**
     * Bezero aldeko komandoa: zerbitzari bat konfiantzazko ostalarien artean sartzen du.
     */
    public static void registerClientCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Builds the command "dj-nightclub-client permitir <servidor>". Brigadier's word() takes
        // one unquoted token, so dotted host names parse but a value with a colon, as in
        // host:port, is rejected before the command runs.
        dispatcher.register(Commands.literal("dj-nightclub-client")
                .then(Commands.literal("permitir")
                        .then(Commands.argument("servidor", StringArgumentType.word())
                                .executes(ctx -> {
                                    String host = StringArgumentType.getString(ctx, "servidor");
                                    TrustedHosts.trust(host);
                                    // The false flag keeps the confirmation from being broadcast
                                    // to other operators, and returning 1 reports one successful
                                    // execution.
                                    ctx.getSource().sendSuccess(() ->
                                            Component.translatable("dj_nightclub.chat.url_allowed", host), false);
                                    return 1;
                                }))));
    }

    /** Bezeroaren tikea. */
    public static void onClientTick() {
        ShareClient.tick();
        // Only the audio sync is guarded. A runtime failure there is logged and the tick still
        // reaches DevAutomation, while an exception from ShareClient.tick propagates.
        try {
            ClientAudioSync.tick();
        } catch (RuntimeException e) {
            CylaLix.LOGGER.error("Error sincronizando el audio de DJ Nightclub", e);
        }
        DevAutomation.onTick();
    }

    /** Zeruaren ondoren: argi dinamikoak eguneratzen dira. */
    public static void afterSky(Camera camera, float partialTick) {
        ColoredLightManager.update(camera, partialTick);
    }

    /** Bloke-entitate guztien ondoren: argi koloredunen pasea. */
    public static void afterBlockEntities(Camera camera) {
        // conjugate(dest) writes into the new quaternion and leaves the camera's rotation
        // untouched. For a unit rotation the conjugate is the inverse, so the matrix is a pure
        // view rotation with no translation.
        Quaternionf rot = camera.rotation().conjugate(new Quaternionf());
        ColoredLightPass.render(new Matrix4f().rotation(rot));
    }

    /** Partikulen ondoren: izpiak eta munduko gainjarriak. */
    public static void afterParticles(Camera camera, Frustum frustum) {
        // Beams are drawn before the overlays, so the overlays land on top of them.
        BeamRenderer.render(camera, frustum);
        WorldOverlays.render(camera);
    }

    public static void onLogout() {
        // Audio channels are queued for release first. The tracked entities, lights, overlays and
        // share state are then cleared so that nothing from the old world carries into the next
        // one.
        AudioEngine.get().releaseAll();
        ClientTrackedBlockEntities.clear();
        ColoredLightManager.clear();
        WorldOverlays.clear();
        ShareClient.clear();
    }

    public static void onShutdown() {
        // Unlike releaseAll, this stops the audio thread and the loader, so the engine is finished
        // after it runs.
        AudioEngine.get().shutdown();
    }

    /** Bloke-entitateen marrazkiak erregistratzeko. */
    public interface RendererRegistrar {
        <T extends BlockEntity> void register(BlockEntityType<? extends T> type,
                                              BlockEntityRendererProvider<T> provider);
    }

    /** Partikulen hornitzaileak erregistratzeko. */
    public interface ParticleRegistrar {
        <T extends ParticleOptions> void register(ParticleType<T> type,
                                                  ParticleEngine.SpriteParticleRegistration<T> provider);
    }
}
