// Stand-in for NeoForge 1.21.1 (not the real loader): renderer registration (no-op: this host renders no frames).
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
            // This host renders no frames, so renderers are never created; the providers are not kept.
            Objects.requireNonNull(type);
            Objects.requireNonNull(provider);
        }
    }
}
