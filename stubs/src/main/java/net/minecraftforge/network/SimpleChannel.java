// Stand-in for Forge 1.21.1 (not the real loader): a message channel over the host's in-process loopback (host.Loopback).
package net.minecraftforge.network;

import host.Loopback;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.network.CustomPayloadEvent;

public final class SimpleChannel {
    private final Map<Class<?>, Loopback.Route<?>> routes = new HashMap<>();

    SimpleChannel() {}

    public <T> MessageBuilder<T> messageBuilder(Class<T> type, NetworkDirection direction) {
        return new MessageBuilder<>(type, direction);
    }

    @SuppressWarnings("unchecked")
    public <T> void send(T message, PacketDistributor.PacketTarget target) {
        Loopback.Route<T> route = (Loopback.Route<T>) routes.get(message.getClass());
        if (route == null) throw new IllegalArgumentException("Unregistered message " + message.getClass().getName());
        Loopback.send(route, message, target.player());
    }

    public final class MessageBuilder<T> {
        private final Class<T> type;
        private final NetworkDirection direction;
        private BiConsumer<T, FriendlyByteBuf> encoder;
        private Function<FriendlyByteBuf, T> decoder;
        private BiConsumer<T, CustomPayloadEvent.Context> consumer;

        private MessageBuilder(Class<T> type, NetworkDirection direction) { this.type = type; this.direction = direction; }

        public MessageBuilder<T> encoder(BiConsumer<T, FriendlyByteBuf> encoder) { this.encoder = encoder; return this; }
        public MessageBuilder<T> decoder(Function<FriendlyByteBuf, T> decoder) { this.decoder = decoder; return this; }

        /** The consumer runs on the receiving side's main thread. */
        public MessageBuilder<T> consumerMainThread(BiConsumer<T, CustomPayloadEvent.Context> consumer) {
            this.consumer = consumer;
            return this;
        }

        public void add() {
            routes.put(type, new Loopback.Route<>(direction == NetworkDirection.PLAY_TO_SERVER, encoder, decoder,
                    (msg, player) -> consumer.accept(msg,
                            new CustomPayloadEvent.Context(player instanceof ServerPlayer sp ? sp : null))));
        }
    }
}
