// Stand-in for Minecraft 1.21.1 (not the real game): hands out a vertex buffer per render type; nothing is drawn.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.HashMap;
import java.util.Map;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    class BufferSource implements MultiBufferSource {
        private final Map<RenderType, BufferBuilder> pending = new HashMap<>();

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            return pending.computeIfAbsent(type, t -> new BufferBuilder(com.mojang.blaze3d.vertex.VertexFormat.Mode.QUADS));
        }

        /** Ends the batch: the buffers are built and dropped (no GL to draw them). */
        public void endBatch() {
            pending.values().forEach(BufferBuilder::build);
            pending.clear();
        }
    }
}
