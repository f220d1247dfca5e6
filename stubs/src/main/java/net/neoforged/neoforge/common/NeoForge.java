// Stand-in for NeoForge 1.21.1 (not the real loader): holder of the game event bus (the real net.neoforged:bus library).
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.IModBusEvent;

public final class NeoForge {
    private NeoForge() {}

    public static final IEventBus EVENT_BUS = BusBuilder.builder().classChecker(type -> {
        if (IModBusEvent.class.isAssignableFrom(type)) {
            throw new IllegalArgumentException(type.getName() + " belongs on a mod bus, not NeoForge.EVENT_BUS");
        }
    }).build();
}
