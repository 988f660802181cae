/*
 * Defines resource keys for four data-driven damage types in the mod's namespace and builds
 * positioned damage sources from them. Each factory looks its key up in the given level's damage
 * type registry at call time. It wraps the resulting holder with a source position and no
 * attacking entity. getHolderOrThrow throws when the key has no registered entry, so each key
 * needs a matching damage type definition loaded.
 */
package uk.co.quaronix.aerowarptics.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.phys.Vec3;

import uk.co.quaronix.aerowarptics.AeroWarptics;

/**
 * Keys and source factories for the mod's damage types.
 */
public final class AWDamageTypes {
    /**
     * AeroWarptics.id places each path in the mod's namespace. A key is only a name until it is
     * resolved against a level's registry access.
     */
    public static final ResourceKey<DamageType> COLLAPSE =
            ResourceKey.create(Registries.DAMAGE_TYPE, AeroWarptics.id("collapse"));
    public static final ResourceKey<DamageType> MELTDOWN =
            ResourceKey.create(Registries.DAMAGE_TYPE, AeroWarptics.id("meltdown"));
    public static final ResourceKey<DamageType> FALLOUT =
            ResourceKey.create(Registries.DAMAGE_TYPE, AeroWarptics.id("fallout"));
    public static final ResourceKey<DamageType> SUNDERING =
            ResourceKey.create(Registries.DAMAGE_TYPE, AeroWarptics.id("sundering"));

    private AWDamageTypes() {}

    /**
     * A sundering damage source positioned at {@code source}.
     */
    public static DamageSource sundering(final ServerLevel level, final Vec3 source) {
        // The registry is read through the level because damage types are data-driven and exist
        // only in a loaded world's registries.
        return new DamageSource(
                level.registryAccess()
                        .registryOrThrow(Registries.DAMAGE_TYPE)
                        .getHolderOrThrow(SUNDERING),
                source
        );
    }

    /**
     * Builds a meltdown damage source positioned at source, in the same way as the other
     * factories.
     */
    public static DamageSource meltdown(final ServerLevel level, final Vec3 source) {
        return new DamageSource(
                level.registryAccess()
                        .registryOrThrow(Registries.DAMAGE_TYPE)
                        .getHolderOrThrow(MELTDOWN),
                source
        );
    }

    /**
     * A fallout damage source positioned at {@code source}.
     */
    public static DamageSource fallout(final ServerLevel level, final Vec3 source) {
        return new DamageSource(
                level.registryAccess()
                        .registryOrThrow(Registries.DAMAGE_TYPE)
                        .getHolderOrThrow(FALLOUT),
                source
        );
    }

    /**
     * A Rift Collapse damage source, carrying the given position as its
     * source position.
     */
    public static DamageSource collapse(final ServerLevel level, final Vec3 source) {
        // The lookup is repeated on every call rather than caching the holder, so the result
        // always reflects the given level's registries.
        return new DamageSource(
                level.registryAccess()
                        .registryOrThrow(Registries.DAMAGE_TYPE)
                        .getHolderOrThrow(COLLAPSE),
                source
        );
    }
}
