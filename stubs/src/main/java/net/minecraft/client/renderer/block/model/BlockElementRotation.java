// Stand-in for Minecraft: an element's rotation about one axis.
package net.minecraft.client.renderer.block.model;

import org.joml.Vector3f;

import net.minecraft.core.Direction;

public record BlockElementRotation(Vector3f origin, Direction.Axis axis, float angle, boolean rescale) {
}
