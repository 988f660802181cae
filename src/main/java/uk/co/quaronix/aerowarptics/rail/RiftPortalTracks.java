package uk.co.quaronix.aerowarptics.rail;

import com.simibubi.create.api.contraption.train.PortalTrackProvider;
import com.simibubi.create.content.trains.track.TrackBlock;
import com.simibubi.create.content.trains.track.TrackBlockEntity;
import com.simibubi.create.content.trains.track.TrackShape;
import com.simibubi.create.infrastructure.config.AllConfigs;

import net.createmod.catnip.math.BlockFace;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;

import org.jetbrains.annotations.Nullable;

import uk.co.quaronix.aerowarptics.AWConfig;
import uk.co.quaronix.aerowarptics.gate.GateFailure;
import uk.co.quaronix.aerowarptics.gate.RiftGate;
import uk.co.quaronix.aerowarptics.gate.RiftGateBlockEntity;
import uk.co.quaronix.aerowarptics.gate.RiftGateRegistry;
import uk.co.quaronix.aerowarptics.hold.Holds;
import uk.co.quaronix.aerowarptics.registry.AWBlocks;
import uk.co.quaronix.aerowarptics.trace.Trace;
import uk.co.quaronix.aerowarptics.util.AWLang;

/**
 * Lets Create's {@link com.simibubi.create.api.contraption.train.PortalTrackProvider} recognise
 * rail gates, so a train travels between the world of a ring and its corridor.
 */
public final class RiftPortalTracks {

    /** The radius inside which a failed lane attempt is said rather than only logged. */
    private static final double TELL_RANGE = 10;

    private RiftPortalTracks() {}

    public static void onCommonSetup(FMLCommonSetupEvent event) {
        event.enqueueWork(() -> {
            // enqueueWork runs these registrations one at a time on the main thread rather than on
            // the parallel setup threads.
            PortalTrackProvider.REGISTRY.register(AWBlocks.RIFT_PORTAL.get(), RiftPortalTracks::fromGate);
            PortalTrackProvider.REGISTRY.register(AWBlocks.RIFT_SOCKET.get(), RiftPortalTracks::fromGate);
            PortalTrackProvider.REGISTRY.register(AWBlocks.CORRIDOR_MOUTH.get(), RiftPortalTracks::fromMouth);
        });
    }

    /**
     * Turns a track laid into a gate's opening into a lane through the corridor: a lane already at
     * the track is relayed, otherwise a new corridor slot is laid. Everything else is refused.
     */
    @Nullable
    static PortalTrackProvider.Exit fromGate(ServerLevel level, BlockFace face) {
        BlockPos track = face.getPos();
        Direction inward = face.getFace();
        BlockPos cell = face.getConnectedPos();
        MinecraftServer server = level.getServer();
        if (RailCorridor.isCorridor(level)) {
            // Track inside the corridor itself never becomes a lane.
            return null;
        }
        ServerLevel corridor = RailCorridor.level(server);
        if (!AWConfig.RAIL_GATES.get() || corridor == null) {
            return refuse(level, track, GateFailure.RAIL_DISABLED, "rail gates are off or the corridor is missing");
        }
        RailLaneRegistry lanes = RailLaneRegistry.get(server);
        // An existing lane is checked before any gate, ship, shape or lane-count check, so
        // relaying a lane never counts against the lane limit and never takes a new corridor slot.
        RailLane existing = lanes.atTrack(level.dimension(), track);
        if (existing != null) {
            return relay(level, corridor, existing, track);
        }
        RiftGate record = gateAt(level, cell);
        if (record == null) {
            return refuse(level, track, GateFailure.NOT_FORMED, "no gate owns " + Trace.pos(cell));
        }
        if (Holds.inPlot(level, cell)) {
            return refuse(level, track, GateFailure.RAIL_ABOARD_SHIP, record.displayName() + " is aboard a ship");
        }
        RailLaneMap.NearResult near = RailLaneMap.near(record.shape(), track, inward);
        if (near.refusal() != null) {
            // This switch has no default, so adding a refusal kind without mapping it here stops
            // compiling.
            GateFailure reason = switch (near.refusal()) {
                case WRONG_AXIS -> GateFailure.RAIL_WRONG_WAY;
                case NOT_IN_OPENING -> GateFailure.NOT_FORMED;
                case NOT_BOTTOM_ROW -> GateFailure.RAIL_NOT_BOTTOM_ROW;
            };
            return refuse(level, track, reason, "track at " + Trace.pos(track) + " heading " + inward
                    + " into " + record.displayName() + ": " + near.refusal());
        }
        RiftGateBlockEntity gate = level.getBlockEntity(record.controller()) instanceof RiftGateBlockEntity found
                ? found : null;
        if (gate == null || !gate.isFormed()) {
            return refuse(level, track, GateFailure.NOT_FORMED,
                    record.displayName() + "'s controller is not loaded");
        }
        // The lanes counted are the ones already owned, so with a limit of 4 a fourth lane is laid
        // when 3 exist and a fifth is refused.
        int owned = lanes.ownedBy(record.id()).size();
        if (owned >= AWConfig.RAIL_MAX_LANES.get()) {
            return refuse(level, track, GateFailure.RAIL_TOO_MANY_LANES,
                    record.displayName() + " already has " + owned + " lanes of "
                            + AWConfig.RAIL_MAX_LANES.get());
        }
        // A negative slot means no corridor slot is free.
        int slot = CorridorSlots.allocate(lanes.usedSlots());
        if (slot < 0) {
            return refuse(level, track, GateFailure.RAIL_DISABLED, "every corridor slot is taken");
        }
        // The corridor is laid with the same block as the track placed here, and that block's key
        // is stored with the lane.
        Block material = level.getBlockState(track).getBlock();
        int length = CorridorFit.requiredLength(AWConfig.RAIL_CORRIDOR_LENGTH.get(),
                AllConfigs.server().trains.maxAssemblyLength.get());
        RailWorks.layCorridor(corridor, slot, length, material);
        RailLane lane = RailLane.laid(record.id(), level.dimension(), track, cell, inward,
                slot, length, BuiltInRegistries.BLOCK.getKey(material));
        // The lane is stored before the gate is told and the join is scheduled.
        lanes.put(lane);
        Trace.log("rail", "railhead {} laid into {} at {} heading {} (corridor {}, {} blocks)",
                lane.id(), record.displayName(), Trace.pos(track), inward, slot, length);
        gate.laneCellsChanged();
        RailWorks.joinSoon(RailWorks.westTrack(slot));
        RailPoints.disturbed();
        // A new lane always comes out at the west end of its slot, facing west.
        return new PortalTrackProvider.Exit(corridor,
                new BlockFace(RailWorks.westTrack(slot), Direction.WEST));
    }

