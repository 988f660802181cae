// Stand-in for Minecraft: the world renderer; light is read from the level's stand-in (full daylight, no block light).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.AABB;

public class LevelRenderer {
    /** Packed light at a place: no block light, full sky light. */
    public static int getLightColor(BlockGetter level, BlockPos pos) { return LightTexture.pack(0, 15); }

    public static void renderLineBox(PoseStack pose, VertexConsumer consumer, AABB box, float r, float g, float b, float a) {
        renderLineBox(pose, consumer, box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ, r, g, b, a);
    }

    /** The twelve edges of a box, as line pairs. */
    public static void renderLineBox(PoseStack pose, VertexConsumer consumer, double x0, double y0, double z0,
            double x1, double y1, double z1, float r, float g, float b, float a) {
        double[][] c = {{x0, y0, z0}, {x1, y0, z0}, {x1, y0, z1}, {x0, y0, z1}, {x0, y1, z0}, {x1, y1, z0}, {x1, y1, z1}, {x0, y1, z1}};
        int[][] edges = {{0, 1}, {1, 2}, {2, 3}, {3, 0}, {4, 5}, {5, 6}, {6, 7}, {7, 4}, {0, 4}, {1, 5}, {2, 6}, {3, 7}};
        for (int[] e : edges)
            for (int end : e)
                consumer.addVertex(pose.last(), (float) c[end][0], (float) c[end][1], (float) c[end][2]).setColor(r, g, b, a).setNormal(pose.last(), 0, 1, 0);
    }
}
