// Stand-in for Forge 1.21.1 (not the real loader): client resource reload listener registration.
package net.minecraftforge.client.event;

import java.util.List;
import net.minecraftforge.eventbus.api.Event;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

public final class RegisterClientReloadListenersEvent extends Event {
    private final List<ResourceManagerReloadListener> listeners;

    public RegisterClientReloadListenersEvent(List<ResourceManagerReloadListener> listeners) { this.listeners = listeners; }

    public void registerReloadListener(ResourceManagerReloadListener listener) { listeners.add(listener); }
}
