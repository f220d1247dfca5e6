// Stand-in for Minecraft 1.21.1 (not the real game): a typed key of an item stack's data components.
package net.minecraft.core.component;

public final class DataComponentType<T> {
    private final String name;

    DataComponentType(String name) { this.name = name; }

    @Override public String toString() { return "minecraft:" + name; }
}
