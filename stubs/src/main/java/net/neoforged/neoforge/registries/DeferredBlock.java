// Stand-in for NeoForge: a deferred block entry.
package net.neoforged.neoforge.registries;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class DeferredBlock<T extends Block> extends DeferredHolder<Block, T> implements ItemLike {
    protected DeferredBlock(ResourceKey<Block> key) { super(key); }

    public static <T extends Block> DeferredBlock<T> createBlock(net.minecraft.resources.ResourceLocation id) {
        return new DeferredBlock<>(ResourceKey.create(Registries.BLOCK, id));
    }

    @Override public Item asItem() { return get().asItem(); }
    public ItemStack toStack() { return new ItemStack(this); }
    public ItemStack toStack(int count) { return new ItemStack(this, count); }
    public BlockState defaultBlockState() { return get().defaultBlockState(); }
}
