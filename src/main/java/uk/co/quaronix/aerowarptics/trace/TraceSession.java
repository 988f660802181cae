package uk.co.quaronix.aerowarptics.trace;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import uk.co.quaronix.aerowarptics.AWConfig;
import uk.co.quaronix.aerowarptics.network.AWNetwork;
import uk.co.quaronix.aerowarptics.network.ClientboundTracePacket;

/**
 * Follows the {@code debug.trace} switch at the server: on the off→on edge it clears the trace memory,
 * writes a report and tells every client; on the on→off edge it logs the stop and tells every client.
 */
@EventBusSubscriber(modid = "aerowarptics")
public final class TraceSession {
    private TraceSession() {
    }

    private static boolean tracing;

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        tracing = Trace.enabled();

        if (tracing) {
            started(event.getServer(), "the server started with debug.trace on");
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        tracing = false;
    }

    /**
     * Polls the switch each tick, so an edge caused outside {@link #set} is still acted on.
     */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // The switch is polled every tick, and nothing is done unless it differs from the last
        // value seen.
        boolean now = Trace.enabled();

        if (now == tracing) {
            return;
        }

        // tracing is updated before acting, so started or stopped runs once per edge.
        tracing = now;

        if (now) {
            started(event.getServer(), "debug.trace was switched on");
        }
        else {
            stopped(event.getServer(), "debug.trace was switched off");
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            Trace.log(Trace.SESSION, "{} joined in {} at {}",
                    Trace.who(player), player.level().dimension().location(), Trace.vec(player.position()));

            // A joining client is told the current switch state.
            AWNetwork.sendTo(player, new ClientboundTracePacket(Trace.enabled()));
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        Trace.log(Trace.SESSION, "{} left", Trace.who(event.getEntity()));
    }

    /**
     * Flip the switch: persist the config value and act on the edge.
     */
    public static void set(MinecraftServer server, boolean on, String who) {
        AWConfig.TRACE.set(on);
        AWConfig.TRACE.save();

        // Setting tracing here means the next tick's poll sees no edge and does not start or stop
        // a second time. Calling set(true) while already on still resets memory and rewrites the
        // report.
        tracing = on;

        if (on) {
            started(server, "switched on by " + who);
        }
        else {
            stopped(server, "switched off by " + who);
        }
    }

    private static void started(MinecraftServer server, String why) {
        // Forget remembered states, so the new session logs each one afresh.
        Trace.resetMemory();

        TraceReport.write(server, why);

        // Clients trace along while the server does.
        PacketDistributor.sendToAllPlayers(new ClientboundTracePacket(true), new CustomPacketPayload[0]);
    }

    private static void stopped(MinecraftServer server, String why) {
        // Logged unconditionally: by now the switch reads off, so log would drop this line.
        Trace.always(Trace.SESSION, "==== AeroWarptics trace stopped: {} ====", why);

        PacketDistributor.sendToAllPlayers(new ClientboundTracePacket(false), new CustomPacketPayload[0]);
    }
}
