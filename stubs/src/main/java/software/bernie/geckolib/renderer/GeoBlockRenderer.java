// Stand-in for GeckoLib: a block entity renderer that draws a GeckoLib model: picks the animations, poses, then the layers.
package software.bernie.geckolib.renderer;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public class GeoBlockRenderer<T extends BlockEntity & GeoAnimatable> implements GeoRenderer<T>, BlockEntityRenderer<T> {
    protected final GeoModel<T> model;
    private final List<GeoRenderLayer<T>> layers = new ArrayList<>();
    private final BakedGeoModel baked = new BakedGeoModel();

    public GeoBlockRenderer(GeoModel<T> model) {
        this.model = model;
    }

    @Override
    public GeoModel<T> getGeoModel() { return model; }

    public GeoBlockRenderer<T> addRenderLayer(GeoRenderLayer<T> layer) {
        layers.add(layer);
        return this;
    }

    public AABB getRenderBoundingBox(T blockEntity) { return blockEntity.getRenderBoundingBox(); }

    /**
     * Only ticks, poses bones and runs layers and writes no model vertices, unlike GeckoLib, which
     * also draws the baked cubes turned to face the block.
     */
    @Override
    public void render(T animatable, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource,
            int packedLight, int packedOverlay) {
        animatable.getAnimatableInstanceCache().getManagerForId(0).tick(animatable);
        RenderType type = model.getRenderType(animatable, model.getTextureResource(animatable));
        VertexConsumer buffer = bufferSource.getBuffer(type);
        poseStack.pushPose();
        preRender(poseStack, animatable, baked, bufferSource, buffer, false, partialTick, packedLight, packedOverlay, 0xFFFFFFFF);
        for (GeoRenderLayer<T> layer : layers)
            layer.render(poseStack, animatable, baked, type, bufferSource, buffer, partialTick, packedLight, packedOverlay);
        poseStack.popPose();
    }
}
