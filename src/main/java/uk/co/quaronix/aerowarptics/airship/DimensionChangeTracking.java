/*
 * When a player changes dimension, gathers the tracking-player collections of every Sable
 * sub-level in the dimension they left and strips the player's UUID from each. It then logs how
 * many collections held the player. The handler only collects the collections, and forget removes
 * the player from the collections it is given in place.
 */
package uk.co.quaronix.aerowarptics.airship;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import uk.co.quaronix.aerowarptics.trace.Trace;

/**
 * Takes a player off ship tracking lists in the dimension they left, so the ships there stop
 * tracking them without waiting for Sable's late removal.
 */
@EventBusSubscriber(modid = "aerowarptics")
public final class DimensionChangeTracking {

    private DimensionChangeTracking() {
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Skips entities that are not server players, and changes whose from and to keys are
        // equal, since no dimension was left.
        if (event.getEntity() instanceof ServerPlayer player && !event.getFrom().equals(event.getTo())) {
            MinecraftServer server = player.getServer();
            ServerLevel left = server == null ? null : server.getLevel(event.getFrom());
            ServerSubLevelContainer container = left == null ? null : SubLevelContainer.getContainer(left);
            // A missing server, an unloaded source level or an absent container ends the handler
            // quietly. Each null is carried through the chained conditionals to this single check.
            if (container == null) {
                return;
            }

            List<Collection<UUID>> tracking = new ArrayList<>();
            for (ServerSubLevel subLevel : container.getAllSubLevels()) {
                tracking.add(subLevel.getTrackingPlayers());
            }
            int forgotten = forget(player.getUUID(), tracking);
            // Logs only when at least one list held the player, so crossings with no tracking
            // ships produce no trace.
            if (forgotten > 0) {
                Trace.log("crossing", "{} left {} for {}: taken off {} ship tracking list(s) there before Sable could send the late removal",
                        player.getGameProfile().getName(), event.getFrom().location(), event.getTo().location(),
                        forgotten);
            }
        }
    }

    /** Removes the player wherever they were listed; returns how many lists held them. */
    public static int forget(UUID player, Iterable<? extends Collection<UUID>> tracking) {
        // Counts successful removals rather than occurrences, because Collection.remove drops a
        // single element. A list holding the UUID twice loses one copy and counts once, and an
        // empty iterable returns 0.
        int removed = 0;
        for (Collection<UUID> players : tracking) {
            if (players.remove(player)) {
                removed++;
            }
        }
        return removed;
    }
}
