// Stand-in host (not the real Forge loader): boots a Forge mod and fires Forge's events.
package host;

import com.mojang.brigadier.CommandDispatcher;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.GameShuttingDownEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.registries.RegisterEvent;

public final class ForgeLoader implements Loader {
    private final IEventBus modBus = new EventBus();
    private final IEventBus game = MinecraftForge.EVENT_BUS;

    @Override
    public void boot(List<Class<?>> modClasses, Path gameDir) {
        FMLPaths.loadAbsolutePaths(gameDir);
        List<Class<?>> mods = Loader.annotated(modClasses, Mod.class);
        List<String> ids = new ArrayList<>(List.of("minecraft", "forge"));
        mods.forEach(c -> ids.add(c.getAnnotation(Mod.class).value()));
        ModList.of(ids);
        FMLJavaModLoadingContext context = new FMLJavaModLoadingContext(modBus);
        for (Class<?> c : mods) construct(c, context);
        for (Class<?> c : Loader.annotated(modClasses, Mod.EventBusSubscriber.class)) {
            Mod.EventBusSubscriber s = c.getAnnotation(Mod.EventBusSubscriber.class);
            if (Arrays.asList(s.value()).contains(Dist.CLIENT)) {
                (s.bus() == Mod.EventBusSubscriber.Bus.MOD ? modBus : game).register(c);
            }
        }
        Deferred.order().forEach(key -> modBus.post(new RegisterEvent(key)));
        List<Runnable> work = new ArrayList<>();
        modBus.post(new FMLCommonSetupEvent(work));
        work.forEach(Runnable::run);
        modBus.post(new FMLClientSetupEvent());
        modBus.post(new EntityRenderersEvent.RegisterRenderers());
        modBus.post(new RegisterParticleProvidersEvent(Minecraft.getInstance().particleEngine));
        List<ResourceManagerReloadListener> listeners = new ArrayList<>();
        modBus.post(new RegisterClientReloadListenersEvent(listeners));
        Loader.reload(listeners);
    }

    /** As Forge does: the constructor taking the loading context, else the no-argument one. */
    private static void construct(Class<?> c, FMLJavaModLoadingContext context) {
        try {
            try {
                Constructor<?> k = c.getDeclaredConstructor(FMLJavaModLoadingContext.class);
                k.setAccessible(true);
                k.newInstance(context);
            } catch (NoSuchMethodException e) {
                Constructor<?> k = c.getDeclaredConstructor();
                k.setAccessible(true);
                k.newInstance();
            }
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("Failed to construct mod " + c.getName(), e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot construct mod " + c.getName(), e);
        }
    }

    @Override
    public CommandDispatcher<CommandSourceStack> registerCommands(CommandDispatcher<CommandSourceStack> server) {
        game.post(new RegisterCommandsEvent(server));
        CommandDispatcher<CommandSourceStack> client = new CommandDispatcher<>();
        // This dispatcher is filled once at startup, whereas Forge posts the client command event
        // again each time the client receives the server's command tree, so a handler runs at
        // every login there.
        game.post(new RegisterClientCommandsEvent(client));
        return client;
    }

    @Override
    public void serverTick(MinecraftServer server, boolean post) {
        game.post(post ? new TickEvent.ServerTickEvent.Post(server) : new TickEvent.ServerTickEvent.Pre(server));
    }

    @Override
    public void clientTick(boolean post) {
        game.post(post ? new TickEvent.ClientTickEvent.Post() : new TickEvent.ClientTickEvent.Pre());
    }

    @Override
    public void renderLevel(Camera camera, Frustum frustum, Runnable blockEntities) {
        // Only three stages fire, each with partial tick 0, whereas Forge fires more per frame,
        // including solid, cutout, entity, translucent, weather and level stages, with the frame's
        // real partial tick.
        game.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_SKY, camera, 0f, frustum));
        blockEntities.run();
        game.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES, camera, 0f, frustum));
        game.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_PARTICLES, camera, 0f, frustum));
    }

    @Override
    public void login(ServerPlayer player) { game.post(new PlayerEvent.PlayerLoggedInEvent(player)); }

    /** The local player's client leaves first, then the server logs the player out. */
    @Override
    public void logout(ServerPlayer player) {
        if (Loader.isLocal(player)) game.post(new ClientPlayerNetworkEvent.LoggingOut());
        game.post(new PlayerEvent.PlayerLoggedOutEvent(player));
    }

    @Override
    public void shutdown() { game.post(new GameShuttingDownEvent()); }

    @Override
    public List<Class<?>> gameTestHolders(List<Class<?>> modClasses) {
        return Loader.annotated(modClasses, GameTestHolder.class);
    }

    /** Forge prefixes a template without a namespace with the holder's class name. */
    @Override
    public ResourceLocation testTemplate(Class<?> holder, Method test) {
        return Loader.template(holder.getAnnotation(GameTestHolder.class).value(), true, holder, test);
    }
}
