// Stand-in for Minecraft 1.21.1 (not the real game): the client's player, the twin of a server player (same UUID and
// name); each tick it copies the twin's position, rotation, sneaking and held stacks (the server's are authoritative).
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;

public class LocalPlayer extends net.minecraft.world.entity.player.Player {
    public final ClientPacketListener connection;
    private final ServerPlayer twin;

    public LocalPlayer(ClientLevel level, ServerPlayer twin) {
        super(level, twin.getName().getString());
        this.twin = twin;
        setUUID(twin.getUUID());
        connection = new ClientPacketListener(this, twin);
        copyTwin();
        level.addFreshEntity(this);
    }

    /** Client commands run with the twin's permission, as this player. */
    public CommandSourceStack createCommandSourceStack() { return twin.createCommandSourceStack().withEntity(this); }

    @Override
    public void tick() {
        super.tick();
        copyTwin();
    }

    private void copyTwin() {
        setPos(twin.getX(), twin.getY(), twin.getZ());
        setYRot(twin.getYRot());
        setXRot(twin.getXRot());
        setShiftKeyDown(twin.isShiftKeyDown());
        getInventory().selected = twin.getInventory().selected;
        setItemInHand(InteractionHand.MAIN_HAND, twin.getMainHandItem().copy());
        setItemInHand(InteractionHand.OFF_HAND, twin.getOffhandItem().copy());
    }
}
