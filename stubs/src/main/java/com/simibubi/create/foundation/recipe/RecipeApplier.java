// Stand-in for Create: applies a recipe to a whole stack at once, item by item.
package com.simibubi.create.foundation.recipe;

import java.util.ArrayList;
import java.util.List;

import com.simibubi.create.content.processing.recipe.ProcessingRecipe;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.level.Level;

public final class RecipeApplier {
    private RecipeApplier() {
    }

    /** The stacks the recipe makes from every item of the stack (processing results are rolled per item). */
    public static List<ItemStack> applyRecipeOn(Level level, ItemStack stack, Recipe<?> recipe, boolean returnProcessingRemainder) {
        List<ItemStack> out = new ArrayList<>();
        for (int k = 0; k < stack.getCount(); k++) {
            List<ItemStack> made = recipe instanceof ProcessingRecipe<?, ?> processing
                    ? processing.rollResults(level.random)
                    : List.of(recipe.getResultItem(level.registryAccess()).copy());
            for (ItemStack m : made) merge(out, m);
        }
        return out;
    }

    private static void merge(List<ItemStack> into, ItemStack stack) {
        for (ItemStack have : into) {
            if (stack.isEmpty()) return;
            if (!ItemStack.isSameItemSameComponents(have, stack)) continue;
            int moved = Math.min(stack.getCount(), have.getMaxStackSize() - have.getCount());
            have.grow(moved);
            stack.shrink(moved);
        }
        if (!stack.isEmpty()) into.add(stack);
    }
}
