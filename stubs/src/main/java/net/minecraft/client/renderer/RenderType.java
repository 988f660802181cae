// Stand-in for Minecraft: a named batch kind (vertex format, mode and render state); batches are accepted and dropped.
package net.minecraft.client.renderer;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.resources.ResourceLocation;

public abstract class RenderType extends RenderStateShard {
    private static final Map<String, RenderType> NAMED = new ConcurrentHashMap<>();
    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final int bufferSize;

    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling,
            boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        super(name, setupState, clearState);
        this.format = format;
        this.mode = mode;
        this.bufferSize = bufferSize;
    }

    public VertexFormat format() { return format; }
    public VertexFormat.Mode mode() { return mode; }
    public int bufferSize() { return bufferSize; }

    public static CompositeRenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
            boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        return new CompositeRenderType(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, state);
    }

    private static RenderType named(String name, VertexFormat format, VertexFormat.Mode mode) {
        // Each built-in type here gets an empty state and a buffer size of 256, while Minecraft
        // gives each its own shader, texture and other shards, and its own size.
        return NAMED.computeIfAbsent(name, n -> create(n, format, mode, 256, false, false, CompositeState.builder().createCompositeState(false)));
    }

    public static RenderType solid() { return named("solid", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS); }
    public static RenderType cutout() { return named("cutout", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS); }
    public static RenderType cutoutMipped() { return named("cutout_mipped", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS); }
    public static RenderType translucent() { return named("translucent", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS); }
    public static RenderType lines() { return named("lines", DefaultVertexFormat.POSITION_COLOR_NORMAL, VertexFormat.Mode.LINES); }
    public static RenderType eyes(ResourceLocation texture) { return named("eyes " + texture, DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS); }
    public static RenderType entityTranslucent(ResourceLocation texture) { return named("entity_translucent " + texture, DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS); }
    public static RenderType entityCutoutNoCull(ResourceLocation texture) { return named("entity_cutout_no_cull " + texture, DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS); }
    public static RenderType dragonExplosionAlpha(ResourceLocation texture) { return named("entity_alpha " + texture, DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS); }
    /**
     * Four layers here, while Minecraft's list also ends with the tripwire layer.
     */
    public static List<RenderType> chunkBufferLayers() { return List.of(solid(), cutoutMipped(), cutout(), translucent()); }

    public static final class CompositeRenderType extends RenderType {
        private final CompositeState state;

        CompositeRenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling,
                boolean sortOnUpload, CompositeState state) {
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload,
                    () -> state.shards.forEach(RenderStateShard::setupRenderState), () -> state.shards.forEach(RenderStateShard::clearRenderState));
            this.state = state;
        }

        public CompositeState state() { return state; }
    }

    public static final class CompositeState {
        private final List<RenderStateShard> shards;

        private CompositeState(List<RenderStateShard> shards) { this.shards = shards; }

        public static CompositeStateBuilder builder() { return new CompositeStateBuilder(); }
    }

    public static final class CompositeStateBuilder {
        private final java.util.ArrayList<RenderStateShard> shards = new java.util.ArrayList<>();

        /**
         * Each setter appends here, so setting the same kind twice keeps both shards, while
         * Minecraft's builder holds one shard per kind.
         */
        private CompositeStateBuilder add(RenderStateShard shard) { shards.add(shard); return this; }

        public CompositeStateBuilder setShaderState(ShaderStateShard s) { return add(s); }
        public CompositeStateBuilder setTextureState(EmptyTextureStateShard s) { return add(s); }
        public CompositeStateBuilder setTransparencyState(TransparencyStateShard s) { return add(s); }
        public CompositeStateBuilder setDepthTestState(DepthTestStateShard s) { return add(s); }
        public CompositeStateBuilder setCullState(CullStateShard s) { return add(s); }
        public CompositeStateBuilder setLightmapState(LightmapStateShard s) { return add(s); }
        public CompositeStateBuilder setOverlayState(OverlayStateShard s) { return add(s); }
        public CompositeStateBuilder setWriteMaskState(WriteMaskStateShard s) { return add(s); }
        /**
         * The outline flag is ignored here, while Minecraft records the outline choice in the
         * state.
         */
        public CompositeState createCompositeState(boolean outline) { return new CompositeState(List.copyOf(shards)); }
    }
}
