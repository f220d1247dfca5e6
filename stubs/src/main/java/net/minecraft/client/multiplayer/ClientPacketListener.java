// Stand-in for Minecraft 1.21.1 (not the real game): the client's connection: commands go to the client command
// dispatcher when it has the root (as Forge/NeoForge do), else to the integrated server as the player's twin.
package net.minecraft.client.multiplayer;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ClientPacketListener {
    private final LocalPlayer player;
    private final ServerPlayer twin;
    private CommandDispatcher<CommandSourceStack> clientCommands;

    public ClientPacketListener(LocalPlayer player, ServerPlayer twin) {
        this.player = player;
        this.twin = twin;
    }

    /** Glue: the client command dispatcher (from Loader.registerCommands). */
    public void hostClientCommands(CommandDispatcher<CommandSourceStack> dispatcher) { clientCommands = dispatcher; }

    /** A command without its leading slash. */
    public void sendCommand(String command) {
        if (clientCommands != null && clientCommands.getRoot().getChild(command.split(" ", 2)[0]) != null) {
            try {
                clientCommands.execute(command, player.createCommandSourceStack());
            } catch (CommandSyntaxException e) {
                player.sendSystemMessage(Component.literal(e.getMessage()));
            }
            return;
        }
        MinecraftServer server = twin.getServer();
        server.execute(() -> server.getCommands().performPrefixedCommand(twin.createCommandSourceStack(), command));
    }
}
