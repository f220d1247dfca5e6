// Stand-in for Minecraft 1.21.1 (not the real game): a game test's view of the server level from its box origin;
// delayed tasks and success conditions run on the ticks the launcher reports through hostTick.
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class GameTestHelper {
    private final ServerLevel level;
    private final BlockPos origin;
    private final List<Task> delayed = new ArrayList<>();
    private Runnable condition;
    private long tick;
    private boolean done;
    private Throwable failure;

    public GameTestHelper(ServerLevel level, BlockPos origin) {
        this.level = level;
        this.origin = origin;
    }

    public ServerLevel getLevel() { return level; }
    public BlockPos absolutePos(BlockPos rel) { return origin.offset(rel); }
    public BlockState getBlockState(BlockPos rel) { return level.getBlockState(absolutePos(rel)); }

    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> T getBlockEntity(BlockPos rel) { return (T) level.getBlockEntity(absolutePos(rel)); }

    public void setBlock(BlockPos rel, Block block) { setBlock(rel, block.defaultBlockState()); }
    public void setBlock(BlockPos rel, BlockState state) { level.setBlock(absolutePos(rel), state, Block.UPDATE_ALL); }

    public <E extends Entity> E spawn(EntityType<E> type, BlockPos rel) {
        E e = type.create(level);
        BlockPos p = absolutePos(rel);
        e.setPos(p.getX() + 0.5, p.getY(), p.getZ() + 0.5);
        level.addFreshEntity(e);
        return e;
    }

    public void assertTrue(boolean condition, String message) {
        if (!condition) throw new GameTestAssertException(message);
    }

    public void assertFalse(boolean condition, String message) { assertTrue(!condition, message); }

    public void runAfterDelay(long ticks, Runnable task) { delayed.add(new Task(tick + ticks, task)); }

    /** Passes at the first tick on which the check throws no assertion failure. */
    public void succeedWhen(Runnable check) { condition = check; }

    public void succeed() { done = true; }

    /** Glue: after each server tick: runs the due tasks and the success check; any other throw fails the test. */
    public void hostTick() {
        if (done) return;
        tick++;
        try {
            for (Task t : new ArrayList<>(delayed)) {
                if (t.due <= tick && !done) {
                    delayed.remove(t);
                    t.run.run();
                }
            }
            if (condition != null && !done) {
                try {
                    condition.run();
                    done = true;
                } catch (GameTestAssertException notYet) {
                    // checked again next tick until the timeout
                }
            }
        } catch (Throwable e) {
            failure = e;
            done = true;
        }
    }

    public boolean hostDone() { return done; }
    public Throwable hostFailure() { return failure; }

    private record Task(long due, Runnable run) {}
}
