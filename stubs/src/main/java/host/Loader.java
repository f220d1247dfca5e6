// Stand-in host (not the real loaders): what the launcher asks of a mod loader (Forge or NeoForge).
package host;

import com.mojang.brigadier.CommandDispatcher;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

public interface Loader {
    /** Constructs the @Mod class, registers subscribers, loads configs and fires the loading events. */
    void boot(List<Class<?>> modClasses, Path gameDir);

    /** Fires the server command registration on server, and the client one on a new dispatcher it returns. */
    CommandDispatcher<CommandSourceStack> registerCommands(CommandDispatcher<CommandSourceStack> server);

    void serverTick(MinecraftServer server, boolean post);

    void clientTick(boolean post);

    /** A frame's level stages on the game bus: AFTER_SKY, the block entities drawn, AFTER_BLOCK_ENTITIES, AFTER_PARTICLES. */
    void renderLevel(Camera camera, Frustum frustum, Runnable blockEntities);

    void login(ServerPlayer player);

    void logout(ServerPlayer player);

    void shutdown();

    List<Class<?>> gameTestHolders(List<Class<?>> modClasses);

    /** The structure template a game test runs on, named as this loader names it. */
    ResourceLocation testTemplate(Class<?> holder, Method test);

    /** Calls a listener method, passing on what it throws. */
    static void call(Method method, Object receiver, Object argument) {
        try {
            method.invoke(receiver, argument);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException r) throw r;
            if (e.getCause() instanceof Error err) throw err;
            throw new IllegalStateException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A template with a namespace stands as written; else it is in the holder's namespace, after the class name if prefixed. */
    static ResourceLocation template(String namespace, boolean prefix, Class<?> holder, Method test) {
        String template = test.getAnnotation(GameTest.class).template();
        if (template.contains(":")) return ResourceLocation.parse(template);
        return ResourceLocation.fromNamespaceAndPath(namespace,
                (prefix ? holder.getSimpleName().toLowerCase(Locale.ROOT) + "." : "") + template);
    }

    static List<Class<?>> annotated(List<Class<?>> classes, Class<? extends Annotation> annotation) {
        return classes.stream().filter(c -> c.isAnnotationPresent(annotation)).toList();
    }

    /** The client's first resource load: reload listeners get the resource manager. */
    static void reload(List<ResourceManagerReloadListener> listeners) {
        listeners.forEach(l -> l.onResourceManagerReload(Minecraft.getInstance().getResourceManager()));
    }

    static boolean isLocal(ServerPlayer player) {
        Minecraft mc = Minecraft.getInstance();
        return mc.player != null && mc.player.getUUID().equals(player.getUUID());
    }
}
