// Stand-in host (not the real NeoForge loader): boots a NeoForge mod on the real net.neoforged:bus and fires NeoForge's events.
package host;

import com.mojang.brigadier.CommandDispatcher;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.GameShuttingDownEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

public final class NeoForgeLoader implements Loader {
    static {
        // The bus logs through log4j-api; without an implementation on the class path, use its simple logger.
        if (System.getProperty("log4j2.loggerContextFactory") == null) {
            System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        }
    }

    private final IEventBus modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
    private final IEventBus game = NeoForge.EVENT_BUS;

    @Override
    public void boot(List<Class<?>> modClasses, Path gameDir) {
        FMLPaths.loadAbsolutePaths(gameDir);
        List<Class<?>> mods = Loader.annotated(modClasses, Mod.class);
        List<String> ids = new ArrayList<>(List.of("minecraft", "neoforge"));
        mods.forEach(c -> ids.add(c.getAnnotation(Mod.class).value()));
        ModList.of(ids);
        for (Class<?> c : mods) construct(c, new ModContainer());
        for (Class<?> c : Loader.annotated(modClasses, EventBusSubscriber.class)) {
            if (Arrays.asList(c.getAnnotation(EventBusSubscriber.class).value()).contains(Dist.CLIENT)) subscribe(c);
        }
        Deferred.order().forEach(key -> modBus.post(new RegisterEvent(key)));
        // Both setup events run here one after the other on the calling thread, whereas NeoForge
        // dispatches them to mods in parallel. The InterMod events and FMLLoadCompleteEvent are
        // not fired here, though NeoForge fires them after setup.
        modBus.post(new FMLCommonSetupEvent());
        modBus.post(new FMLClientSetupEvent());
        modBus.post(new EntityRenderersEvent.RegisterRenderers());
        modBus.post(new RegisterParticleProvidersEvent(Minecraft.getInstance().particleEngine));
        List<ResourceManagerReloadListener> listeners = new ArrayList<>();
        modBus.post(new RegisterClientReloadListenersEvent(listeners));
        Loader.reload(listeners);
        Loopback.PAYLOADS.clear();
        modBus.post(new RegisterPayloadHandlersEvent());
    }

    /** As NeoForge does: the public constructor's parameters are filled by type (mod bus, container, dist). */
    private void construct(Class<?> c, ModContainer container) {
        Constructor<?> k = c.getConstructors()[0];
        Object[] args = Arrays.stream(k.getParameterTypes()).map(t -> t == IEventBus.class ? modBus
                : t == ModContainer.class ? container : t == Dist.class ? Dist.CLIENT : null).toArray();
        if (Arrays.asList(args).contains(null)) throw new IllegalStateException("Unsupported mod constructor " + k);
        try {
            k.newInstance(args);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("Failed to construct mod " + c.getName(), e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot construct mod " + c.getName(), e);
        }
    }

    /** Each static @SubscribeEvent method goes on the bus of its event: the mod bus for IModBusEvent, else the game bus. */
    private void subscribe(Class<?> c) {
        for (Method m : c.getMethods()) {
            SubscribeEvent s = m.getAnnotation(SubscribeEvent.class);
            if (s == null || !Modifier.isStatic(m.getModifiers())) continue;
            Class<?>[] params = m.getParameterTypes();
            if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
                throw new IllegalArgumentException("@SubscribeEvent method " + m + " must take one Event");
            }
            listen(IModBusEvent.class.isAssignableFrom(params[0]) ? modBus : game, s, params[0].asSubclass(Event.class), m);
        }
    }

    private static <T extends Event> void listen(IEventBus bus, SubscribeEvent s, Class<T> type, Method m) {
        bus.addListener(s.priority(), s.receiveCanceled(), type, e -> Loader.call(m, null, e));
    }

    @Override
    public CommandDispatcher<CommandSourceStack> registerCommands(CommandDispatcher<CommandSourceStack> server) {
        game.post(new RegisterCommandsEvent(server));
        CommandDispatcher<CommandSourceStack> client = new CommandDispatcher<>();
        game.post(new RegisterClientCommandsEvent(client));
        return client;
    }

    @Override
    public void serverTick(MinecraftServer server, boolean post) {
        game.post(post ? new ServerTickEvent.Post(server) : new ServerTickEvent.Pre(server));
    }

    @Override
    public void clientTick(boolean post) {
        game.post(post ? new ClientTickEvent.Post() : new ClientTickEvent.Pre());
    }

    @Override
    public void renderLevel(Camera camera, Frustum frustum, Runnable blockEntities) {
        // The partial tick is fixed at 0 here, whereas the game passes each frame's real partial
        // tick.
        DeltaTracker partialTick = ignoreFrozenGame -> 0f;
        // Only three stages fire here, whereas NeoForge fires other stages as well, such as
        // AFTER_ENTITIES and AFTER_TRANSLUCENT_BLOCKS.
        game.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_SKY, camera, partialTick, frustum));
        blockEntities.run();
        game.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES, camera, partialTick, frustum));
        game.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_PARTICLES, camera, partialTick, frustum));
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

    /** @PrefixGameTestTemplate on the method, else on the class, turns the class-name prefix off or on (on by default). */
    @Override
    public ResourceLocation testTemplate(Class<?> holder, Method test) {
        PrefixGameTestTemplate prefix = test.isAnnotationPresent(PrefixGameTestTemplate.class)
                ? test.getAnnotation(PrefixGameTestTemplate.class) : holder.getAnnotation(PrefixGameTestTemplate.class);
        return Loader.template(holder.getAnnotation(GameTestHolder.class).value(), prefix == null || prefix.value(),
                holder, test);
    }
}
