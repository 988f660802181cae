// Stand-in host: records which advancement triggers fired for which player.
package host;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.advancements.CriterionTrigger;
import net.minecraft.server.level.ServerPlayer;

public final class Advancements {
    private static final List<String> FIRED = new ArrayList<>();

    private Advancements() {
    }

    public static synchronized void fire(CriterionTrigger<?> trigger, ServerPlayer player, Predicate<Object> test) {
        // Ignores the predicate; the game's triggers award only criteria passing it.
        var id = net.minecraft.core.registries.BuiltInRegistries.TRIGGER_TYPES.getKey(trigger);
        FIRED.add(id + " " + player.getGameProfile().getName());
    }

    public static synchronized List<String> fired() { return List.copyOf(FIRED); }
}
