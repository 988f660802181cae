package uk.co.quaronix.aerowarptics.airship;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

import uk.co.quaronix.aerowarptics.trace.Trace;

/// Puts a non-player rider loaded from disk back on its seat when it lies too far from the seat on its ship.
@EventBusSubscriber(modid = "aerowarptics")
public final class SeatedRiders {

    /// How far off its seat, in blocks, is too far.
    private static final double MISPLACED = 16d;

    private SeatedRiders() {}

    /// Whether a rider this many blocks from its seat is misplaced.
    public static boolean misplaced(double blocks) {
        // Exactly 16 blocks still counts as seated.
        return blocks > MISPLACED;
    }

    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        // Only entities loaded from disk on the server side are checked. Freshly spawned ones are
        // left alone.
        if (!event.loadedFromDisk() || !(event.getLevel() instanceof ServerLevel level)) return;

        Entity rider = event.getEntity();

        Entity seat = rider.getVehicle();
        // Players are never moved here. Entities riding nothing have no seat to return to.
        if (seat == null || rider instanceof Player) return;

        // The ship is found at the vehicle's own position, which lies in the ship's plot
        Airship ship = Airship.containing(level, seat.blockPosition());
        if (ship == null) return;

        // The seat's position lies in the ship's plot, so it is carried into world space before
        // measuring the rider's distance.
        Vec3 seatInWorld = ship.toWorld(seat.position());
        if (!misplaced(rider.position().distanceTo(seatInWorld))) return;

        Trace.log("crew", "{} loaded on {} in ship {} at {}, {} blocks from its seat: put back at {}",
                rider.getName().getString(), seat.getType().getDescriptionId(), ship.uuid(),
                Trace.vec(rider.position()), Trace.num(rider.position().distanceTo(seatInWorld)), Trace.vec(seatInWorld));

        // Only the position is reset. The rider stays mounted.
        rider.setPos(seatInWorld);
    }
}
