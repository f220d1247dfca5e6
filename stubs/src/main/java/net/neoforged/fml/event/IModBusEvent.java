// Stand-in for NeoForge 1.21.1 (not the real loader): marks events that belong on a mod's own bus.
package net.neoforged.fml.event;

public interface IModBusEvent {}
