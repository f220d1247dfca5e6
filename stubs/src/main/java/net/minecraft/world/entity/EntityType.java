// Stand-in for Minecraft 1.21.1 (not the real game): an entity type with its factory and size.
package net.minecraft.world.entity;

import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

public final class EntityType<T extends Entity> {
    public static final EntityType<Pig> PIG = new EntityType<>(Pig::new, 0.9F, 0.9F);
    /** Players are made by the server/client, never by the type. */
    public static final EntityType<Player> PLAYER = new EntityType<>(null, 0.6F, 1.8F);

    @Nullable private final EntityFactory<T> factory;
    private final float width, height;

    private EntityType(@Nullable EntityFactory<T> factory, float width, float height) {
        this.factory = factory;
        this.width = width;
        this.height = height;
    }

    @Nullable public T create(Level level) { return factory == null ? null : factory.create(this, level); }

    public float getWidth() { return width; }
    public float getHeight() { return height; }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }
}
