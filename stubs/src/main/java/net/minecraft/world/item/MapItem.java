// Stand-in for Minecraft: the filled map item; the stand-in world draws no map pictures.
package net.minecraft.world.item;

import net.minecraft.world.level.Level;

public class MapItem extends Item {
    public MapItem(Item.Properties properties) { super(properties); }

    /** A new filled map centred near (x, z). */
    public static ItemStack create(Level level, int x, int z, byte scale, boolean trackingPosition, boolean unlimitedTracking) {
        return new ItemStack(Items.FILLED_MAP);
    }

    /** Paints the biomes onto the map; the stand-in has no biomes, so there is nothing to paint. */
    public static void renderBiomePreviewMap(net.minecraft.server.level.ServerLevel level, ItemStack map) {
    }
}
