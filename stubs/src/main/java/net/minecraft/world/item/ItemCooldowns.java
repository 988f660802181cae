// Stand-in for Minecraft: item cooldowns.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

public class ItemCooldowns {
    private final Map<Item, Integer> left = new HashMap<>();

    public boolean isOnCooldown(Item item) { return left.getOrDefault(item, 0) > 0; }
    public void addCooldown(Item item, int ticks) { left.put(item, ticks); }
    public void tick() { left.replaceAll((k, v) -> Math.max(0, v - 1)); }
}
