// Stand-in for NeoForge 1.21.1 (not the real loader): renderer registration: the launcher's frame creates and runs the renderers.
package net.neoforged.neoforge.client.event;

import java.util.Objects;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public abstract class EntityRenderersEvent extends Event implements IModBusEvent {
    public static final class RegisterRenderers extends EntityRenderersEvent {
        public <T extends BlockEntity> void registerBlockEntityRenderer(BlockEntityType<? extends T> type,
                BlockEntityRendererProvider<T> provider) {
            host.Frame.register(Objects.requireNonNull(type), Objects.requireNonNull(provider));
        }
    }
}
