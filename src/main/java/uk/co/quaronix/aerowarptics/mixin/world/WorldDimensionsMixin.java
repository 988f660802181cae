/*
 * Adjusts two steps of how WorldDimensions bakes and checks its dimensions. The dimension count
 * read inside bake is passed through RailCorridor.countForStability, together with whether the
 * corridor stem is present. The result of checkStability is replaced for the corridor key. Both
 * injections only change values the original code has already computed, so its control flow is
 * unchanged.
 */
package uk.co.quaronix.aerowarptics.mixin.world;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.serialization.Lifecycle;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.WorldDimensions;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

import uk.co.quaronix.aerowarptics.rail.RailCorridor;

/**
 * Keeps the corridor dimension from affecting the world's stability checks.
 */
@Mixin(WorldDimensions.class)
public abstract class WorldDimensionsMixin {

    /**
     * Applies to each List.size() call in bake, and whatever this returns takes the place of that
     * count.
     */
    @ModifyExpressionValue(method = "bake", at = @At(value = "INVOKE", target = "Ljava/util/List;size()I"))
    private int aerowarptics$leaveTheCorridorUncounted(int dimensions,
            @Local(argsOnly = true) Registry<LevelStem> stems) {
        // The stem may be in the registry argument or only in this object's own dimensions map, so
        // both are checked.
        boolean present = stems.containsKey(RailCorridor.STEM)
                || ((WorldDimensions) (Object) this).dimensions().containsKey(RailCorridor.STEM);
        return RailCorridor.countForStability(dimensions, present);
    }

    /** The corridor's stem is always reported as stable. */
    @ModifyReturnValue(method = "checkStability", at = @At("RETURN"))
    private static Lifecycle aerowarptics$theCorridorIsStable(Lifecycle lifecycle,
            @Local(argsOnly = true) ResourceKey<LevelStem> key) {
        return RailCorridor.STEM.equals(key) ? Lifecycle.stable() : lifecycle;
    }
}
