// Stand-in for Minecraft: loot context (the stand-in drops a block's own item).
package net.minecraft.world.level.storage.loot;

public class LootParams {
    public static class Builder {
    }
}
