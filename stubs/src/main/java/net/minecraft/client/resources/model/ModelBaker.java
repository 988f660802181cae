// Stand-in for Minecraft: bakes the models a model refers to.
package net.minecraft.client.resources.model;

public interface ModelBaker {
}
