// Stand-in for Minecraft: entity conditions in advancement files.
package net.minecraft.advancements.critereon;

import com.mojang.serialization.Codec;

public class EntityPredicate {
    public static final Codec<ContextAwarePredicate> ADVANCEMENT_CODEC = Codec.unit(ContextAwarePredicate.ANY);
}
