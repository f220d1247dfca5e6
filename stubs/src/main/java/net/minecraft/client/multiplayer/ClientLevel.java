// Stand-in for Minecraft 1.21.1 (not the real game): the client's copy of the server level. Every server block change
// or block update is applied at the next client tick: the state (block entities created/removed by setBlock, with
// onLoad/setRemoved) and the server block entity's update packet or tag loaded into the client copy.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.ChunkSource;

public class ClientLevel extends Level {
    private final ServerLevel source;
    private final ChunkSource chunkSource = new ChunkSource();
    private final Set<Long> pending = new LinkedHashSet<>();

    public ClientLevel(ServerLevel source) {
        super(true);
        this.source = source;
        source.hostMirror(pending::add);
    }

    @Override public ChunkSource getChunkSource() { return chunkSource; }

    public List<Player> players() {
        List<Player> out = new ArrayList<>();
        for (Entity e : entities()) if (e instanceof Player p) out.add(p);
        return out;
    }

    @Override
    public void addParticle(ParticleOptions p, double x, double y, double z, double dx, double dy, double dz) {
        Minecraft.getInstance().particleEngine.createParticle(p, x, y, z, dx, dy, dz);
    }

    /** Glue: applies the server's changes, then ticks (time follows the server, client tickers, entities). */
    @Override
    public void tick() {
        List<Long> changed = new ArrayList<>(pending);
        pending.clear();
        for (long key : changed) {
            BlockPos pos = BlockPos.of(key);
            setBlock(pos, source.getBlockState(pos), Block.UPDATE_CLIENTS);
            BlockEntity server = source.getBlockEntity(pos), client = getBlockEntity(pos);
            if (server == null || client == null) continue;
            CompoundTag tag = server.getUpdatePacket() instanceof ClientboundBlockEntityDataPacket packet
                    ? packet.getTag() : server.getUpdateTag(registryAccess());
            if (tag != null && !tag.isEmpty()) client.loadWithComponents(tag, registryAccess());
        }
        super.tick();
    }

    @Override protected void tickTime() { gameTime = source.getGameTime(); }
}
