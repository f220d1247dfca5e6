// Stand-in for Minecraft 1.21.1 (not the real game): the players logged into the server.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final List<ServerPlayer> players = new ArrayList<>();

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer p : players) if (p.getUUID().equals(id)) return p;
        return null;
    }

    /** Glue: logs the player in (it joins its level's entities). */
    public void addPlayer(ServerPlayer player) {
        players.add(player);
        player.serverLevel().addFreshEntity(player);
    }

    /** Glue: logs the player out (it leaves its level). */
    public void removePlayer(ServerPlayer player) {
        players.remove(player);
        player.discard();
    }
}
