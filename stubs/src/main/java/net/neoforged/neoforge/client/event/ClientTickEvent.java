// Stand-in for NeoForge 1.21.1 (not the real loader): client tick events, before (Pre) and after (Post) each tick.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientTickEvent extends Event {
    public static final class Pre extends ClientTickEvent {}

    public static final class Post extends ClientTickEvent {}
}
