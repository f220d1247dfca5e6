// Stand-in host (not the real loaders): what the launcher asks of a mod loader (Forge or NeoForge).
package host;

import com.mojang.brigadier.CommandDispatcher;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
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

    void login(ServerPlayer player);

    void logout(ServerPlayer player);

    void shutdown();

    List<Class<?>> gameTestHolders(List<Class<?>> modClasses);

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
