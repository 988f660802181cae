/*
 * Supplies an advancement criterion that is fired with a player, a ship count and two flags for
 * full and clean folds. Each instance, decoded by its codec, accepts a fold when the count lies
 * inside its ships bounds and each flag it sets equals the fired value. Parts left unset accept
 * anything.
 */
package uk.co.quaronix.aerowarptics.advancement;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.advancements.critereon.ContextAwarePredicate;
import net.minecraft.advancements.critereon.EntityPredicate;
import net.minecraft.advancements.critereon.MinMaxBounds;
import net.minecraft.advancements.critereon.SimpleCriterionTrigger;
import net.minecraft.server.level.ServerPlayer;

/**
 * Fired when a flotilla folds, with its size and whether the fold was full and clean
 * ({@code ships} is a range, so 3 or more is expressible).
 */
public class FlotillaFoldTrigger extends SimpleCriterionTrigger<FlotillaFoldTrigger.TriggerInstance> {

    @Override
    public Codec<TriggerInstance> codec() {
        return TriggerInstance.CODEC;
    }

    public void trigger(ServerPlayer player, int ships, boolean full, boolean clean) {
        trigger(player, instance -> instance.matches(ships, full, clean));
    }

    /** Matches when the ship count is in range and each set flag agrees. */
    public record TriggerInstance(Optional<ContextAwarePredicate> player, MinMaxBounds.Ints ships,
                                  Optional<Boolean> full, Optional<Boolean> clean)
            implements SimpleCriterionTrigger.SimpleInstance {

        /**
         * An absent ships field decodes to MinMaxBounds.Ints.ANY, which matches every count, while
         * full and clean stay empty Optionals. So JSON holding only "ships": {"min": 3} accepts
         * three or more ships whatever the flags are.
         */
        public static final Codec<TriggerInstance> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                EntityPredicate.ADVANCEMENT_CODEC.optionalFieldOf("player").forGetter(TriggerInstance::player),
                MinMaxBounds.Ints.CODEC.optionalFieldOf("ships", MinMaxBounds.Ints.ANY).forGetter(TriggerInstance::ships),
                Codec.BOOL.optionalFieldOf("full").forGetter(TriggerInstance::full),
                Codec.BOOL.optionalFieldOf("clean").forGetter(TriggerInstance::clean)
        ).apply(instance, TriggerInstance::new));

        public boolean matches(int count, boolean wasFull, boolean wasClean) {
            // Worked case: ships {min 3}, full true, clean unset. A fold of 4 ships that is full
            // but not clean passes all three terms. A fold of 2 ships fails on the range, and the
            // short-circuit means the flags are never checked.
            return ships.matches(count)
                    && (full.isEmpty() || full.get() == wasFull)
                    && (clean.isEmpty() || clean.get() == wasClean);
        }
    }
}
