// Stand-in host internals (not the real loaders): the in-process network loopback both loaders' channels use.
package host;

import io.netty.buffer.Unpooled;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/** A message is encoded into a FriendlyByteBuf and decoded at once, then handled at the receiving side's next tick. */
public final class Loopback {
    private Loopback() {}

    /** NeoForge's payload routes by payload type. */
    public static final Map<CustomPacketPayload.Type<?>, Route<?>> PAYLOADS = new HashMap<>();

    /** handler gets the message and the receiving side's player (the sender on the server, the local player on the client). */
    public record Route<T>(boolean toServer, BiConsumer<T, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, T> decoder, BiConsumer<T, Player> handler) {}

    /** Sends to the server when target is null, else to that player (printed as [to name] unless it is the local player). */
    public static <T> void send(Route<T> route, T message, ServerPlayer target) {
        if (route.toServer() != (target == null)) {
            throw new IllegalStateException(message.getClass().getName() + " is not registered for that direction");
        }
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        route.encoder().accept(message, buf);
        T copy = route.decoder().apply(buf);
        if (buf.readableBytes() > 0) {
            throw new IllegalStateException(message.getClass().getName() + " left " + buf.readableBytes() + " bytes unread");
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        if (target == null) {
            MinecraftServer server = mc.getSingleplayerServer();
            if (server == null) return;
            ServerPlayer sender = server.getPlayerList().getPlayer(mc.player.getUUID());
            server.execute(() -> route.handler().accept(copy, sender));
        } else if (target.getUUID().equals(mc.player.getUUID())) {
            Player local = mc.player;
            mc.execute(() -> route.handler().accept(copy, local));
        } else {
            System.out.println("[to " + target.getName().getString() + "] " + copy);
        }
    }
}
