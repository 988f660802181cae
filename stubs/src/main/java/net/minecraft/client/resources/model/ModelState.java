// Stand-in for Minecraft: the rotation a model is baked with.
package net.minecraft.client.resources.model;

public interface ModelState {
    default boolean isUvLocked() { return false; }
}
