package uk.co.quaronix.aerowarptics.registry;

import com.simibubi.create.content.processing.recipe.StandardProcessingRecipe;
import com.simibubi.create.foundation.recipe.IRecipeTypeInfo;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import uk.co.quaronix.aerowarptics.AeroWarptics;
import uk.co.quaronix.aerowarptics.collapse.CollapseRecipe;
import uk.co.quaronix.aerowarptics.fold.FoldingRecipe;
import uk.co.quaronix.aerowarptics.rifting.RiftingRecipe;
import uk.co.quaronix.aerowarptics.wellhead.AgitatingRecipe;

/**
 * The mod's recipe types, each with its serializer, in the manner of Create's AllRecipeTypes.
 *
 * <p>A closed set of constants like an enum, but typed by recipe class: callers take
 * {@code find(...)} and {@code getType()} results as the recipe class itself (for example
 * {@code AGITATING.find(input, level).map(RecipeHolder::value)} as an {@code AgitatingRecipe}),
 * which an enum constant cannot carry.
 */
public final class AWRecipeTypes<I extends RecipeInput, R extends Recipe<I>> implements IRecipeTypeInfo {
    public static final DeferredRegister<RecipeSerializer<?>> SERIALIZERS =
            DeferredRegister.create(Registries.RECIPE_SERIALIZER, "aerowarptics");
    public static final DeferredRegister<RecipeType<?>> TYPES = DeferredRegister.create(Registries.RECIPE_TYPE, "aerowarptics");

    // == Rifting ==
    public static final AWRecipeTypes<SingleRecipeInput, RiftingRecipe> RIFTING =
            new AWRecipeTypes<>("rifting", () -> new StandardProcessingRecipe.Serializer<>(RiftingRecipe::new));

    // == Collapse cradle ==
    public static final AWRecipeTypes<CollapseRecipe.Altar, CollapseRecipe> COLLAPSE =
            new AWRecipeTypes<>("collapse", CollapseRecipe.Serializer::new);

    // == Folding ==
    public static final AWRecipeTypes<FoldingRecipe.Contents, FoldingRecipe> FOLDING =
            new AWRecipeTypes<>("folding", FoldingRecipe.Serializer::new);

    // == Wellhead ==
    public static final AWRecipeTypes<SingleRecipeInput, AgitatingRecipe> AGITATING =
            new AWRecipeTypes<>("agitating", AgitatingRecipe.Serializer::new);

    private final ResourceLocation id;
    private final DeferredHolder<RecipeSerializer<?>, RecipeSerializer<R>> serializer;
    private final DeferredHolder<RecipeType<?>, RecipeType<R>> type;

    private AWRecipeTypes(String name, Supplier<RecipeSerializer<R>> serializer) {
        this.id = AeroWarptics.id(name);
        this.serializer = SERIALIZERS.register(name, serializer);
        this.type = TYPES.register(name, () -> RecipeType.simple(id));
    }

    @Override
    public ResourceLocation getId() {
        return id;
    }

    @Override
    public RecipeSerializer<R> getSerializer() {
        return serializer.get();
    }

    @Override
    public RecipeType<R> getType() {
        return type.get();
    }

    /** The first recipe of this type that matches the input. */
    public Optional<RecipeHolder<R>> find(I input, Level level) {
        return level.getRecipeManager().getRecipeFor(getType(), input, level);
    }

    public static void register(IEventBus modBus) {
        SERIALIZERS.register(modBus);
        TYPES.register(modBus);
    }
}
