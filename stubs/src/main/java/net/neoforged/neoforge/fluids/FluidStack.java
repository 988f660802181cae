// Stand-in for NeoForge: an amount of a fluid, in millibuckets.
package net.neoforged.neoforge.fluids;

import java.util.Optional;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

public final class FluidStack {
    public static final FluidStack EMPTY = new FluidStack(Fluids.EMPTY, 0);
    public static final Codec<FluidStack> CODEC = RecordCodecBuilder.create(i -> i.group(
            ResourceLocation.CODEC.fieldOf("id").forGetter(s -> BuiltInRegistries.FLUID.getKey(s.getFluid())),
            Codec.INT.fieldOf("amount").forGetter(FluidStack::getAmount)
    ).apply(i, (id, amount) -> new FluidStack(BuiltInRegistries.FLUID.get(id), amount)));
    /**
     * Writes the fluid as its id string; NeoForge writes a registry id number and the stack's data
     * components.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, FluidStack> OPTIONAL_STREAM_CODEC = StreamCodec.of(
            (buf, s) -> {
                buf.writeVarInt(s.getAmount());
                if (!s.isEmpty()) buf.writeUtf(BuiltInRegistries.FLUID.getKey(s.getFluid()).toString());
            },
            buf -> {
                int amount = buf.readVarInt();
                return amount <= 0 ? EMPTY : new FluidStack(BuiltInRegistries.FLUID.get(ResourceLocation.parse(buf.readUtf())), amount);
            });
    /**
     * Shares the optional codec, so empty stacks pass; NeoForge's non-optional codec refuses them.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, FluidStack> STREAM_CODEC = OPTIONAL_STREAM_CODEC;

    private final Fluid fluid;
    private int amount;

    public FluidStack(Fluid fluid, int amount) {
        this.fluid = fluid == null ? Fluids.EMPTY : fluid;
        this.amount = amount;
    }

    public FluidStack(net.minecraft.core.Holder<Fluid> fluid, int amount) { this(fluid.value(), amount); }

    public Fluid getFluid() { return isEmpty() ? Fluids.EMPTY : fluid; }
    public net.minecraft.core.Holder<Fluid> getFluidHolder() { return BuiltInRegistries.FLUID.wrapAsHolder(getFluid()); }
    public int getAmount() { return isEmpty() ? 0 : amount; }
    public void setAmount(int v) { amount = v; }
    public void grow(int v) { amount += v; }
    public void shrink(int v) { amount -= v; }
    public boolean isEmpty() { return fluid == Fluids.EMPTY || amount <= 0; }
    public boolean is(Fluid f) { return getFluid() == f; }
    public boolean is(net.minecraft.tags.TagKey<Fluid> tag) { return net.minecraft.tags.TagData.contains(tag, BuiltInRegistries.FLUID.getKey(getFluid())); }
    public FluidStack copy() { return isEmpty() ? EMPTY : new FluidStack(fluid, amount); }
    public FluidStack copyWithAmount(int n) { return isEmpty() ? EMPTY : new FluidStack(fluid, n); }
    /**
     * The key is built from the fluid id; NeoForge uses the fluid type's description.
     */
    public Component getHoverName() {
        ResourceLocation id = BuiltInRegistries.FLUID.getKey(getFluid());
        return Component.translatable(id == null ? "fluid.empty" : id.toLanguageKey("fluid"));
    }

    public static boolean isSameFluid(FluidStack a, FluidStack b) { return a.getFluid() == b.getFluid(); }
    /**
     * Compares only the fluids; NeoForge also compares data components.
     */
    public static boolean isSameFluidSameComponents(FluidStack a, FluidStack b) { return isSameFluid(a, b); }
    public static boolean matches(FluidStack a, FluidStack b) { return isSameFluid(a, b) && a.getAmount() == b.getAmount(); }

    /**
     * An empty stack is saved as the empty fluid with amount 0; NeoForge throws instead.
     */
    public Tag save(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        tag.putString("id", String.valueOf(BuiltInRegistries.FLUID.getKey(getFluid())));
        tag.putInt("amount", getAmount());
        return tag;
    }

    public Tag saveOptional(HolderLookup.Provider registries) { return isEmpty() ? new CompoundTag() : save(registries); }

    public static Optional<FluidStack> parse(HolderLookup.Provider registries, Tag tag) {
        if (!(tag instanceof CompoundTag c) || !c.contains("id")) return Optional.empty();
        Fluid f = BuiltInRegistries.FLUID.get(ResourceLocation.parse(c.getString("id")));
        return f == null ? Optional.empty() : Optional.of(new FluidStack(f, c.getInt("amount")));
    }

    public static FluidStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        return tag.isEmpty() ? EMPTY : parse(registries, tag).orElse(EMPTY);
    }

    @Override public String toString() { return getAmount() + " mB " + getFluid(); }
}
