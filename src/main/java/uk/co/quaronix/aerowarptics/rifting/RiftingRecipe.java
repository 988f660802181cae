/*
 * Binds rifting recipes to the RIFTING recipe type and decides a match from the single input slot
 * alone, checking only the recipe's first ingredient.
 */
package uk.co.quaronix.aerowarptics.rifting;

import com.simibubi.create.content.processing.recipe.ProcessingRecipeParams;
import com.simibubi.create.content.processing.recipe.StandardProcessingRecipe;

import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.Level;

import uk.co.quaronix.aerowarptics.registry.AWRecipeTypes;

/**
 * A rifting recipe: a Create processing recipe with a single input and up to
 * twelve outputs.
 */
public class RiftingRecipe extends StandardProcessingRecipe<SingleRecipeInput> {

    public RiftingRecipe(ProcessingRecipeParams params) {
        super(AWRecipeTypes.RIFTING, params);
    }

    @Override
    public boolean matches(SingleRecipeInput input, Level level) {
        // An empty slot is rejected before any ingredient test runs.
        if (input.isEmpty()) return false;
        // Only ingredient 0 is tested, since the input cap below is one.
        return ingredients.get(0).test(input.getItem(0));
    }

    @Override
    protected int getMaxInputCount() {
        return 1;
    }

    @Override
    protected int getMaxOutputCount() {
        return 12;
    }
}
