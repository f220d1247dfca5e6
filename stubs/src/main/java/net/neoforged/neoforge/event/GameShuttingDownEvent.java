// Stand-in for NeoForge 1.21.1 (not the real loader): the game is quitting.
package net.neoforged.neoforge.event;

import net.neoforged.bus.api.Event;

public final class GameShuttingDownEvent extends Event {}
