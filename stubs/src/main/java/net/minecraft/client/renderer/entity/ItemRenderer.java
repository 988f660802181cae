// Stand-in for Minecraft: draws item stacks in the world through their (empty, unread) models.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.client.model.data.ModelData;

public class ItemRenderer {
    public void renderStatic(ItemStack stack, ItemDisplayContext context, int light, int overlay, PoseStack pose,
            MultiBufferSource buffers, Level level, int seed) {
        if (stack.isEmpty()) return;
        // Unlike Minecraft, always draws the quadless missing model, not the stack's own.
        Minecraft.getInstance().getBlockRenderer().getModelRenderer().renderModel(pose.last(), buffers.getBuffer(RenderType.cutout()), null,
                Minecraft.getInstance().getModelManager().getMissingModel(), 1F, 1F, 1F, light, overlay, ModelData.EMPTY, RenderType.cutout());
    }
}
