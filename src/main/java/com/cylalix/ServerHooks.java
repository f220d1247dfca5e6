/*
 * Static entry points that pass server events to the mod's handlers: command registration and
 * player login go to CylaLixCommands, and each server tick goes to ShareServer.
 */
package com.cylalix;

import com.cylalix.command.CylaLixCommands;
import com.cylalix.network.RateLimiter;
import com.cylalix.share.ShareServer;
import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Hooks comuns do servidor. */
public final class ServerHooks {
    private ServerHooks() {}

    public static void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
        CylaLixCommands.register(dispatcher);
    }

    public static void onServerTick(MinecraftServer server) {
        ShareServer.onServerTick(server);
    }

    public static void onPlayerLogin(ServerPlayer player) {
        CylaLixCommands.onLogin(player);
    }

    public static void onPlayerLogout(ServerPlayer player) {
        // On logout the player's UUID is handed to both RateLimiter and ShareServer so each can
        // drop its per-player entries.
        RateLimiter.onLogout(player.getUUID());
        ShareServer.onLogout(player.getUUID());
    }
}
