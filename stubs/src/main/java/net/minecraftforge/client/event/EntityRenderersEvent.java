// Stand-in for Forge 1.21.1 (not the real loader): renderer registration: the launcher's frame creates and runs the renderers.
package net.minecraftforge.client.event;

import java.util.Objects;
import net.minecraftforge.eventbus.api.Event;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public abstract class EntityRenderersEvent extends Event {
    public static final class RegisterRenderers extends EntityRenderersEvent {
        public <T extends BlockEntity> void registerBlockEntityRenderer(BlockEntityType<? extends T> type,
                BlockEntityRendererProvider<T> provider) {
            host.Frame.register(Objects.requireNonNull(type), Objects.requireNonNull(provider));
        }
    }
}
