// Stand-in for Minecraft 1.21.1 (not the real game): a collision shape as a list of boxes.
package net.minecraft.world.phys.shapes;

import java.util.List;
import net.minecraft.world.phys.AABB;

public abstract class VoxelShape {
    public abstract List<AABB> toAabbs();
}
