// Stand-in for Minecraft: the vanilla data components the mod touches.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;

import net.minecraft.network.chat.Component;

/**
 * Only MAX_STACK_SIZE gets a codec here, with no range, while Minecraft's four all persist.
 */
public final class DataComponents {
    public static final DataComponentType<Component> ITEM_NAME = DataComponentType.<Component>builder().build();
    public static final DataComponentType<Component> CUSTOM_NAME = DataComponentType.<Component>builder().build();
    public static final DataComponentType<net.minecraft.world.item.component.MapDecorations> MAP_DECORATIONS = DataComponentType.<net.minecraft.world.item.component.MapDecorations>builder().build();
    public static final DataComponentType<Integer> MAX_STACK_SIZE = DataComponentType.<Integer>builder().persistent(Codec.INT).build();

    private DataComponents() {
    }
}
