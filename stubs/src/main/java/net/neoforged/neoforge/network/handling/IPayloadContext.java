// Stand-in for NeoForge 1.21.1 (not the real loader): the context a payload is handled with.
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** The sender on the server, the local player on the client. */
    Player player();
}
