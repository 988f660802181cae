// Stand-in for Minecraft: the world's dimension stems, and the check whether the world's dimensions are all stable.
package net.minecraft.world.level.levelgen;

import java.util.Map;

import com.mojang.serialization.Lifecycle;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.dimension.LevelStem;

public record WorldDimensions(Map<ResourceKey<LevelStem>, LevelStem> dimensions) {
    /** Stable only with the three vanilla stems, each stable itself. */
    public Lifecycle bake(Registry<LevelStem> stems) {
        java.util.List<ResourceKey<LevelStem>> keys = new java.util.ArrayList<>(dimensions.keySet());
        Lifecycle lifecycle = keys.size() == 3 ? Lifecycle.stable() : Lifecycle.experimental();
        for (ResourceKey<LevelStem> key : keys)
            if (checkStability(key, dimensions.get(key)) != Lifecycle.stable()) lifecycle = Lifecycle.experimental();
        return lifecycle;
    }

    private static Lifecycle checkStability(ResourceKey<LevelStem> key, LevelStem stem) {
        return key.equals(LevelStem.OVERWORLD) || key.equals(LevelStem.NETHER) || key.equals(LevelStem.END)
                ? Lifecycle.stable() : Lifecycle.experimental();
    }
}
