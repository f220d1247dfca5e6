// Stand-in for Minecraft 1.21.1 (not the real game): a player on the server (UUID from the name, operator or not).
package net.minecraft.server.level;

import java.util.Set;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    private final int permissionLevel;

    public ServerPlayer(ServerLevel level, String name, boolean operator) {
        super(level, name);
        server = level.getServer();
        permissionLevel = operator ? 4 : 0;
    }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }
    public MinecraftServer getServer() { return server; }

    public CommandSourceStack createCommandSourceStack() { return new CommandSourceStack(server, this, permissionLevel); }

    /** There is one level, so a teleport only moves and turns the player. */
    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
    }

    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<RelativeMovement> relative,
                              float yRot, float xRot) {
        teleportTo(level, x, y, z, yRot, xRot);
        return true;
    }
}
