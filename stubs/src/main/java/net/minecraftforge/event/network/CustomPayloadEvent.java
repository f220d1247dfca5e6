// Stand-in for Forge 1.21.1 (not the real loader): holder of the context a channel message is handled with.
package net.minecraftforge.event.network;

import net.minecraft.server.level.ServerPlayer;

public final class CustomPayloadEvent {
    private CustomPayloadEvent() {}

    public static final class Context {
        private final ServerPlayer sender;

        public Context(ServerPlayer sender) { this.sender = sender; }

        /** The sending player for messages to the server; null on the client. */
        public ServerPlayer getSender() { return sender; }
    }
}
