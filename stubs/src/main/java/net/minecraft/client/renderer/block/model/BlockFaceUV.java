// Stand-in for Minecraft: a face's texture box (u0, v0, u1, v1 in pixels) and its rotation.
package net.minecraft.client.renderer.block.model;

public class BlockFaceUV {
    public float[] uvs;
    public final int rotation;

    public BlockFaceUV(float[] uvs, int rotation) {
        this.uvs = uvs;
        this.rotation = rotation;
    }
}
