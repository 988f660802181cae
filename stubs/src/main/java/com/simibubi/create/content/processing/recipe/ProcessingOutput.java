// Stand-in for Create: one result of a processing recipe, made with some chance.
package com.simibubi.create.content.processing.recipe;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

/**
 * Holds one result stack with its chance; rollOutput rolls each item of the stack separately, so a
 * count of 3 at chance 0.5 gives 0 to 3 items, and both codecs carry that stack and chance.
 */
public class ProcessingOutput {
    public static final Codec<ProcessingOutput> CODEC = RecordCodecBuilder.create(i -> i.group(
            ResourceLocation.CODEC.fieldOf("id").forGetter(o -> BuiltInRegistries.ITEM.getKey(o.stack.getItem())),
            Codec.INT.optionalFieldOf("count", 1).forGetter(o -> o.stack.getCount()),
            Codec.FLOAT.optionalFieldOf("chance", 1f).forGetter(ProcessingOutput::getChance)
    ).apply(i, (id, count, chance) -> new ProcessingOutput(new ItemStack(BuiltInRegistries.ITEM.get(id), count), chance)));
    public static final StreamCodec<RegistryFriendlyByteBuf, ProcessingOutput> STREAM_CODEC = StreamCodec.of(
            (buf, o) -> { ItemStack.STREAM_CODEC.encode(buf, o.stack); buf.writeFloat(o.chance); },
            buf -> new ProcessingOutput(ItemStack.STREAM_CODEC.decode(buf), buf.readFloat()));

    private final ItemStack stack;
    private final float chance;

    public ProcessingOutput(ItemStack stack, float chance) {
        this.stack = stack;
        this.chance = chance;
    }

    public ItemStack getStack() { return stack; }
    public float getChance() { return chance; }

    /** The stack, each item kept with the chance; empty when none is. */
    public ItemStack rollOutput(RandomSource random) {
        int count = stack.getCount();
        if (chance < 1) {
            int kept = 0;
            for (int k = 0; k < count; k++) if (random.nextFloat() <= chance) kept++;
            count = kept;
        }
        return count > 0 ? stack.copyWithCount(count) : ItemStack.EMPTY;
    }
}
