package com.cylalix.command;

import com.cylalix.CylaLix;
import com.cylalix.item.LightRemoteItem;
import com.cylalix.registry.ModItems;
import com.mojang.brigadier.CommandDispatcher;

import java.lang.ref.WeakReference;
import java.util.Set;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;

/**
 * Comandos {@code /dj-nightclub}: familia de ayudantes para administradores.
 * Hoy expone la construccion de la sala de demostracion y, en singleplayer,
 * ofrece un modo "autodemo" de un solo uso para evaluar los efectos visuales
 * sin pasos previos.
 */
public final class CylaLixCommands {

    /** Centro de la sala autocargada (una sola vez por servidor). */
    private static BlockPos autodemoCenter;
    /** The server that room was built on; another world gets its own room. */
    private static WeakReference<MinecraftServer> autodemoServer = new WeakReference<>(null);

    private CylaLixCommands() {
    }

    /**
     * Registers /dj-nightclub demo. Only sources at gamemaster permission level (2) can see or run
     * the subcommand.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("dj-nightclub")
                .then(Commands.literal("demo")
                        .requires(source -> source.hasPermission(Commands.LEVEL_GAMEMASTERS)) // op
                        .executes(context -> {
                            // Throws when the source is the console or a command block, so the
                            // command fails there instead of building without a player to place.
                            ServerPlayer player = context.getSource().getPlayerOrException();
                            // The centre is 9 blocks north of the player. With HALF = 7 the room
                            // spans player z-16 to z-2 and its floor sits one block below the
                            // player's feet.
                            BlockPos center = player.blockPosition().offset(0, 0, -9);
                            DemoStage.build(player.serverLevel(), center);
                            DemoStage.placePlayer(player, player.serverLevel(), center);
                            context.getSource().sendSuccess(
                                    () -> Component.translatable("dj_nightclub.command.demo_built"), true);
                            return 1;
                        })));
    }

    /**
     * Autocarga opcional de la demo en singleplayer (solo se activa con
     * {@code -Ddj_nightclub.autodemo=true}): construye la sala una vez, la
     * amobla y teletransporta al jugador directamente a la sala. Solo actua en
     * singleplayer, y solo la primera vez que un jugador entra
     * (una segunda entrada solo lo vuelve a teletransportar,
     * sin reconstruir nada ni reentregar el mando).
     */
    public static void onLogin(ServerPlayer player) {
        // Reads a JVM system property. If it is absent or set to anything but "true", login does
        // nothing.
        if (!Boolean.getBoolean("dj_nightclub.autodemo")) {
            return;
        }
        // The static fields live as long as the process does. Any later login to the same server
        // is only moved 2.5 blocks east and south of the centre, facing yaw 160, with nothing
        // rebuilt.
        if (autodemoCenter != null && autodemoServer.get() == player.getServer()) {
            player.teleportTo(player.serverLevel(),
                    autodemoCenter.getX() + 2.5, autodemoCenter.getY(), autodemoCenter.getZ() + 2.5,
                    Set.of(), 160f, 10f);
            return;
        }
        if (player.getServer() == null || !player.getServer().isSingleplayer()) {
            return;
        }
        // The room is always built at y 120, whatever the player's height; the floor is at 119 and
        // the ceiling at 127.
        BlockPos center = new BlockPos(player.blockPosition().getX(), 120, player.blockPosition().getZ());
        DemoStage.build(player.serverLevel(), center);
        DemoStage.placePlayer(player, player.serverLevel(), center);
        // Set only after the build and placement, so a second login never builds a second room.
        autodemoCenter = center;
        autodemoServer = new WeakReference<>(player.getServer());

        ItemStack remote = new ItemStack(ModItems.LIGHT_REMOTE.get());
        // The remote is linked to the light controller, which build places at table.east(2), i.e.
        // centre + (2, 0, -4).
        LightRemoteItem.setLink(remote, center.offset(2, 0, -4),
                player.level().dimension().location());
        // Slot 1 is the second hotbar slot. The remote replaces whatever was there.
        player.getInventory().setItem(1, remote);
        player.setItemInHand(InteractionHand.MAIN_HAND,
                new ItemStack(ModItems.RGB_TORCH.get()));

        // Detiene el ciclo de dia para que la sala siga de noche.
        player.getServer().getGameRules()
                .getRule(GameRules.RULE_DAYLIGHT)
                .set(false, player.getServer());
        CylaLix.LOGGER.info("[autodemo] Sala de demostraci\u00f3n construida en {}", center);
    }
}
