package uk.co.quaronix.aerowarptics.client.fx;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.RenderType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * The batches the rift effects draw into. Glow is additive and writes no depth, so it lights
 * what lies behind it; the membrane is opaque; holograms are flat colour, and the "through" kind
 * shows through walls.
 */
@OnlyIn(Dist.CLIENT)
public abstract class AWRenderTypes extends RenderType {

    /** Additive glow: block-layout vertices (position, colour, UV0, UV2, normal). */
    public static final RenderType RIFT_FIRE = create("aerowarptics_rift_fire", DefaultVertexFormat.BLOCK,
            VertexFormat.Mode.QUADS, 1536, false, true, glow(LEQUAL_DEPTH_TEST));

    /** Additive shards and dust, in the same layout as the fire. */
    public static final RenderType RIFT_SHARD = create("aerowarptics_rift_shard", DefaultVertexFormat.BLOCK,
            VertexFormat.Mode.QUADS, 1536, false, true, glow(LEQUAL_DEPTH_TEST));

    /** Additive sky light: position and colour. */
    public static final RenderType RIFT_AURORA = create("aerowarptics_rift_aurora", DefaultVertexFormat.POSITION_COLOR,
            VertexFormat.Mode.QUADS, 1536, false, true, CompositeState.builder()
                    .setShaderState(POSITION_COLOR_SHADER)
                    .setTransparencyState(LIGHTNING_TRANSPARENCY)
                    .setWriteMaskState(COLOR_WRITE)
                    .setCullState(NO_CULL)
                    .createCompositeState(false));

    /** Translucent darkening of the sky: position and colour. */
    public static final RenderType RIFT_SKY_SHADE = create("aerowarptics_rift_sky_shade", DefaultVertexFormat.POSITION_COLOR,
            VertexFormat.Mode.QUADS, 1536, false, true, CompositeState.builder()
                    .setShaderState(POSITION_COLOR_SHADER)
                    .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                    .setWriteMaskState(COLOR_WRITE)
                    .setCullState(NO_CULL)
                    .createCompositeState(false));

    /** The void seen through a tear in the sky: position only. */
    public static final RenderType RIFT_END_SKY = create("aerowarptics_rift_end_sky", DefaultVertexFormat.POSITION,
            VertexFormat.Mode.QUADS, 1536, false, false, CompositeState.builder()
                    .setShaderState(POSITION_SHADER)
                    .setWriteMaskState(COLOR_WRITE)
                    .setCullState(NO_CULL)
                    .createCompositeState(false));

    /** The opaque dark body of a rift: position and colour, writing depth. */
    public static final RenderType RIFT_MEMBRANE = create("aerowarptics_rift_membrane", DefaultVertexFormat.POSITION_COLOR,
            VertexFormat.Mode.QUADS, 1536, false, false, CompositeState.builder()
                    .setShaderState(POSITION_COLOR_SHADER)
                    .setTransparencyState(NO_TRANSPARENCY)
                    .setDepthTestState(LEQUAL_DEPTH_TEST)
                    .setWriteMaskState(COLOR_DEPTH_WRITE)
                    .setCullState(NO_CULL)
                    .createCompositeState(false));

    /** Flat hologram colour, hidden by what stands in front of it. */
    public static final RenderType HOLOGRAM = create("aerowarptics_hologram", DefaultVertexFormat.POSITION_COLOR,
            VertexFormat.Mode.QUADS, 1536, false, true, hologram(LEQUAL_DEPTH_TEST));

    /** Flat hologram colour seen through walls. */
    public static final RenderType HOLOGRAM_THROUGH = create("aerowarptics_hologram_through", DefaultVertexFormat.POSITION_COLOR,
            VertexFormat.Mode.QUADS, 1536, false, true, hologram(NO_DEPTH_TEST));

    /** The lens: the copied frame drawn back displaced, through the gravity-lens shader. */
    public static final RenderType GRAVITY_LENS = create("aerowarptics_gravity_lens", DefaultVertexFormat.POSITION_TEX_COLOR,
            VertexFormat.Mode.TRIANGLES, 1536, false, false, CompositeState.builder()
                    .setShaderState(new ShaderStateShard(GravityLens::shader))
                    .setTextureState(new EmptyTextureStateShard(GravityLens::bindCopy, () -> { }))
                    .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                    .setDepthTestState(LEQUAL_DEPTH_TEST)
                    .setWriteMaskState(COLOR_WRITE)
                    .setCullState(NO_CULL)
                    .createCompositeState(false));

    private AWRenderTypes(String name, VertexFormat format, VertexFormat.Mode mode, int size, boolean crumbling,
            boolean sort, Runnable setup, Runnable clear) {
        super(name, format, mode, size, crumbling, sort, setup, clear);
    }

    private static CompositeState glow(DepthTestStateShard depth) {
        return CompositeState.builder()
                .setShaderState(RENDERTYPE_LIGHTNING_SHADER)
                .setTransparencyState(LIGHTNING_TRANSPARENCY)
                .setDepthTestState(depth)
                .setWriteMaskState(COLOR_WRITE)
                .setCullState(NO_CULL)
                .createCompositeState(false);
    }

    private static CompositeState hologram(DepthTestStateShard depth) {
        return CompositeState.builder()
                .setShaderState(POSITION_COLOR_SHADER)
                .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                .setDepthTestState(depth)
                .setWriteMaskState(COLOR_WRITE)
                .setCullState(NO_CULL)
                .createCompositeState(false);
    }
}
