/*
 * Holds the list of the mod's packet types, each with its payload id, class, direction and
 * decoder, and passes sending on to the platform layer. The static block registers each packet
 * when the class loads. types() exposes them in that order, and type(Class) looks one up by class,
 * which is how ModPacket.type() resolves its payload id. sendToServer and sendToPlayer only
 * forward to Services.platform().
 */
package com.cylalix.network;

import com.cylalix.CylaLix;
import com.cylalix.platform.Services;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

/**
 * Registro central de paquetes. Para añadir uno nuevo:
 * 1) crear la clase; 2) declararla aquí con dirección y decodificador.
 */
public final class ModNetwork {
    public static final int PROTOCOL_VERSION = 6;

    private ModNetwork() {}

    /**
     * Records which side sends a packet; handle runs on the receiving side, the server for
     * TO_SERVER and the client for TO_CLIENT.
     */
    public enum Direction { TO_SERVER, TO_CLIENT }

    /**
     * Ties a payload type to its record class and to the static decode method that rebuilds the
     * record from the buffer.
     */
    public record PacketType<T extends ModPacket>(CustomPacketPayload.Type<T> type, Class<T> clazz,
                                                  Direction direction, Function<FriendlyByteBuf, T> decoder) {}

    /**
     * TYPES keeps registration order and would keep duplicates, while BY_CLASS holds one entry per
     * class; registering a class twice would leave two list entries but only the later one in the
     * map.
     */
    private static final List<PacketType<?>> TYPES = new ArrayList<>();
    private static final Map<Class<?>, PacketType<?>> BY_CLASS = new HashMap<>();

    private static <T extends ModPacket> void add(String name, Class<T> clazz, Direction dir,
                                                  Function<FriendlyByteBuf, T> decoder) {
        // The payload id comes from CylaLix.id(name), so every name passed to add must be
        // distinct.
        PacketType<T> t = new PacketType<>(new CustomPacketPayload.Type<>(CylaLix.id(name)), clazz, dir, decoder);
        TYPES.add(t);
        BY_CLASS.put(clazz, t);
    }

    static {
        // Registration runs in the static initializer, so it finishes before any packet's type()
        // can reach the lookup, because type() goes through this class.
        add("deck_action", DeckActionPacket.class, Direction.TO_SERVER, DeckActionPacket::decode);
        add("mixer", MixerPacket.class, Direction.TO_SERVER, MixerPacket::decode);
        add("channel", ChannelPacket.class, Direction.TO_SERVER, ChannelPacket::decode);
        add("light_config", LightConfigPacket.class, Direction.TO_SERVER, LightConfigPacket::decode);
        add("controller_refresh", ControllerPackets.Refresh.class, Direction.TO_SERVER, ControllerPackets.Refresh::decode);
        add("controller_set_light", ControllerPackets.SetLight.class, Direction.TO_SERVER, ControllerPackets.SetLight::decode);
        add("controller_apply_preset", ControllerPackets.ApplyPreset.class, Direction.TO_SERVER, ControllerPackets.ApplyPreset::decode);
        add("controller_set_type", ControllerPackets.SetType.class, Direction.TO_SERVER, ControllerPackets.SetType::decode);
        add("controller_renumber", ControllerPackets.Renumber.class, Direction.TO_SERVER, ControllerPackets.Renumber::decode);
        add("controller_pyro", ControllerPackets.Pyro.class, Direction.TO_SERVER, ControllerPackets.Pyro::decode);
        add("scratch", ScratchPackets.Scratch.class, Direction.TO_SERVER, ScratchPackets.Scratch::decode);
        // Relay and the other TO_CLIENT entries are decoded on the client; the share transfer
        // alternates direction between requests and chunks.
        add("scratch_relay", ScratchPackets.Relay.class, Direction.TO_CLIENT, ScratchPackets.Relay::decode);
        add("share_request_upload", SharePackets.RequestUpload.class, Direction.TO_CLIENT, SharePackets.RequestUpload::decode);
        add("share_upload_chunk", SharePackets.UploadChunk.class, Direction.TO_SERVER, SharePackets.UploadChunk::decode);
        add("share_request_download", SharePackets.RequestDownload.class, Direction.TO_SERVER, SharePackets.RequestDownload::decode);
        add("share_download_chunk", SharePackets.DownloadChunk.class, Direction.TO_CLIENT, SharePackets.DownloadChunk::decode);
        add("light_group", LightGroupPacket.class, Direction.TO_SERVER, LightGroupPacket::decode);
    }

    /** Tipos de paquete registrados, en orden de registro. */
    public static List<PacketType<?>> types() {
        // The view is read-only but backed by TYPES, so it reflects the list itself rather than a
        // copy.
        return Collections.unmodifiableList(TYPES);
    }

    public static <T extends ModPacket> PacketType<T> type(Class<T> clazz) {
        PacketType<?> t = BY_CLASS.get(clazz);
        // A packet class missing from the static block fails here, including through
        // ModPacket.type(), instead of yielding null.
        if (t == null) throw new IllegalArgumentException("Paquete no registrado: " + clazz.getName());
        // The unchecked cast holds because add stores each PacketType under the same class it was
        // built with.
        @SuppressWarnings("unchecked") PacketType<T> typed = (PacketType<T>) t;
        return typed;
    }

    /** Envía un paquete desde el cliente al servidor. */
    public static void sendToServer(ModPacket packet) {
        Services.platform().sendToServer(packet);
    }

    /** Envía un paquete desde el servidor a un jugador. */
    public static void sendToPlayer(ServerPlayer player, ModPacket packet) {
        Services.platform().sendToPlayer(player, packet);
    }
}
