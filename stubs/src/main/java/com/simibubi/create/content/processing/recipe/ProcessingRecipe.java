// Stand-in for Create: a recipe read from processing params: ingredients, chance results, fluids, duration.
package com.simibubi.create.content.processing.recipe;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import com.mojang.serialization.MapCodec;
import com.simibubi.create.foundation.recipe.IRecipeTypeInfo;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.crafting.SizedFluidIngredient;

/**
 * Every field is copied from the params at construction, and both codecs work through those
 * params: the map codec builds the recipe with the factory, runs validate and fails decoding with
 * the errors joined by "; ", and encodes by writing the params back, while the stream codec
 * rebuilds from decoded params without validating.
 */
public abstract class ProcessingRecipe<I extends RecipeInput, P extends ProcessingRecipeParams> implements Recipe<I> {
    protected final P params;
    protected final NonNullList<Ingredient> ingredients;
    protected final NonNullList<ProcessingOutput> results;
    protected final NonNullList<SizedFluidIngredient> fluidIngredients;
    protected final NonNullList<FluidStack> fluidResults;
    protected final int processingDuration;
    private final IRecipeTypeInfo typeInfo;

    public ProcessingRecipe(IRecipeTypeInfo typeInfo, P params) {
        this.typeInfo = typeInfo;
        this.params = params;
        this.ingredients = params.ingredients;
        this.results = params.results;
        this.fluidIngredients = params.fluidIngredients;
        this.fluidResults = params.fluidResults;
        this.processingDuration = params.processingDuration;
    }

    public static <P extends ProcessingRecipeParams, R extends ProcessingRecipe<?, P>> MapCodec<R> codec(
            Function<P, R> factory, MapCodec<P> paramsCodec) {
        return paramsCodec.flatXmap(p -> {
            R recipe = factory.apply(p);
            List<String> errors = recipe.validate();
            return errors.isEmpty() ? com.mojang.serialization.DataResult.success(recipe)
                    : com.mojang.serialization.DataResult.error(() -> String.join("; ", errors));
        }, r -> com.mojang.serialization.DataResult.success(r.params));
    }

    public static <P extends ProcessingRecipeParams, R extends ProcessingRecipe<?, P>> StreamCodec<RegistryFriendlyByteBuf, R> streamCodec(
            Function<P, R> factory, StreamCodec<RegistryFriendlyByteBuf, P> paramsCodec) {
        return StreamCodec.of((buf, r) -> paramsCodec.encode(buf, r.params), buf -> factory.apply(paramsCodec.decode(buf)));
    }

    protected abstract int getMaxInputCount();

    protected abstract int getMaxOutputCount();

    protected int getMaxFluidInputCount() { return 0; }

    protected int getMaxFluidOutputCount() { return 0; }

    protected boolean canSpecifyDuration() { return false; }

    /** What is wrong with this recipe's data; empty when it is sound. */
    public List<String> validate() {
        List<String> errors = new ArrayList<>();
        if (ingredients.size() > getMaxInputCount())
            errors.add("Recipe has more item inputs (" + ingredients.size() + ") than supported (" + getMaxInputCount() + ").");
        if (results.size() > getMaxOutputCount())
            errors.add("Recipe has more item outputs (" + results.size() + ") than supported (" + getMaxOutputCount() + ").");
        if (fluidIngredients.size() > getMaxFluidInputCount())
            errors.add("Recipe has more fluid inputs (" + fluidIngredients.size() + ") than supported (" + getMaxFluidInputCount() + ").");
        if (fluidResults.size() > getMaxFluidOutputCount())
            errors.add("Recipe has more fluid outputs (" + fluidResults.size() + ") than supported (" + getMaxFluidOutputCount() + ").");
        // Only duration is checked beyond the counts; Create's recipes also carry a required heat,
        // which kinds that cannot use it reject, and none is read here.
        if (processingDuration > 0 && !canSpecifyDuration())
            errors.add("This kind of recipe does not take a processing time.");
        return errors;
    }

    public int getProcessingDuration() { return processingDuration; }

    public List<ProcessingOutput> getRollableResults() { return results; }

    public List<ItemStack> getRollableResultsAsItemStacks() {
        List<ItemStack> out = new ArrayList<>();
        for (ProcessingOutput o : results) out.add(o.getStack().copy());
        return out;
    }

    /** Each result rolled against its chance; the ones that come out. */
    public List<ItemStack> rollResults(RandomSource random) {
        List<ItemStack> out = new ArrayList<>();
        for (ProcessingOutput o : results) {
            ItemStack made = o.rollOutput(random);
            if (!made.isEmpty()) out.add(made);
        }
        return out;
    }

    public List<SizedFluidIngredient> getFluidIngredients() { return fluidIngredients; }

    public List<FluidStack> getFluidResults() { return fluidResults; }

    @Override
    public NonNullList<Ingredient> getIngredients() { return ingredients; }

    @Override
    public ItemStack assemble(I input, HolderLookup.Provider registries) { return getResultItem(registries); }

    @Override
    public boolean canCraftInDimensions(int width, int height) { return true; }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) {
        return results.isEmpty() ? ItemStack.EMPTY : results.get(0).getStack().copy();
    }

    @Override
    public boolean isSpecial() { return true; }

    @Override
    public RecipeSerializer<?> getSerializer() { return typeInfo.getSerializer(); }

    @Override
    public RecipeType<?> getType() { return typeInfo.getType(); }
}
