/*
 * Supplies an advancement criterion that is fired with a player and an outcome string. The base
 * trigger tests each listening instance, decoded by the record's codec, through matches, so an
 * instance without an outcome field accepts every outcome.
 */
package uk.co.quaronix.aerowarptics.advancement;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.advancements.critereon.ContextAwarePredicate;
import net.minecraft.advancements.critereon.EntityPredicate;
import net.minecraft.advancements.critereon.SimpleCriterionTrigger;
import net.minecraft.server.level.ServerPlayer;

/**
 * Fired when a collapse finishes. Carries the outcome so advancements can tell outcomes apart.
 */
public class CollapseFinishedTrigger extends SimpleCriterionTrigger<CollapseFinishedTrigger.TriggerInstance> {

    @Override
    public Codec<TriggerInstance> codec() {
        return TriggerInstance.CODEC;
    }

    public void trigger(ServerPlayer player, String outcome) {
        trigger(player, instance -> instance.matches(outcome));
    }

    /** Matches the given outcome, or any outcome when none is set. */
    public record TriggerInstance(Optional<ContextAwarePredicate> player, Optional<String> outcome)
            implements SimpleCriterionTrigger.SimpleInstance {

        public static final Codec<TriggerInstance> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                EntityPredicate.ADVANCEMENT_CODEC.optionalFieldOf("player").forGetter(TriggerInstance::player),
                Codec.STRING.optionalFieldOf("outcome").forGetter(TriggerInstance::outcome)
        ).apply(instance, TriggerInstance::new));

        public boolean matches(String ended) {
            // Comparison is an exact String.equals against the stored outcome, so a stored "a"
            // accepts "a" but not "A". A null ended throws NullPointerException even when no
            // outcome is set, because the bound method reference is created before map runs.
            return outcome.map(ended::equals).orElse(true);
        }
    }
}
