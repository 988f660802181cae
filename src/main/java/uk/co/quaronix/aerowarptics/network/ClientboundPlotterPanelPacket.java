/*
 * Snapshots a rift plotter for the client's panel: position, state and timers, charge and cost,
 * tank contents, speed, failures, the current plot, price and firing details, lane and dock
 * status, and a set of config limits. The of factory reads these from the block entity and
 * AWConfig on the server. It also runs a preflight check that predicts why the current plot would
 * fail. Encode and decode move all 34 components in one fixed order, with the plot and the firing
 * handled by their own codecs. State and failures travel as ordinals and become enums again
 * through the three accessors.
 */
package uk.co.quaronix.aerowarptics.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import uk.co.quaronix.aerowarptics.AWConfig;
import uk.co.quaronix.aerowarptics.AeroWarptics;
import uk.co.quaronix.aerowarptics.client.AWClientHooks;
import uk.co.quaronix.aerowarptics.plotter.Firing;
import uk.co.quaronix.aerowarptics.plotter.Plot;
import uk.co.quaronix.aerowarptics.plotter.PlotFailure;
import uk.co.quaronix.aerowarptics.plotter.PlotGeometry;
import uk.co.quaronix.aerowarptics.plotter.PlotRules;
import uk.co.quaronix.aerowarptics.plotter.PlotterState;
import uk.co.quaronix.aerowarptics.plotter.PlotterSurveys;
import uk.co.quaronix.aerowarptics.plotter.RiftPlotterBlockEntity;

/**
 * Server→client plotter panel state.
 */
