// Stand-in for Create: the Create blocks the mod looks for, registered under "create" with their items.
package com.simibubi.create;

import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class AllBlocks {
    /** The depot: a plain slab that holds items (the collapse cradle's offerings stand on depots). */
    public static final Supplier<Block> DEPOT = block("depot", new Block(BlockBehaviour.Properties.of().strength(1.5f).noOcclusion()));

    /** Train track: laid straight, or as a portal end bound into another dimension. */
    public static final Supplier<com.simibubi.create.content.trains.track.TrackBlock> TRACK = track();

    private static Supplier<com.simibubi.create.content.trains.track.TrackBlock> track() {
        var track = new com.simibubi.create.content.trains.track.TrackBlock(BlockBehaviour.Properties.of().strength(0.8f).noOcclusion());
        block("track", track);
        return () -> track;
    }

    /** The sticker: powered, it sticks to the block it faces. */
    public static final Supplier<com.simibubi.create.content.contraptions.chassis.StickerBlock> STICKER = sticker();

    private static Supplier<com.simibubi.create.content.contraptions.chassis.StickerBlock> sticker() {
        var sticker = new com.simibubi.create.content.contraptions.chassis.StickerBlock(BlockBehaviour.Properties.of().strength(1.5f).noOcclusion());
        block("sticker", sticker);
        return () -> sticker;
    }

    private AllBlocks() {
    }

    private static Supplier<Block> block(String name, Block block) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("create", name);
        Registry.register(BuiltInRegistries.BLOCK, id, block);
        Registry.register(BuiltInRegistries.ITEM, id, new BlockItem(block, new Item.Properties()));
        return () -> block;
    }
}
