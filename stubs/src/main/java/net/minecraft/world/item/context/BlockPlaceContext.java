// Stand-in for Minecraft 1.21.1 (not the real game): where and how a held block would be placed.
package net.minecraft.world.item.context;

import java.util.Arrays;
import java.util.Comparator;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public class BlockPlaceContext extends UseOnContext {
    private final BlockPos relativePos;
    protected boolean replaceClicked;

    public BlockPlaceContext(UseOnContext context) {
        super(context.getLevel(), context.getPlayer(), context.getHand(), context.getItemInHand(), context.getHitResult());
        relativePos = getHitResult().getBlockPos().relative(getHitResult().getDirection());
        replaceClicked = getLevel().getBlockState(getHitResult().getBlockPos()).canBeReplaced();
    }

    /** The clicked block itself when it can be replaced, else the block next to the clicked face. */
    @Override public BlockPos getClickedPos() { return replaceClicked ? super.getClickedPos() : relativePos; }

    public boolean canPlace() { return replaceClicked || getLevel().getBlockState(getClickedPos()).canBeReplaced(); }

    /** Directions nearest to where the player looks first; unless replacing, the face opposite the clicked one leads. */
    public Direction[] getNearestLookingDirections() {
        Direction[] dirs = orderedByNearest();
        if (replaceClicked) return dirs;
        Direction first = getClickedFace().getOpposite();
        int i = Arrays.asList(dirs).indexOf(first);
        System.arraycopy(dirs, 0, dirs, 1, i);
        dirs[0] = first;
        return dirs;
    }

    private Direction[] orderedByNearest() {
        Direction[] dirs = Direction.values();
        Player p = getPlayer();
        if (p == null) return dirs;
        Vec3 view = p.getViewVector(1.0F);
        Arrays.sort(dirs, Comparator.comparingDouble(d -> -(d.getStepX() * view.x + d.getStepY() * view.y + d.getStepZ() * view.z)));
        return dirs;
    }
}
