// Stand-in for Forge 1.21.1 (not the real loader): base class of the events on Forge's buses.
package net.minecraftforge.eventbus.api;

public class Event {}
