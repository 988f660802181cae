// Stand-in for Minecraft: hands out a vertex consumer per render type; batches are counted (host.Frames) and dropped at endBatch.
package net.minecraft.client.renderer;

import java.util.HashMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    static BufferSource immediate(ByteBufferBuilder bytes) { return new BufferSource(bytes); }

    class BufferSource implements MultiBufferSource {
        private final ByteBufferBuilder bytes;
        private final Map<RenderType, BufferBuilder> open = new HashMap<>();

        protected BufferSource(ByteBufferBuilder bytes) { this.bytes = bytes; }

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            return open.computeIfAbsent(type, t -> new BufferBuilder(bytes, t.mode(), t.format()));
        }

        public void endBatch() {
            for (RenderType type : java.util.List.copyOf(open.keySet())) endBatch(type);
        }

        /** The batch is set up, "drawn" (dropped) and its state cleared. */
        public void endBatch(RenderType type) {
            BufferBuilder builder = open.remove(type);
            if (builder == null) return;
            var mesh = builder.build();
            if (mesh == null) return;
            type.setupRenderState();
            host.Frames.drawn(type.toString(), mesh.vertexCount());
            mesh.close();
            type.clearRenderState();
        }

        public void endLastBatch() { }
    }
}
