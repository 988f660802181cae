// Stand-in for Minecraft: ready-made damage sources.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;

public class DamageSources {
    private final Registry<DamageType> types;

    public DamageSources(RegistryAccess access) { this.types = access.registryOrThrow(Registries.DAMAGE_TYPE); }

    public DamageSource source(ResourceKey<DamageType> key) { return new DamageSource(types.getHolderOrThrow(key)); }
    public DamageSource source(ResourceKey<DamageType> key, Entity entity) { return new DamageSource(types.getHolderOrThrow(key), entity); }
    public DamageSource source(ResourceKey<DamageType> key, Entity direct, Entity causing) { return new DamageSource(types.getHolderOrThrow(key), direct, causing); }
    public DamageSource generic() { return source(DamageTypes.GENERIC); }
    public DamageSource magic() { return source(DamageTypes.MAGIC); }
    public DamageSource fellOutOfWorld() { return source(DamageTypes.FELL_OUT_OF_WORLD); }
    public DamageSource thrown(Entity projectile, Entity owner) { return source(DamageTypes.THROWN, projectile, owner); }
    /**
     * Always uses the explosion type, whereas the game picks player_explosion when both entities
     * are given.
     */
    public DamageSource explosion(Entity direct, Entity causing) { return source(DamageTypes.EXPLOSION, direct, causing); }
}
