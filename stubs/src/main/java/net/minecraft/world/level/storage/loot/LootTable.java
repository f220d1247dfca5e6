// Stand-in for Minecraft 1.21.1 (not the real game): a loot table read from data/<ns>/loot_table/<path>.json
// (no drops are rolled by the stand-in); EMPTY stands for a missing table.
package net.minecraft.world.level.storage.loot;

public class LootTable {
    public static final LootTable EMPTY = new LootTable();
}