    /**
     * Reopens an existing lane: the corridor end matching this track is unbound, cleared and
     * handed back as the exit.
     */
    @Nullable
    private static PortalTrackProvider.Exit relay(ServerLevel level, ServerLevel corridor,
                                                  RailLane lane, BlockPos track) {
        // Only the track the lane was laid from counts as the near end. Track in another
        // dimension, or at another position, is taken as the far end.
        boolean nearEnd = lane.dimension().equals(level.dimension()) && lane.track().equals(track);
        BlockPos end = nearEnd
                ? RailWorks.westTrack(lane.slot())
                : RailWorks.eastTrack(lane.slot(), lane.length());
        // Unbind and clear the corridor end before it is joined again.
        RailWorks.unbind(corridor, end);
        // Setting air only when the block is not already air avoids sending block updates for
        // nothing.
        if (!corridor.getBlockState(end).isAir()) {
            corridor.setBlock(end, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
        Trace.log("rail", "lane {}'s {} track at {} laid again, and bound back into corridor {}",
                lane.id(), nearEnd ? "near" : "far", Trace.pos(track), lane.slot());
        RailWorks.joinSoon(end);
        RailPoints.disturbed();
        return new PortalTrackProvider.Exit(corridor,
                new BlockFace(end, nearEnd ? Direction.WEST : Direction.EAST));
    }

    /** Track laid up to a corridor mouth is always refused: corridors are laid, not built. */
    @Nullable
    static PortalTrackProvider.Exit fromMouth(ServerLevel level, BlockFace face) {
        Trace.log("rail", "track laid up to a corridor mouth at {} in {} - refused; corridors are laid, not built",
                Trace.pos(face.getPos()), level.dimension().location());
        // Returning null gives Create no exit, so the track is not linked.
        return null;
    }

    /** The gate in this level whose shape contains the cell, or null. */
    @Nullable
    public static RiftGate gateAt(ServerLevel level, BlockPos cell) {
        for (RiftGate gate : RiftGateRegistry.get(level).all()) {
            // The first gate found wins. Gates whose dimension differs from this level are skipped
            // even when their cells match.
            if (gate.isInSameDimension(level) && gate.shape().cells().contains(cell)) {
                return gate;
            }
        }
        return null;
    }

    /** Says why a track is refused as a lane, in the trace and to the nearest player in range. */
    @Nullable
    private static PortalTrackProvider.Exit refuse(ServerLevel level, BlockPos track,
                                                   GateFailure reason, String why) {
        Trace.log("rail", "track at {} in {} refused as a lane: {} - {}",
                Trace.pos(track), level.dimension().location(), reason.getSerializedName(), why);
        // The search is centred on the middle of the track block, within TELL_RANGE.
        Player nearest = level.getNearestPlayer(track.getX() + 0.5, track.getY() + 0.5,
                track.getZ() + 0.5, TELL_RANGE, false);
        if (nearest != null) {
            // The true flag shows the message above the hotbar rather than in chat.
            nearest.displayClientMessage(AWLang.translate(reason.translationKey()).component(), true);
        }
        // This always returns null, so callers can return it directly as a refused exit.
        return null;
    }

    /** Whether the state is straight track running along the given axis. */
    public static boolean runsInto(BlockState state, Direction.Axis normal) {
        // Only the straight XO and ZO shapes count. Diagonal, curved and other shapes are always
        // false.
        return state.getBlock() instanceof TrackBlock
                && switch (state.getValue(TrackBlock.SHAPE)) {
                    case XO -> normal == Direction.Axis.X;
                    case ZO -> normal == Direction.Axis.Z;
                    default -> false;
                };
    }

    /** Whether the position holds portal-shaped track with a track block entity. */
    public static boolean isPortalTrack(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        return state.getBlock() instanceof TrackBlock && state.getValue(TrackBlock.SHAPE).isPortal()
                && level.getBlockEntity(pos) instanceof TrackBlockEntity;
    }

    /** Like {@link #isPortalTrack}, but the track must also be bound. */
    public static boolean isBoundPortal(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // This check matches isPortalTrack, plus a non-null bound location.
        return state.getBlock() instanceof TrackBlock && state.getValue(TrackBlock.SHAPE).isPortal()
                && level.getBlockEntity(pos) instanceof TrackBlockEntity track
                && track.boundLocation != null;
    }
}
