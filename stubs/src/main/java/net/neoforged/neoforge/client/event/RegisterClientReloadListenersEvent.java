// Stand-in for NeoForge 1.21.1 (not the real loader): client resource reload listener registration.
package net.neoforged.neoforge.client.event;

import java.util.List;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

public final class RegisterClientReloadListenersEvent extends Event implements IModBusEvent {
    private final List<ResourceManagerReloadListener> listeners;

    public RegisterClientReloadListenersEvent(List<ResourceManagerReloadListener> listeners) { this.listeners = listeners; }

    /**
     * Takes only ResourceManagerReloadListener, while NeoForge accepts any
     * PreparableReloadListener.
     */
    public void registerReloadListener(ResourceManagerReloadListener listener) { listeners.add(listener); }
}
