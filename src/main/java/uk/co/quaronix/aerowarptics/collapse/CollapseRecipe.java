package uk.co.quaronix.aerowarptics.collapse;

import com.mojang.serialization.MapCodec;
import com.simibubi.create.content.processing.recipe.ProcessingRecipe;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.fluids.crafting.SizedFluidIngredient;

import uk.co.quaronix.aerowarptics.drive.RiftDriveTier;
import uk.co.quaronix.aerowarptics.registry.AWRecipeTypes;

/**
 * A collapse recipe, an ordinary {@code ProcessingRecipe}.
 *
 * <ul>
 *   <li><b>Item slot 0 — the altar core.</b></li>
 *   <li><b>Item slot 1 — the heart.</b></li>
 *   <li><b>Item slots 2+ — offerings.</b> Each needs its own item.</li>
 *   <li><b>Fluid slot 0 — essence.</b> Its amount is the essence due.</li>
 * </ul>
 */
public class CollapseRecipe extends ProcessingRecipe<CollapseRecipe.Altar, CollapseRecipeParams>
{
	public CollapseRecipe(CollapseRecipeParams params)
	{
		super(AWRecipeTypes.COLLAPSE, params);
	}

	/** The altar core. */
	public Ingredient core()
	{
		return ingredients.get(0);
	}

	/** The heart. */
	public Ingredient heart()
	{
		return ingredients.get(1);
	}

	/** The offering slots, in recipe order. */
	public List<Ingredient> offerings()
	{
		// A view over the ingredients. It needs at least two of them, which validate reports when
		// they are missing.
		return ingredients.subList(2, ingredients.size());
	}

	/** The essence due — the recipe's fluid amount, or 0 without one. */
	public int essence()
	{
		// Only the first fluid ingredient counts; getMaxFluidInputCount allows no more than one.
		return fluidIngredients.isEmpty() ? 0 : fluidIngredients.get(0).amount();
	}

	/** The tier of drive this recipe answers to. */
	public RiftDriveTier driveTier()
	{
		return params.driveTier();
	}

	@Override
	public boolean matches(Altar altar, Level level)
	{
		// Offerings are matched in simulate mode, so testing a recipe never consumes anything.
		return core().test(altar.core()) && heart().test(altar.heart())
				&& takeOfferings(altar.offerings(), true);
	}

	/**
	 * Match the offerings into the given stacks, <b>one item per offering</b> — two
	 * offering slots need two real items, not one item testing into both. Greedy: an
	 * offering claims the first stack with an unclaimed item it tests into.
	 *
	 * @param simulate match without consuming
	 */
	public boolean takeOfferings(List<ItemStack> depots, boolean simulate)
	{
		// Items claimed from each stack so far. A stack of 3 can answer up to three offerings, but
		// never a fourth.
		int[] taken = new int[depots.size()];
		for (Ingredient slot : offerings())
		{
			boolean found = false;
			for (int d = 0; d < depots.size(); d++)
			{
				ItemStack stack = depots.get(d);
				if (stack.getCount() - taken[d] <= 0 || !slot.test(stack)) continue;
				taken[d]++;
				found = true;
				break;
			}
			if (!found) return false;
		}
		// Stacks shrink only after every offering has found an item, so a failed match consumes
		// nothing.
		if (!simulate)
			for (int d = 0; d < depots.size(); d++)
				if (taken[d] > 0) depots.get(d).shrink(taken[d]);
		return true;
	}

	@Override
	public List<String> validate()
	{
		List<String> errors = super.validate();
		if (ingredients.size() < 2)
			errors.add("A collapse needs at least a core (slot 0) and a heart (slot 1).");
		return errors;
	}

	@Override
	protected int getMaxInputCount()
	{
		// The core, the heart and up to eight offerings.
		return 10;
	}

	@Override
	protected int getMaxOutputCount()
	{
		return 4;
	}

	@Override
	protected int getMaxFluidInputCount()
	{
		return 1;
	}

	@Override
	protected boolean canSpecifyDuration()
	{
		return true;
	}

	/** The matchable altar state: core, heart, then the offerings. */
	public record Altar(ItemStack core, ItemStack heart, List<ItemStack> offerings) implements RecipeInput
	{
		@Override
		public ItemStack getItem(int slot)
		{
			// Slots follow the ingredient layout: 0 is the core, 1 the heart, 2 and on the
			// offerings. Any slot outside that reads as empty.
			if (slot == 0) return core;
			if (slot == 1) return heart;
			int offering = slot - 2;
			return offering >= 0 && offering < offerings.size() ? offerings.get(offering) : ItemStack.EMPTY;
		}

		@Override
		public int size()
		{
			return 2 + offerings.size();
		}
	}

	/** Serializer that reads and writes {@link CollapseRecipeParams}. */
	public static class Serializer implements RecipeSerializer<CollapseRecipe>
	{
		private final MapCodec<CollapseRecipe> codec = ProcessingRecipe.codec(CollapseRecipe::new,
				CollapseRecipeParams.CODEC);
		private final StreamCodec<RegistryFriendlyByteBuf, CollapseRecipe> streamCodec =
				ProcessingRecipe.streamCodec(CollapseRecipe::new, CollapseRecipeParams.STREAM_CODEC);

		@Override
		public MapCodec<CollapseRecipe> codec()
		{
			return codec;
		}

		@Override
		public StreamCodec<RegistryFriendlyByteBuf, CollapseRecipe> streamCodec()
		{
			return streamCodec;
		}
	}
}
