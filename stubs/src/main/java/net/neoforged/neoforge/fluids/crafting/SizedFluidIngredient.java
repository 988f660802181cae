// Stand-in for NeoForge: a recipe slot for an amount of one fluid.
package net.neoforged.neoforge.fluids.crafting;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * This stub holds exactly one fluid, whereas the NeoForge class wraps a fluid ingredient that can
 * also match a tag or several fluids.
 */
public final class SizedFluidIngredient {
    public static final Codec<SizedFluidIngredient> FLAT_CODEC = RecordCodecBuilder.create(i -> i.group(
            ResourceLocation.CODEC.fieldOf("fluid").forGetter(s -> BuiltInRegistries.FLUID.getKey(s.fluid)),
            Codec.INT.fieldOf("amount").forGetter(SizedFluidIngredient::amount)
    ).apply(i, (id, amount) -> new SizedFluidIngredient(BuiltInRegistries.FLUID.get(id), amount)));
    public static final StreamCodec<RegistryFriendlyByteBuf, SizedFluidIngredient> STREAM_CODEC = StreamCodec.of(
            (buf, s) -> { buf.writeUtf(BuiltInRegistries.FLUID.getKey(s.fluid).toString()); buf.writeVarInt(s.amount); },
            buf -> new SizedFluidIngredient(BuiltInRegistries.FLUID.get(ResourceLocation.parse(buf.readUtf())), buf.readVarInt()));

    private final Fluid fluid;
    private final int amount;

    public SizedFluidIngredient(Fluid fluid, int amount) {
        this.fluid = fluid;
        this.amount = amount;
    }

    public int amount() { return amount; }

    /** Whether the stack is this fluid, at least this much of it. */
    public boolean test(FluidStack stack) { return stack.is(fluid) && stack.getAmount() >= amount; }

    public FluidStack[] getFluids() { return new FluidStack[] { new FluidStack(fluid, amount) }; }
}
