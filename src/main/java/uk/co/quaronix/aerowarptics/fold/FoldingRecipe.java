package uk.co.quaronix.aerowarptics.fold;

import com.mojang.serialization.MapCodec;
import com.simibubi.create.content.processing.recipe.ProcessingRecipe;
import com.simibubi.create.content.processing.recipe.ProcessingRecipeParams;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.fluids.crafting.SizedFluidIngredient;

import uk.co.quaronix.aerowarptics.registry.AWRecipeTypes;

/**
 * Folding processing recipe: each ingredient consumes one item from the given stacks,
 * with an optional single fluid ingredient as essence.
 */
public class FoldingRecipe extends ProcessingRecipe<FoldingRecipe.Contents, ProcessingRecipeParams> {

    public FoldingRecipe(ProcessingRecipeParams params) {
        super(AWRecipeTypes.FOLDING, params);
    }

    /** Essence required for one fold — the recipe's single fluid ingredient's amount. */
    public int essence() {
        // Only the first fluid ingredient is read, which matches getMaxFluidInputCount of 1. A
        // recipe without fluid needs zero essence.
        return fluidIngredients.isEmpty() ? 0 : fluidIngredients.get(0).amount();
    }

    @Override
    public boolean matches(Contents contents, Level level) {
        // Simulated, so matching never consumes from the contents.
        return take(contents.stacks(), true);
    }

    /**
     * How many times the recipe can be crafted from the given stacks, capped. Works on
     * copies, so the given stacks are left untouched.
     */
    public int crafts(List<ItemStack> slots, int cap) {
        // Each non-simulated take shrinks these copies, so the loop counts repeated crafts until
        // one fails. A cap of zero or less gives 0.
        List<ItemStack> scratch = new ArrayList<>(slots.size());
        for (ItemStack stack : slots) scratch.add(stack.copy());
        int crafts = 0;
        while (crafts < cap && take(scratch, false)) crafts++;
        return crafts;
    }

    /**
     * @param simulate true for a check only (matches); false to actually consume items.
     */
    public boolean take(List<ItemStack> slots, boolean simulate) {
        // Counts the items already claimed per slot in this pass. Two ingredients cannot both
        // claim the last item of one slot; each takes the first slot with an unclaimed item.
        int[] used = new int[slots.size()];
        for (Ingredient ingredient : ingredients) {
            boolean found = false;
            for (int i = 0; i < slots.size(); i++) {
                if (slots.get(i).getCount() - used[i] > 0 && ingredient.test(slots.get(i))) {
                    used[i]++;
                    found = true;
                    break;
                }
            }
            // Returns before anything is shrunk, so a failed take leaves every stack unchanged.
            if (!found) {
                return false;
            }
        }
        // Items are removed only once every ingredient has found a slot.
        if (!simulate) {
            for (int i = 0; i < slots.size(); i++) {
                if (used[i] > 0) {
                    slots.get(i).shrink(used[i]);
                }
            }
        }
        return true;
    }

    /** A fold without item ingredients is rejected. */
    @Override
    public List<String> validate() {
        List<String> errors = super.validate();
        // Adds to the superclass's errors rather than replacing them.
        if (ingredients.isEmpty()) {
            errors.add("A fold needs something to fold.");
        }
        return errors;
    }

    @Override
    protected boolean canSpecifyDuration() {
        return true;
    }

    @Override
    protected int getMaxInputCount() {
        return 2;
    }

    @Override
    protected int getMaxOutputCount() {
        return 4;
    }

    /**
     * These caps bound how many ingredients, results and fluids a recipe may declare.
     */
    @Override
    protected int getMaxFluidInputCount() {
        return 1;
    }

    /**
     * The folding input container used by {@link #matches(Contents, Level)}.
     */
    public record Contents(List<ItemStack> stacks) implements RecipeInput {
        @Override
        public ItemStack getItem(int index) {
            // An out-of-range index gives EMPTY instead of throwing.
            return index >= 0 && index < stacks.size() ? stacks.get(index) : ItemStack.EMPTY;
        }

        @Override
        public int size() {
            return stacks.size();
        }
    }

    public static class Serializer implements RecipeSerializer<FoldingRecipe> {
        private final MapCodec<FoldingRecipe> codec = ProcessingRecipe.codec(FoldingRecipe::new, ProcessingRecipeParams.CODEC);
        private final StreamCodec<RegistryFriendlyByteBuf, FoldingRecipe> streamCodec = ProcessingRecipe.streamCodec(FoldingRecipe::new, ProcessingRecipeParams.STREAM_CODEC);

        @Override
        public MapCodec<FoldingRecipe> codec() {
            return codec;
        }

        @Override
        public StreamCodec<RegistryFriendlyByteBuf, FoldingRecipe> streamCodec() {
            return streamCodec;
        }
    }
}
