// Stand-in for Forge 1.21.1 (not the real loader): the game is quitting.
package net.minecraftforge.event;

import net.minecraftforge.eventbus.api.Event;

public final class GameShuttingDownEvent extends Event {}
