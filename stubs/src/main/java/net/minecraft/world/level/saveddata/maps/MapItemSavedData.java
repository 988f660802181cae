// Stand-in for Minecraft: a map's data; here only the marks a map item carries with it.
package net.minecraft.world.level.saveddata.maps;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.MapDecorations;

public class MapItemSavedData {
    /** Marks {@code target} on the map item under {@code key}, as a treasure map's X is. */
    public static void addTargetDecoration(ItemStack map, BlockPos target, String key, Holder<MapDecorationType> type) {
        MapDecorations old = map.get(DataComponents.MAP_DECORATIONS);
        Map<String, MapDecorations.Entry> marks = new LinkedHashMap<>(old == null ? Map.of() : old.decorations());
        marks.put(key, new MapDecorations.Entry(type, target.getX(), target.getZ(), 180.0F));
        map.set(DataComponents.MAP_DECORATIONS, new MapDecorations(marks));
    }
}