public record ClientboundPlotterPanelPacket(
        BlockPos pos,
        boolean open,
        int state,
        int stateTicks,
        int openTicks,
        long charge,
        long cost,
        int essence,
        int capacity,
        float speed,
        double minimumSpeed,
        int failure,
        int preview,
        Plot plot,
        int carried,
        double maxRadius,
        int surveyRadius,
        int baseCost,
        int perKm,
        int perRadius,
        int drawRate,
        boolean enabled,
        boolean carriesEntities,
        long price,
        Firing firing,
        boolean laneOpen,
        int maxWindow,
        double maxExitSpeed,
        long upkeep,
        boolean dockHolding,
        boolean dockLinedUp,
        int dockReach,
        int maxDockRadius,
        int maxDockDepth
) implements CustomPacketPayload {

    public static final Type<ClientboundPlotterPanelPacket> TYPE =
            new Type<>(AeroWarptics.id("plotter_panel"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundPlotterPanelPacket> STREAM_CODEC =
            StreamCodec.of(ClientboundPlotterPanelPacket::encode, ClientboundPlotterPanelPacket::decode);

    public static ClientboundPlotterPanelPacket of(RiftPlotterBlockEntity plotter, boolean open) {
        // The level is cast to ServerLevel, so calling this for a client-side plotter would throw
        // ClassCastException. A null level passes the cast and yields PlotFailure.NONE as the
        // preview.
        final ServerLevel level = (ServerLevel) plotter.getLevel();
        // The preflight situation checks whether the plot's target X and Z lie inside the world
        // border. It also checks the exit centre's height against the level's build limits, so the
        // preview depends on the current world as well as the plotter's own flags.
        final Plot plot = plotter.plot();

        // Run the preflight checks so the panel can show why the current plot would fail.
        final PlotFailure preview = level == null
                ? PlotFailure.NONE
                : PlotRules.preflight(new PlotRules.Situation(
                        AWConfig.PLOTTER_ENABLED.get(),
                        plotter.state().busy(),
                        plot.set(),
                        plotter.turning(),
                        level.getWorldBorder().isWithinBounds(plot.targetX(), plot.targetZ()),
                        PlotGeometry.exitCentre(PlotGeometry.target(plot), plot).y,
                        level.getMinBuildHeight(),
                        level.getMaxBuildHeight()));

        // This constructor is positional across 34 components, so every argument must sit at its
        // record component's position. Capacity is always sent as the tank's.
        return new ClientboundPlotterPanelPacket(
                plotter.getBlockPos(), open,
                plotter.state().ordinal(), plotter.stateTicks(), plotter.openTicks(),
                plotter.charge(), plotter.cost(),
                plotter.contents().getAmount(), RiftPlotterBlockEntity.TANK_CAPACITY,
                plotter.getSpeed(), AWConfig.PLOTTER_MINIMUM_SPEED.get(),
                plotter.lastFailure().ordinal(), preview.ordinal(), plot,
                plotter.carried(),
                RiftPlotterBlockEntity.maxRadius(),
                PlotterSurveys.radius(),
                AWConfig.PLOTTER_BASE_COST.get(), AWConfig.PLOTTER_COST_PER_KM.get(),
                AWConfig.PLOTTER_COST_PER_RADIUS.get(), AWConfig.PLOTTER_DRAW_RATE.get(),
                AWConfig.PLOTTER_ENABLED.get(), AWConfig.PLOTTER_CARRIES_ENTITIES.get(),
                plotter.price(), plotter.firing(), plotter.laneOpen(),
                AWConfig.PLOTTER_MAX_OPEN_SECONDS.get(), AWConfig.PLOTTER_MAX_EXIT_SPEED.get(),
                plotter.upkeep(), plotter.dockHolding(), plotter.dockLinedUp(),
                AWConfig.PLOTTER_DOCK_REACH.get(), AWConfig.PLOTTER_MAX_DOCK_RADIUS.get(),
                AWConfig.PLOTTER_MAX_DOCK_DEPTH.get());
    }

    /**
     * Turns the state ordinal back into the enum through PlotterState.byIndex. Because of sends
     * state().ordinal(), the index lines up only while client and server share the same enum
     * order.
     */
    public PlotterState plotterState() {
        return PlotterState.byIndex(state);
    }

    /**
     * The last failure from the plotter travels as an ordinal and is mapped back here through
     * PlotFailure.byIndex.
     */
    public PlotFailure lastFailure() {
        return PlotFailure.byIndex(failure);
    }

    /**
     * Maps the preflight ordinal computed in of back to its enum. A plot that passed the preflight
     * arrives as the ordinal of PlotFailure.NONE.
     */
    public PlotFailure previewFailure() {
        return PlotFailure.byIndex(preview);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Fields are written in component order because decode reads positionally. Adding a component
     * therefore means changing of, encode and decode at the same position. Counts, ticks and money
     * use VarInt or VarLong, while fractional values use fixed-width float or double.
     */
    private static void encode(RegistryFriendlyByteBuf buf, ClientboundPlotterPanelPacket p) {
        buf.writeBlockPos(p.pos);
        buf.writeBoolean(p.open);
        buf.writeVarInt(p.state);
        buf.writeVarInt(p.stateTicks);
        buf.writeVarInt(p.openTicks);
        buf.writeVarLong(p.charge);
        buf.writeVarLong(p.cost);
        buf.writeVarInt(p.essence);
        buf.writeVarInt(p.capacity);
        buf.writeFloat(p.speed);
        buf.writeDouble(p.minimumSpeed);
        buf.writeVarInt(p.failure);
        buf.writeVarInt(p.preview);
        // The plot and the firing are written mid-stream by their own codecs, so any change to
        // their layouts shifts every field that follows.
        Plot.STREAM_CODEC.encode(buf, p.plot);
        buf.writeVarInt(p.carried);
        buf.writeDouble(p.maxRadius);
        buf.writeVarInt(p.surveyRadius);
        buf.writeVarInt(p.baseCost);
        buf.writeVarInt(p.perKm);
        buf.writeVarInt(p.perRadius);
        buf.writeVarInt(p.drawRate);
        buf.writeBoolean(p.enabled);
        buf.writeBoolean(p.carriesEntities);
        buf.writeVarLong(p.price);
        Firing.STREAM_CODEC.encode(buf, p.firing);
        buf.writeBoolean(p.laneOpen);
        buf.writeVarInt(p.maxWindow);
        buf.writeDouble(p.maxExitSpeed);
        buf.writeVarLong(p.upkeep);
        buf.writeBoolean(p.dockHolding);
        buf.writeBoolean(p.dockLinedUp);
        buf.writeVarInt(p.dockReach);
        buf.writeVarInt(p.maxDockRadius);
        buf.writeVarInt(p.maxDockDepth);
    }

    /**
     * Arguments evaluate left to right, so each read lines up with the write at the same position
     * in encode. Nothing is clamped, so the values arrive exactly as sent.
     */
    private static ClientboundPlotterPanelPacket decode(RegistryFriendlyByteBuf buf) {
        return new ClientboundPlotterPanelPacket(
                buf.readBlockPos(), buf.readBoolean(),
                buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                buf.readVarLong(), buf.readVarLong(),
                buf.readVarInt(), buf.readVarInt(),
                buf.readFloat(), buf.readDouble(),
                buf.readVarInt(), buf.readVarInt(),
                Plot.STREAM_CODEC.decode(buf),
                buf.readVarInt(),
                buf.readDouble(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                buf.readVarInt(), buf.readVarInt(),
                buf.readBoolean(), buf.readBoolean(),
                buf.readVarLong(),
                Firing.STREAM_CODEC.decode(buf),
                buf.readBoolean(), buf.readVarInt(), buf.readDouble(),
                buf.readVarLong(), buf.readBoolean(), buf.readBoolean(),
                buf.readVarInt(), buf.readVarInt(), buf.readVarInt());
    }

    public static void handle(ClientboundPlotterPanelPacket packet, IPayloadContext context) {
        // The packet is applied on the main thread through enqueueWork, not on the network thread
        // that decoded it.
        context.enqueueWork(() -> AWClientHooks.acceptPlotterPanel(packet));
    }
}
