package uk.co.quaronix.aerowarptics.advancement;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Optional;

import net.minecraft.advancements.CriterionTrigger;
import net.minecraft.advancements.critereon.ContextAwarePredicate;
import net.minecraft.advancements.critereon.EntityPredicate;
import net.minecraft.advancements.critereon.SimpleCriterionTrigger;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The mod's advancement triggers, and the award calls the game code makes. An award at a place
 * goes to every player within the given radius of it (the witnesses).
 */
public final class AWCriteria {
    public static final DeferredRegister<CriterionTrigger<?>> TRIGGERS = DeferredRegister.create(Registries.TRIGGER_TYPE, "aerowarptics");

    /** How near a player must be to witness a machine's moment when the caller gives no radius. */
    private static final double WITNESS = 16.0;

    public static final DeferredHolder<CriterionTrigger<?>, Event> STORM_CALLED = TRIGGERS.register("storm_called", Event::new);
    public static final DeferredHolder<CriterionTrigger<?>, Event> GATE_TRAVELLED = TRIGGERS.register("gate_travelled", Event::new);
    public static final DeferredHolder<CriterionTrigger<?>, Event> TRAIN_THROUGH_GATE = TRIGGERS.register("train_through_gate", Event::new);
    public static final DeferredHolder<CriterionTrigger<?>, Event> WARD_HELD = TRIGGERS.register("ward_held", Event::new);
    public static final DeferredHolder<CriterionTrigger<?>, Event> FOLD_COMPLETED = TRIGGERS.register("fold_completed", Event::new);
    public static final DeferredHolder<CriterionTrigger<?>, CollapseFinishedTrigger> COLLAPSE_FINISHED =
            TRIGGERS.register("collapse_finished", CollapseFinishedTrigger::new);
    public static final DeferredHolder<CriterionTrigger<?>, FlotillaFoldTrigger> FLOTILLA_FOLD =
            TRIGGERS.register("flotilla_fold", FlotillaFoldTrigger::new);
    public static final DeferredHolder<CriterionTrigger<?>, Event> WELLHEAD = TRIGGERS.register("wellhead", Event::new);
    public static final DeferredHolder<CriterionTrigger<?>, Event> SUNDERER = TRIGGERS.register("sunderer", Event::new);
    public static final DeferredHolder<CriterionTrigger<?>, Event> PLOT_STRUCK = TRIGGERS.register("plot_struck", Event::new);

    private AWCriteria() {
    }

    public static void register(IEventBus modBus) {
        TRIGGERS.register(modBus);
    }

    public static void stormCalled(ServerPlayer player) {
        STORM_CALLED.get().trigger(player, null);
    }

    /** Players who went through a gate, aboard a ship or on their own. */
    public static void gateTravelled(List<ServerPlayer> travellers, boolean aboard) {
        for (ServerPlayer player : travellers) GATE_TRAVELLED.get().trigger(player, aboard ? "aboard" : "alone");
    }

    public static void trainThroughGate(List<ServerPlayer> riders) {
        for (ServerPlayer player : riders) TRAIN_THROUGH_GATE.get().trigger(player, null);
    }

    public static void wardHeld(ServerLevel level, BlockPos pos) {
        for (ServerPlayer player : witnesses(level, pos, WITNESS)) WARD_HELD.get().trigger(player, null);
    }

    /** A cradle folded {@code made} crafts; nothing is awarded for none. */
    public static void foldCompleted(ServerLevel level, BlockPos pos, int made) {
        if (made <= 0) return;
        for (ServerPlayer player : witnesses(level, pos, WITNESS)) FOLD_COMPLETED.get().trigger(player, null);
    }

    public static void collapseFinished(ServerLevel level, BlockPos pos, String outcome) {
        for (ServerPlayer player : witnesses(level, pos, WITNESS)) COLLAPSE_FINISHED.get().trigger(player, outcome);
    }

    public static void flotillaFolded(List<ServerPlayer> crews, int ships, boolean full, boolean clean) {
        for (ServerPlayer player : crews) FLOTILLA_FOLD.get().trigger(player, ships, full, clean);
    }

    /** A wellhead was formed, scrammed or melted down; {@code kind} says which. */
    public static void wellhead(ServerLevel level, BlockPos pos, String kind, double radius) {
        for (ServerPlayer player : witnesses(level, pos, radius)) WELLHEAD.get().trigger(player, kind);
    }

    /** A sunderer held, waved, tore or ruptured; {@code kind} says which. */
    public static void sunderer(ServerLevel level, BlockPos pos, String kind, double radius) {
        for (ServerPlayer player : witnesses(level, pos, radius)) SUNDERER.get().trigger(player, kind);
    }

    /** A plotter struck: the players carried through it. */
    public static void plotStruck(ServerLevel level, BlockPos pos, List<ServerPlayer> through) {
        for (ServerPlayer player : through) PLOT_STRUCK.get().trigger(player, null);
    }

    private static List<ServerPlayer> witnesses(ServerLevel level, BlockPos pos, double radius) {
        double reach = radius * radius;
        return level.players().stream()
                .filter(p -> p.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= reach)
                .toList();
    }

    /** A moment that happened to a player, of an optional kind; an advancement may ask for one kind. */
    public static class Event extends SimpleCriterionTrigger<Event.TriggerInstance> {
        @Override
        public Codec<TriggerInstance> codec() {
            return TriggerInstance.CODEC;
        }

        public void trigger(ServerPlayer player, String kind) {
            trigger(player, instance -> instance.matches(kind));
        }

        public record TriggerInstance(Optional<ContextAwarePredicate> player, Optional<String> kind)
                implements SimpleCriterionTrigger.SimpleInstance {
            public static final Codec<TriggerInstance> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                    EntityPredicate.ADVANCEMENT_CODEC.optionalFieldOf("player").forGetter(TriggerInstance::player),
                    Codec.STRING.optionalFieldOf("kind").forGetter(TriggerInstance::kind)
            ).apply(instance, TriggerInstance::new));

            public boolean matches(String happened) {
                return kind.map(k -> k.equals(happened)).orElse(true);
            }
        }
    }
}
