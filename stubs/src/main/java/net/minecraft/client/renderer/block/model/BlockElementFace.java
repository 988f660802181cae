// Stand-in for Minecraft: one face of a model element.
package net.minecraft.client.renderer.block.model;

import net.minecraft.core.Direction;

public record BlockElementFace(Direction cullForDirection, int tintIndex, String texture, BlockFaceUV uv) {
}
