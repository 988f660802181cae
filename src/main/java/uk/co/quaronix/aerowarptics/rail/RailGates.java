package uk.co.quaronix.aerowarptics.rail;

import com.simibubi.create.content.trains.entity.Carriage;
import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.entity.TravellingPoint;
import com.simibubi.create.content.trains.graph.TrackNodeLocation;

import net.createmod.catnip.data.Couple;
import net.minecraft.server.MinecraftServer;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import uk.co.quaronix.aerowarptics.AWConfig;
import uk.co.quaronix.aerowarptics.AeroWarptics;

/**
 * Entry points called from Create's code. Failures here are caught and logged once, and Create carries on as it
 * would without rail gates.
 */
public final class RailGates {

    // Set after the first logged failure, so later ones stay quiet.
    private static boolean complained;

    /**
     * A separate flag shared by request and retry, so one routing failure silences both without
     * touching the portal flag.
     */
    private static boolean complainedRouting;

    private RailGates() {
    }

    /**
     * Wraps a carriage's portal listener so a rail gate is asked first whether to hold the train, before Create's
     * own listener.
     */
    public static TravellingPoint.IPortalListener portalListener(Carriage carriage,
            TravellingPoint.IPortalListener original) {
        // When the gate holds the train, Create's own listener is not consulted at all.
        return edge -> holds(carriage, edge) || original.test(edge);
    }

    private static boolean holds(Carriage carriage, Couple<TrackNodeLocation> edge) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // Holding happens only on the server thread. Config values are read only once the server
        // spec is loaded. Any other case lets Create decide.
        if (server == null || !server.isSameThread() || !AWConfig.SERVER_SPEC.isLoaded()
                || !AWConfig.RAIL_GATES.get() || carriage.train == null || edge == null)
            return false;
        try {
            return RailTransit.holds(server, carriage, edge.getFirst(), edge.getSecond());
        } catch (RuntimeException failure) {
            if (!complained) {
                complained = true;
                AeroWarptics.LOGGER.error(
                        "A rail gate failed to answer for a train at a portal; letting it through as Create would. "
                                + "Further failures are not logged.", failure);
            }
            return false;
        }
    }

    /**
     * Asks the rail gates to route a train's schedule toward the given destination pattern; {@code false} leaves it
     * to Create.
     */
    public static boolean routeThroughGates(Train train, String regex) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null || !server.isSameThread() || !AWConfig.SERVER_SPEC.isLoaded()
                || !AWConfig.RAIL_GATES.get() || train == null || regex == null)
            return false;
        try {
            return RailRouting.request(server, train, regex);
        } catch (RuntimeException failure) {
            if (!complainedRouting) {
                complainedRouting = true;
                AeroWarptics.LOGGER.error(
                        "Routing a train's schedule through rail gates failed; leaving it to Create. "
                                + "Further failures are not logged.", failure);
            }
            return false;
        }
    }

    /**
     * Retries routing a train's schedule through the rail gates; {@code false} leaves it to Create.
     */
    public static boolean retryThroughGates(Train train, String regex) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null || !server.isSameThread() || !AWConfig.SERVER_SPEC.isLoaded()
                || !AWConfig.RAIL_GATES.get() || train == null || regex == null)
            return false;
        try {
            return RailRouting.retry(server, train, regex);
        } catch (RuntimeException failure) {
            if (!complainedRouting) {
                complainedRouting = true;
                AeroWarptics.LOGGER.error(
                        "Routing a train's schedule through rail gates failed; leaving it to Create. "
                                + "Further failures are not logged.", failure);
            }
            return false;
        }
    }

    /**
     * Whether a rail gate held this train this tick.
     */
    public static boolean waitingAtGate(Train train) {
        // This has no server or config check. Failures give false silently and are never logged.
        try {
            return train != null && RailTransit.heldThisTick(train);
        } catch (RuntimeException failure) {
            return false;
        }
    }
}
