// Stand-in for Minecraft: a model's per-item-stack replacements; none here.
package net.minecraft.client.renderer.block.model;

public class ItemOverrides {
    public static final ItemOverrides EMPTY = new ItemOverrides();
}
