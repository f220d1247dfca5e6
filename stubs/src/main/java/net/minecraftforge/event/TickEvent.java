// Stand-in for Forge 1.21.1 (not the real loader): tick events, fired before (Pre) and after (Post) each tick.
package net.minecraftforge.event;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.eventbus.api.Event;

public abstract class TickEvent extends Event {
    public abstract static class ServerTickEvent extends TickEvent {
        private final MinecraftServer server;

        protected ServerTickEvent(MinecraftServer server) { this.server = server; }

        public MinecraftServer getServer() { return server; }

        public static final class Pre extends ServerTickEvent {
            public Pre(MinecraftServer server) { super(server); }
        }

        public static final class Post extends ServerTickEvent {
            public Post(MinecraftServer server) { super(server); }
        }
    }

    public abstract static class ClientTickEvent extends TickEvent {
        public static final class Pre extends ClientTickEvent {}

        public static final class Post extends ClientTickEvent {}
    }
}
