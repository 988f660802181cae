package uk.co.quaronix.aerowarptics.wellhead;

import com.mojang.serialization.MapCodec;
import com.simibubi.create.content.processing.recipe.ProcessingRecipe;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.Level;

import uk.co.quaronix.aerowarptics.registry.AWRecipeTypes;

/**
 * An agitating recipe: one item in, one fluid out (the Rift Essence), plus the strain the run
 * brings back through the rift.
 */
public class AgitatingRecipe extends ProcessingRecipe<SingleRecipeInput, AgitatingRecipeParams> {

    public AgitatingRecipe(AgitatingRecipeParams params) {
        super(AWRecipeTypes.AGITATING, params);
    }

    /** mB of Rift Essence this run yields. Zero when the recipe has no fluid result. */
    public int essence() {
        // Only the first fluid result counts. An empty list reads as 0, so validate can flag a
        // recipe that yields nothing.
        return this.fluidResults.isEmpty() ? 0 : this.fluidResults.get(0).getAmount();
    }

    /** The strain the run brings back in through the rift, 0..{@link AgitatingRecipeParams#MOST_STRAIN}. */
    public double strain() {
        return this.params.strain();
    }

    @Override
    public boolean matches(SingleRecipeInput input, Level level) {
        // An empty slot never matches. Only ingredient 0 is tested, since at most one input is
        // allowed.
        return !input.isEmpty() && this.ingredients.get(0).test(input.getItem(0));
    }

    @Override
    protected int getMaxInputCount() {
        return 1;
    }

    @Override
    protected int getMaxOutputCount() {
        // It yields a fluid, not an item.
        return 0;
    }

    @Override
    protected int getMaxFluidOutputCount() {
        return 1;
    }

    @Override
    public List<String> validate() {
        List<String> errors = super.validate();
        // This also catches a recipe with no fluid result at all, since essence() is 0 then.
        if (this.essence() <= 0) {
            errors.add("An agitating recipe has to yield some Rift Essence.");
        }
        return errors;
    }

    public static class Serializer implements RecipeSerializer<AgitatingRecipe> {
        /**
         * Both codecs build through AgitatingRecipeParams, so strain travels with the base params
         * in JSON and over the network.
         */
        private final MapCodec<AgitatingRecipe> codec = ProcessingRecipe.codec(AgitatingRecipe::new, AgitatingRecipeParams.CODEC);
        private final StreamCodec<RegistryFriendlyByteBuf, AgitatingRecipe> streamCodec = ProcessingRecipe.streamCodec(AgitatingRecipe::new, AgitatingRecipeParams.STREAM_CODEC);

        @Override
        public MapCodec<AgitatingRecipe> codec() {
            return this.codec;
        }

        @Override
        public StreamCodec<RegistryFriendlyByteBuf, AgitatingRecipe> streamCodec() {
            return this.streamCodec;
        }
    }
}
