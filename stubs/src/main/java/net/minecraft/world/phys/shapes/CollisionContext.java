// Stand-in for Minecraft 1.21.1 (not the real game): who a collision query is for (only the empty context exists).
package net.minecraft.world.phys.shapes;

public interface CollisionContext {
    CollisionContext EMPTY = new CollisionContext() {};

    static CollisionContext empty() { return EMPTY; }
}
