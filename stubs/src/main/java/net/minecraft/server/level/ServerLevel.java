// Stand-in for Minecraft 1.21.1 (not the real game): the server's level: its server, players, clock (day time follows
// the daylight rule) and the client mirrors it tells about every block change.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.function.LongConsumer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final List<LongConsumer> mirrors = new ArrayList<>();
    private long dayTime;

    public ServerLevel(MinecraftServer server) {
        super(false);
        this.server = server;
    }

    @Override public ServerChunkCache getChunkSource() { return chunkSource; }
    public MinecraftServer getServer() { return server; }
    public void setDayTime(long time) { dayTime = time; }

    public List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : entities()) if (e instanceof ServerPlayer p && !p.isRemoved()) out.add(p);
        return out;
    }

    @Override
    protected void tickTime() {
        super.tickTime();
        if (server.getGameRules().getRule(GameRules.RULE_DAYLIGHT).get()) dayTime++;
    }

    @Override
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        long key = pos.asLong();
        for (LongConsumer m : mirrors) m.accept(key);
    }

    /** Glue for ClientLevel: hears every block position set so far and every later change or update. */
    public void hostMirror(LongConsumer mirror) {
        states.keySet().forEach(mirror::accept);
        mirrors.add(mirror);
    }
}
