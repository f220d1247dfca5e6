// Stand-in for Forge 1.21.1 (not the real loader): client setup.
package net.minecraftforge.fml.event.lifecycle;

import net.minecraftforge.eventbus.api.Event;

public final class FMLClientSetupEvent extends Event {}
