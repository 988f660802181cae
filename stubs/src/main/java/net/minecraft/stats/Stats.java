// Stand-in for Minecraft: the statistics a player is awarded (the player keeps no counts here).
package net.minecraft.stats;

import net.minecraft.world.item.Item;

public final class Stats {
    public static final StatType<Item> ITEM_USED = new StatType<>("used");

    private Stats() {
    }
}
