// Stand-in for Minecraft: how a model is placed when shown as an item (hand, GUI, ground...); none here.
package net.minecraft.client.renderer.block.model;

public class ItemTransforms {
    public static final ItemTransforms NO_TRANSFORMS = new ItemTransforms();
}
