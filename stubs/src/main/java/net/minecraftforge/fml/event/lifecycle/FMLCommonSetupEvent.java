// Stand-in for Forge 1.21.1 (not the real loader): common setup; enqueued work runs after the event, on the main thread.
package net.minecraftforge.fml.event.lifecycle;

import java.util.List;
import net.minecraftforge.eventbus.api.Event;

public final class FMLCommonSetupEvent extends Event {
    private final List<Runnable> work;

    public FMLCommonSetupEvent(List<Runnable> work) { this.work = work; }

    public void enqueueWork(Runnable task) { work.add(task); }
}
