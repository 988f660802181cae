// Stand-in for Create: what a processing recipe is read from: ingredients, results, fluids and duration.
package com.simibubi.create.content.processing.recipe;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.NonNullList;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.crafting.Ingredient;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.crafting.SizedFluidIngredient;

public class ProcessingRecipeParams {
    public static final MapCodec<ProcessingRecipeParams> CODEC = codec(ProcessingRecipeParams::new);
    public static final StreamCodec<RegistryFriendlyByteBuf, ProcessingRecipeParams> STREAM_CODEC = streamCodec(ProcessingRecipeParams::new);

    protected NonNullList<Ingredient> ingredients = NonNullList.create();
    protected NonNullList<ProcessingOutput> results = NonNullList.create();
    protected NonNullList<SizedFluidIngredient> fluidIngredients = NonNullList.create();
    protected NonNullList<FluidStack> fluidResults = NonNullList.create();
    protected int processingDuration;

    protected static <P extends ProcessingRecipeParams> MapCodec<P> codec(Supplier<P> factory) {
        // This stub reads fluids from separate fluid_ingredients and fluid_results keys, unlike
        // Create, whose params take fluids mixed into the ingredients and results lists.
        return RecordCodecBuilder.mapCodec(i -> i.group(
                Ingredient.CODEC.listOf().optionalFieldOf("ingredients", List.of()).forGetter(p -> p.ingredients),
                SizedFluidIngredient.FLAT_CODEC.listOf().optionalFieldOf("fluid_ingredients", List.of()).forGetter(p -> p.fluidIngredients),
                ProcessingOutput.CODEC.listOf().optionalFieldOf("results", List.of()).forGetter(p -> p.results),
                FluidStack.CODEC.listOf().optionalFieldOf("fluid_results", List.of()).forGetter(p -> p.fluidResults),
                Codec.INT.optionalFieldOf("processing_time", 0).forGetter(p -> p.processingDuration)
        ).apply(i, (ingredients, fluidIngredients, results, fluidResults, duration) -> {
            P p = factory.get();
            p.ingredients.addAll(ingredients);
            p.fluidIngredients.addAll(fluidIngredients);
            p.results.addAll(results);
            p.fluidResults.addAll(fluidResults);
            p.processingDuration = duration;
            return p;
        }));
    }

    protected static <P extends ProcessingRecipeParams> StreamCodec<RegistryFriendlyByteBuf, P> streamCodec(Supplier<P> factory) {
        return StreamCodec.of((buf, p) -> p.encode(buf), buf -> {
            P p = factory.get();
            p.decode(buf);
            return p;
        });
    }

    protected void encode(RegistryFriendlyByteBuf buffer) {
        write(buffer, ingredients, Ingredient.CONTENTS_STREAM_CODEC);
        write(buffer, fluidIngredients, SizedFluidIngredient.STREAM_CODEC);
        write(buffer, results, ProcessingOutput.STREAM_CODEC);
        write(buffer, fluidResults, FluidStack.STREAM_CODEC);
        buffer.writeVarInt(processingDuration);
    }

    protected void decode(RegistryFriendlyByteBuf buffer) {
        read(buffer, ingredients, Ingredient.CONTENTS_STREAM_CODEC);
        read(buffer, fluidIngredients, SizedFluidIngredient.STREAM_CODEC);
        read(buffer, results, ProcessingOutput.STREAM_CODEC);
        read(buffer, fluidResults, FluidStack.STREAM_CODEC);
        processingDuration = buffer.readVarInt();
    }

    private static <T> void write(RegistryFriendlyByteBuf buf, List<T> list, StreamCodec<RegistryFriendlyByteBuf, T> codec) {
        buf.writeVarInt(list.size());
        for (T t : list) codec.encode(buf, t);
    }

    private static <T> void read(RegistryFriendlyByteBuf buf, List<T> into, StreamCodec<RegistryFriendlyByteBuf, T> codec) {
        into.clear();
        int n = buf.readVarInt();
        List<T> read = new ArrayList<>();
        for (int k = 0; k < n; k++) read.add(codec.decode(buf));
        into.addAll(read);
    }
}
