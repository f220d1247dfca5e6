// Stand-in for NeoForge 1.21.1 (not the real loader): the client's connection events.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientPlayerNetworkEvent extends Event {
    /** The client leaves the world (fired at logout of the local player). */
    public static final class LoggingOut extends ClientPlayerNetworkEvent {}
}
