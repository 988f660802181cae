// Stand-in for Minecraft: puts a baked model's quads into a vertex consumer.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

public class ModelBlockRenderer {
    public void renderModel(PoseStack.Pose pose, VertexConsumer consumer, BlockState state, BakedModel model, float r, float g, float b,
            int light, int overlay, ModelData data, RenderType renderType) {
        RandomSource random = RandomSource.create(42L);
        for (Direction side : Direction.values()) quads(pose, consumer, model.getQuads(state, side, random), r, g, b, light, overlay);
        quads(pose, consumer, model.getQuads(state, null, random), r, g, b, light, overlay);
    }

    private static void quads(PoseStack.Pose pose, VertexConsumer consumer, java.util.List<BakedQuad> quads, float r, float g, float b,
            int light, int overlay) {
        for (BakedQuad quad : quads) {
            int[] v = quad.getVertices();
            for (int i = 0; i + 7 < v.length; i += 8) {
                // Unlike Minecraft, each vertex gets the given colour with no quad tint or
                // shading, and an upward normal instead of the quad's own.
                consumer.addVertex(pose, Float.intBitsToFloat(v[i]), Float.intBitsToFloat(v[i + 1]), Float.intBitsToFloat(v[i + 2]))
                        .setColor(r, g, b, 1F).setUv(Float.intBitsToFloat(v[i + 4]), Float.intBitsToFloat(v[i + 5]))
                        .setOverlay(overlay).setLight(light).setNormal(pose, 0, 1, 0);
            }
        }
    }
}
