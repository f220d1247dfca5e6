/*
 * Forwards server-side Forge game-bus events to the loader-neutral ServerHooks: command
 * registration, the end of each server tick, and player login and logout. The annotation makes
 * Forge register these static handlers automatically, so nothing needs to be called by hand.
 */
package com.cylalix.forge;

import com.cylalix.ServerHooks;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Forge 事件总线订阅（服务器端）. */
@Mod.EventBusSubscriber(modid = "dj_nightclub", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ForgeEvents {
    private ForgeEvents() {}

    @SubscribeEvent
    public static void registerCommands(RegisterCommandsEvent event) {
        ServerHooks.registerCommands(event.getDispatcher());
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent.Post event) {
        // The Post phase fires once per server tick, after that tick's world updates have run.
        ServerHooks.onServerTick(event.getServer());
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Login and logout events carry a general Player, so only ServerPlayer instances reach
        // ServerHooks and any other player type is ignored.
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
