// Stand-in for Minecraft 1.21.1 (not the real game): a world of block states (sparse map, default air), block entities
// kept per chunk, neighbour updates, redstone signals, block light, entities and tickers; sounds are no-ops.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Level {
    public static final ResourceKey<Level> OVERWORLD =
            ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    private static final int MIN_Y = -64, MAX_Y = 320;

    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    /** Every block ever set, by BlockPos.asLong; absent means air. */
    protected final Map<Long, BlockState> states = new HashMap<>();
    /** All block entities (ticking order); each chunk keeps its own map as well. */
    private final Map<Long, BlockEntity> blockEntities = new LinkedHashMap<>();
    private final Set<Long> lightEmitters = new HashSet<>();
    private final List<Entity> entities = new ArrayList<>();
    private final DamageSources damageSources = new DamageSources();
    protected long gameTime;

    protected Level(boolean isClientSide) {
        this.isClientSide = isClientSide;
    }

    public abstract ChunkSource getChunkSource();

    public ResourceKey<Level> dimension() { return OVERWORLD; }
    public RegistryAccess registryAccess() { return RegistryAccess.EMPTY; }
    public DamageSources damageSources() { return damageSources; }
    public long getGameTime() { return gameTime; }

    /** Every chunk of this world is loaded; only the build height limits it. */
    public boolean isLoaded(BlockPos pos) { return pos.getY() >= MIN_Y && pos.getY() < MAX_Y; }

    public BlockState getBlockState(BlockPos pos) {
        BlockState s = states.get(pos.asLong());
        // Any position never set gives plain air here, even outside the build height, where the
        // game returns void air instead.
        return s != null ? s : Blocks.AIR.defaultBlockState();
    }

    public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos.asLong()); }

    /**
     * Sets the state; creates, keeps (same block) or removes the block entity; on the server runs onRemove/onPlace
     * and, with Block.UPDATE_NEIGHBORS, neighborChanged on the six neighbours. Every change goes to sendBlockUpdated.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (!isLoaded(pos)) return false;
        BlockState old = getBlockState(pos);
        if (old == state) return false;
        pos = pos.immutable();
        long key = pos.asLong();
        states.put(key, state);
        if (state.getLightEmission() > 0) lightEmitters.add(key); else lightEmitters.remove(key);
        if (!isClientSide) old.onRemove(this, pos, state, false);
        BlockEntity be = blockEntities.get(key);
        if (be != null && (!state.is(old.getBlock()) || !state.hasBlockEntity())) {
            removeBlockEntity(pos);
            be = null;
        } else if (be != null) {
            be.setBlockState(state);
        }
        if (be == null && state.hasBlockEntity() && state.getBlock() instanceof EntityBlock eb) {
            BlockEntity created = eb.newBlockEntity(pos, state);
            if (created != null) {
                created.setLevel(this);
                blockEntities.put(key, created);
                chunkEntities(pos).put(pos, created);
                created.onLoad();
            }
        }
        if (!isClientSide) state.onPlace(this, pos, old, false);
        sendBlockUpdated(pos, old, state, flags);
        // In this stub only neighborChanged reaches the neighbours; the game's setBlock also
        // updates the neighbours' shapes through updateShape unless the flags skip it.
        if (!isClientSide && (flags & Block.UPDATE_NEIGHBORS) != 0) {
            for (Direction d : Direction.values()) {
                BlockPos n = pos.relative(d);
                getBlockState(n).handleNeighborChanged(this, n, state.getBlock(), pos, false);
            }
        }
        return true;
    }

    private void removeBlockEntity(BlockPos pos) {
        BlockEntity be = blockEntities.remove(pos.asLong());
        if (be != null) {
            chunkEntities(pos).remove(pos);
            be.setRemoved();
        }
    }

    private Map<BlockPos, BlockEntity> chunkEntities(BlockPos pos) {
        return getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4).getBlockEntities();
    }

    /** Tells clients about a block (server: the client mirror; client: nothing to redraw here). */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {}

    /** The power the block at pos sends out through its face towards dir's opposite (no strong power through blocks). */
    public int getSignal(BlockPos pos, Direction dir) { return getBlockState(pos).getSignal(this, pos, dir); }

    public boolean hasNeighborSignal(BlockPos pos) {
        for (Direction d : Direction.values()) {
            if (getSignal(pos.relative(d), d) > 0) return true;
        }
        return false;
    }

    /** Block light: the brightest emitter minus its Manhattan distance (no occlusion); sky light is always full. */
    public int getBrightness(LightLayer layer, BlockPos pos) {
        if (layer == LightLayer.SKY) return 15;
        int best = 0;
        for (long k : lightEmitters) {
            BlockPos e = BlockPos.of(k);
            int d = Math.abs(e.getX() - pos.getX()) + Math.abs(e.getY() - pos.getY()) + Math.abs(e.getZ() - pos.getZ());
            best = Math.max(best, getBlockState(e).getLightEmission() - d);
        }
        return best;
    }

    /**
     * Each call adds the entity and returns true, even for an entity that is removed or already
     * added; the game's server level refuses both and returns false.
     */
    public boolean addFreshEntity(Entity entity) {
        entities.add(entity);
        return true;
    }

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities) {
            if (e != except && !e.isRemoved() && e.getBoundingBox().intersects(box) && filter.test(e)) out.add(e);
        }
        return out;
    }

    protected List<Entity> entities() { return entities; }

    /** Walks the blocks along the segment; the first non-air block (as a full cube) is hit, except the start block. */
    public BlockHitResult clip(ClipContext ctx) {
        Vec3 from = ctx.getFrom(), to = ctx.getTo();
        double[] o = {from.x, from.y, from.z}, d = {to.x - from.x, to.y - from.y, to.z - from.z};
        int[] cell = new int[3], step = new int[3];
        double[] next = new double[3], delta = new double[3];
        for (int a = 0; a < 3; a++) {
            cell[a] = (int) Math.floor(o[a]);
            step[a] = d[a] > 0 ? 1 : d[a] < 0 ? -1 : 0;
            delta[a] = step[a] == 0 ? Double.POSITIVE_INFINITY : 1 / Math.abs(d[a]);
            next[a] = step[a] == 0 ? Double.POSITIVE_INFINITY
                    : (step[a] > 0 ? cell[a] + 1 - o[a] : o[a] - cell[a]) * delta[a];
        }
        while (true) {
            int a = next[0] <= next[1] && next[0] <= next[2] ? 0 : next[1] <= next[2] ? 1 : 2;
            double t = next[a];
            if (t > 1) break;
            cell[a] += step[a];
            next[a] += delta[a];
            BlockPos p = new BlockPos(cell[0], cell[1], cell[2]);
            if (!getBlockState(p).isAir()) {
                double[] at = {o[0] + d[0] * t, o[1] + d[1] * t, o[2] + d[2] * t};
                at[a] = step[a] > 0 ? cell[a] : cell[a] + 1;
                return new BlockHitResult(new Vec3(at[0], at[1], at[2]), face(a, -step[a]), p, false);
            }
        }
        // On a miss, the face here points along the ray, from start to end; the game's clip gives
        // the opposite face, the one nearest the vector from the end back to the start.
        int a = Math.abs(d[0]) >= Math.abs(d[1]) && Math.abs(d[0]) >= Math.abs(d[2]) ? 0 : Math.abs(d[1]) >= Math.abs(d[2]) ? 1 : 2;
        return BlockHitResult.miss(to, face(a, d[a] >= 0 ? 1 : -1), BlockPos.containing(to.x, to.y, to.z));
    }

    private static Direction face(int axis, int sign) {
        return switch (axis) {
            case 0 -> sign > 0 ? Direction.EAST : Direction.WEST;
            case 1 -> sign > 0 ? Direction.UP : Direction.DOWN;
            default -> sign > 0 ? Direction.SOUTH : Direction.NORTH;
        };
    }

    public void playSound(Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {}

    public void playLocalSound(BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch, boolean delay) {}

    /** Particles are drawn by the client level only. */
    public void addParticle(ParticleOptions p, double x, double y, double z, double dx, double dy, double dz) {}

    public void addAlwaysVisibleParticle(ParticleOptions p, boolean force, double x, double y, double z,
                                         double dx, double dy, double dz) {
        addParticle(p, x, y, z, dx, dy, dz);
    }

    /** One game tick: time, entities (removed ones dropped), then the block-entity tickers of EntityBlock.getTicker. */
    public void tick() {
        tickTime();
        for (Entity e : new ArrayList<>(entities)) {
            if (!e.isRemoved()) e.tick();
        }
        entities.removeIf(Entity::isRemoved);
        for (BlockEntity be : new ArrayList<>(blockEntities.values())) {
            if (!be.isRemoved() && be.getBlockState().getBlock() instanceof EntityBlock eb) tickBlockEntity(eb, be);
        }
    }

    protected void tickTime() { gameTime++; }

    @SuppressWarnings("unchecked")
    private <T extends BlockEntity> void tickBlockEntity(EntityBlock block, T be) {
        BlockState state = be.getBlockState();
        BlockEntityTicker<T> ticker = block.getTicker(this, state, (BlockEntityType<T>) be.getType());
        if (ticker != null) ticker.tick(this, be.getBlockPos(), state, be);
    }
}
