package uk.co.quaronix.aerowarptics.anchor;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * The saved record of a machine that may stand on a warp network: an anchor or a gate.
 */
public interface NetworkMachine<T extends NetworkMachine<T>> {

    UUID id();

    ResourceKey<Level> dimension();

    @Nullable
    UUID owner();

    @Nullable
    UUID network();

    /** The same machine, on another network or none. */
    T withNetwork(@Nullable UUID network);

    CompoundTag save();

    /** A machine with no owner is owned by nobody, and a null player never matches. */
    default boolean isOwnedBy(@Nullable UUID player) {
        return owner() != null && owner().equals(player);
    }

    default boolean isInSameDimension(ServerLevel level) {
        return dimension().equals(level.dimension());
    }
}
