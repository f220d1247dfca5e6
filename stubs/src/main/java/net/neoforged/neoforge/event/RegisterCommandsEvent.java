// Stand-in for NeoForge 1.21.1 (not the real loader): server command registration.
package net.neoforged.neoforge.event;

import com.mojang.brigadier.CommandDispatcher;
import net.neoforged.bus.api.Event;
import net.minecraft.commands.CommandSourceStack;

/**
 * Unlike NeoForge, this stub has no getCommandSelection or getBuildContext.
 */
public final class RegisterCommandsEvent extends Event {
    private final CommandDispatcher<CommandSourceStack> dispatcher;

    public RegisterCommandsEvent(CommandDispatcher<CommandSourceStack> dispatcher) { this.dispatcher = dispatcher; }

    public CommandDispatcher<CommandSourceStack> getDispatcher() { return dispatcher; }
}
