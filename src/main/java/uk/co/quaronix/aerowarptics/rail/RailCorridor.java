/*
 * Names the corridor dimension by one fixed key, with a level-stem key of the same path, and
 * answers whether a key or level is the corridor, finds its server level, and drops it from
 * dimension counts.
 */
package uk.co.quaronix.aerowarptics.rail;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.LevelStem;

import org.jetbrains.annotations.Nullable;

import uk.co.quaronix.aerowarptics.AeroWarptics;

/**
 * The single dimension that carries every rail lane.
 */
public final class RailCorridor {

    public static final ResourceKey<Level> KEY = ResourceKey.create(Registries.DIMENSION,
            AeroWarptics.id("rift_corridor"));

    public static final ResourceKey<LevelStem> STEM = ResourceKey.create(Registries.LEVEL_STEM,
            AeroWarptics.id("rift_corridor"));

    private RailCorridor() {
    }

    /**
     * A null key is never equal to KEY, so it gives false.
     */
    public static boolean isCorridor(@Nullable ResourceKey<Level> dimension) {
        return KEY.equals(dimension);
    }

    public static boolean isCorridor(@Nullable Level level) {
        // A null level counts as not the corridor.
        return level != null && isCorridor(level.dimension());
    }

    /**
     * The dimension count with the corridor left out when it is present.
     */
    public static int countForStability(int dimensions, boolean corridorPresent) {
        // Five dimensions with the corridor present gives 4; without it, 5.
        return corridorPresent ? dimensions - 1 : dimensions;
    }

    @Nullable
    public static ServerLevel level(MinecraftServer server) {
        // Null when the server has no level under KEY.
        return server.getLevel(KEY);
    }
}
