// Stand-in for Minecraft: draws blocks through their models.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

public class BlockRenderDispatcher {
    private final ModelBlockRenderer modelRenderer = new ModelBlockRenderer();

    public ModelBlockRenderer getModelRenderer() { return modelRenderer; }

    public void renderSingleBlock(BlockState state, PoseStack pose, MultiBufferSource buffers, int light, int overlay,
            ModelData data, RenderType renderType) {
        // Unlike Minecraft, which draws the state's own model, this stub always draws the missing
        // model, which has no quads.
        modelRenderer.renderModel(pose.last(), buffers.getBuffer(renderType == null ? RenderType.solid() : renderType), state,
                Minecraft.getInstance().getModelManager().getMissingModel(), 1F, 1F, 1F, light, overlay, data, renderType);
    }

    public void renderSingleBlock(BlockState state, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        renderSingleBlock(state, pose, buffers, light, overlay, ModelData.EMPTY, null);
    }
}
