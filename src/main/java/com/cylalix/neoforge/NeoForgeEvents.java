/*
 * Forwards NeoForge game-bus events into ServerHooks: command registration, the end of each server
 * tick, and player login and logout. No dist is set on the subscriber, so it is registered on both
 * client and dedicated server.
 */
package com.cylalix.neoforge;

import com.cylalix.ServerHooks;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** NeoForge event glue — forwards engine events into {@link ServerHooks}. */
@EventBusSubscriber(modid = "dj_nightclub")
public final class NeoForgeEvents {
    private NeoForgeEvents() {
    }

    @SubscribeEvent
    public static void registerCommands(RegisterCommandsEvent event) {
        ServerHooks.registerCommands(event.getDispatcher());
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        ServerHooks.onServerTick(event.getServer());
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // The event's entity is a general Player. Only ServerPlayer instances are forwarded, and
        // any other player is skipped.
        if (event.getEntity() instanceof ServerPlayer player) {
            ServerHooks.onPlayerLogin(player);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            ServerHooks.onPlayerLogout(player);
        }
    }
}
