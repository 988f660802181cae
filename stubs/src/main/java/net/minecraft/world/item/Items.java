// Stand-in for Minecraft: the vanilla items the mod and the example touch.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class Items {
    public static final Item AIR = register("air", new AirItem(Blocks.AIR, new Item.Properties()));
    public static final Item STONE = block(Blocks.STONE);
    public static final Item DIRT = block(Blocks.DIRT);
    public static final Item GRASS_BLOCK = block(Blocks.GRASS_BLOCK);
    public static final Item OAK_PLANKS = block(Blocks.OAK_PLANKS);
    public static final Item GLASS = block(Blocks.GLASS);
    public static final Item OBSIDIAN = block(Blocks.OBSIDIAN);
    public static final Item REDSTONE_BLOCK = block(Blocks.REDSTONE_BLOCK);
    public static final Item BUCKET = register("bucket", new Item(new Item.Properties().stacksTo(16)));
    public static final Item ENDER_PEARL = register("ender_pearl", new Item(new Item.Properties().stacksTo(16)));
    public static final Item AMETHYST_SHARD = register("amethyst_shard", new Item(new Item.Properties()));
    public static final Item DIAMOND = register("diamond", new Item(new Item.Properties()));
    public static final Item COMPASS = register("compass", new Item(new Item.Properties()));
    public static final Item SHULKER_SHELL = register("shulker_shell", new Item(new Item.Properties()));
    public static final Item FILLED_MAP = register("filled_map", new Item(new Item.Properties()));
    public static final Item MAP = register("map", new Item(new Item.Properties()));

    static {
        for (DyeColor colour : DyeColor.values()) {
            register(colour.getName() + "_dye", new DyeItem(colour, new Item.Properties()));
        }
    }

    private Items() {
    }

    private static Item block(Block block) {
        BlockItem item = new BlockItem(block, new Item.Properties());
        Item.BY_BLOCK.put(block, item);
        return register(BuiltInRegistries.BLOCK.getKey(block).getPath(), item);
    }

    private static Item register(String name, Item item) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace(name), item);
    }

    static final class AirItem extends Item {
        /**
         * The block argument is dropped, unlike Minecraft's AirItem, which keeps the block and
         * takes its description id from it.
         */
        AirItem(Block block, Properties p) { super(p); }
    }
}
