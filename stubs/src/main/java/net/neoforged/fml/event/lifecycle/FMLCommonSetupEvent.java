// Stand-in for NeoForge 1.21.1 (not the real loader): common setup, on the mod bus.
package net.neoforged.fml.event.lifecycle;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public final class FMLCommonSetupEvent extends Event implements IModBusEvent {}
