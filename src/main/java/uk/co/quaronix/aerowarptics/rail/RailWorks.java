package uk.co.quaronix.aerowarptics.rail;

import com.simibubi.create.AllBlocks;
import com.simibubi.create.Create;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackNodeLocation;
import com.simibubi.create.content.trains.track.TrackBlock;
import com.simibubi.create.content.trains.track.TrackBlockEntity;
import com.simibubi.create.content.trains.track.TrackPropagator;
import com.simibubi.create.content.trains.track.TrackShape;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

import uk.co.quaronix.aerowarptics.hold.Holds;
import uk.co.quaronix.aerowarptics.registry.AWBlocks;
import uk.co.quaronix.aerowarptics.trace.Trace;

/** Lays and takes up the rail behind lanes: the corridor deck, its ends, and the bindings that join a corridor end to a
 * track in another dimension. Every corridor chunk it works on is held with its own ticket first. */
@EventBusSubscriber(modid = "aerowarptics")
public final class RailWorks {
    /** Lifespan of a rail-works ticket, in ticks. */
    private static final int WORKS_LIFESPAN = 300;

    /** Rail's own chunk ticket type. */
    private static final TicketType<ChunkPos> RAIL_WORKS = TicketType.create("aerowarptics:rail_works", Comparator.comparingLong(ChunkPos::toLong), WORKS_LIFESPAN);

    private static final int FAR_HOLD_RADIUS = 3;

    /** How often, in ticks, lanes are reconciled — once a second. */
    private static final int WORK_INTERVAL = 20;

    /** Height of the mouth blocks at each corridor end. */
    private static final int MOUTH_HEIGHT = 4;

    private RailWorks() {}
    /** Lay a corridor: a barrier deck, mouth blocks at both ends, and straight track between the ends, joined to the
     * corridor's graph.
     * @param material which {@link TrackBlock} the track is. */
    public static void layCorridor(ServerLevel corridor, int slot, int length, Block material) {
        // Chunks are held before any block is set, so the writes below land in loaded chunks.
        holdCorridor(corridor, slot, length);

        int z = CorridorSlots.z(slot);
        int y = CorridorSlots.TRACK_Y;

        // The deck first, under the whole corridor.
        int flags = Block.UPDATE_CLIENTS;
        // The deck runs one block past each end and three blocks wide, one block below the track.
        // With length 10 that is 13 columns by 3, so 39 barriers. Clients are updated, but
        // neighbours are not.
        for (int x = -1; x <= length + 1; x++) {
            for (int dz = -1; dz <= 1; dz++) {
                corridor.setBlock(new BlockPos(x, y - 1, z + dz), Blocks.BARRIER.defaultBlockState(), flags);
            }
        }
        // Then the mouths at the west and east ends.
        for (int mouth : new int[]{CorridorSlots.westMouth(), CorridorSlots.eastMouth(length)}) {
            for (int dz = -1; dz <= 1; dz++) {
                for (int dy = 0; dy < MOUTH_HEIGHT; dy++) {
                    corridor.setBlock(new BlockPos(mouth, y + dy, z + dz), AWBlocks.CORRIDOR_MOUTH.get().defaultBlockState(), flags);
                }
            }
        }
        // Then the straight track strictly between the two ends.
        BlockState straight = straight(material, Direction.Axis.X);
        // The ends are left out here. The west end comes from the corridor's track, and reconcile
        // places the east end only once there is a live link.
        for (int x = CorridorSlots.westTrack() + 1; x < CorridorSlots.eastTrack(length); x++) {
            corridor.setBlock(new BlockPos(x, y, z), straight, Block.UPDATE_ALL);
        }
        // Raw placements don't join the graph, so the run is spliced from its first placed block.
        // If the span is empty, this position holds no track and nothing happens.
        joinGraph(corridor, new BlockPos(CorridorSlots.westTrack() + 1, y, z));

        Trace.log("rail", "laid corridor {} ({} blocks of {})", slot, length, BuiltInRegistries.BLOCK.getKey(material));
    }

    /** Take up the corridor: unbind its ends, then clear the track, the deck, and the mouths. */
    public static void clearCorridor(ServerLevel corridor, int slot, int length) {
        holdCorridor(corridor, slot, length);
        int z = CorridorSlots.z(slot);
        int y = CorridorSlots.TRACK_Y;

        // Unbind the ends before the track is removed.
        unbind(corridor, new BlockPos(CorridorSlots.westTrack(), y, z));
        unbind(corridor, new BlockPos(CorridorSlots.eastTrack(length), y, z));
        // Unlike layCorridor, this clears both ends as well, since reconcile may have placed a
        // portal track at either one.
        for (int x = CorridorSlots.westTrack(); x <= CorridorSlots.eastTrack(length); x++) {
            corridor.setBlock(new BlockPos(x, y, z), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
        // The deck and the mouths.
        for (int x = -1; x <= length + 1; x++) {
            for (int dz = -1; dz <= 1; dz++) {
                // dy starts at -1 so one sweep clears the deck at y - 1 as well as the mouths up
                // to y + MOUTH_HEIGHT - 1.
                for (int dy = -1; dy < MOUTH_HEIGHT; dy++) {
                    BlockPos pos = new BlockPos(x, y + dy, z + dz);
                    if (!corridor.getBlockState(pos).isAir()) corridor.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                }
            }
        }
        RailPoints.disturbed();
        Trace.log("rail", "took up corridor {}", slot);
    }

    /** The corridor's west end. */
    public static BlockPos westTrack(int slot) {
        return new BlockPos(CorridorSlots.westTrack(), CorridorSlots.TRACK_Y, CorridorSlots.z(slot));
    }

    /** The corridor's east end. */
    public static BlockPos eastTrack(int slot, int length) {
        return new BlockPos(CorridorSlots.eastTrack(length), CorridorSlots.TRACK_Y, CorridorSlots.z(slot));
    }

    // ---- the corridor, held ----

    /** Hold every chunk of the corridor, from just west of the west mouth to just past its east end. */
    static void holdCorridor(ServerLevel corridor, int slot, int length) {
        int chunkZ = CorridorSlots.z(slot) >> 4;
        // These are chunk coordinates; >> 4 floors negative x too. With length 40 the last chunk
        // is 41 >> 4 = 2. Each chunk is held with radius 1.
        for (int chunkX = (CorridorSlots.westMouth() - 1) >> 4; chunkX <= (length + 1) >> 4; chunkX++) {
            Holds.ground(corridor, RAIL_WORKS, new ChunkPos(chunkX, chunkZ), 1);
        }
    }

    /** Splice the track at {@code pos} onto its neighbours; raw placements don't join the graph by themselves. */
    private static void joinGraph(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (state.getBlock() instanceof TrackBlock) {
            TrackPropagator.onRailAdded(level, pos, state);
            RailPoints.disturbed();
        }
    }

    /** Link two railheads: {@code from} records the link, {@code to} records that it is borrowed by {@code from}. Any
     * link either side was in before is taken down first. Linking two railheads already linked does nothing. */
    public static void link(MinecraftServer server, RailLane from, RailLane to) {
        RailLaneRegistry registry = RailLaneRegistry.get(server);
        RailLane fresh = registry.get(from.id());
        RailLane other = registry.get(to.id());
        // A missing record or a lane linked to itself is refused without change.
        if (fresh == null || other == null || fresh.id().equals(other.id())) return;
        // Re-linking the same pair returns before anything is unlinked, so an existing link is
        // never torn down and rebuilt.
        if (other.id().equals(fresh.linkedTo())) // Already this link.
            return;

        // A lane is only ever in one link: undo each side's old one first, then re-read both records.
        unlink(server, fresh);
        unlink(server, registry.get(other.id()));
        fresh = registry.get(from.id());
        other = registry.get(to.id());
        if (fresh == null || other == null) return;

        // Only the owner records linkedTo; its partner records only borrowedBy. Both lanes are
        // unsettled before reconciling, so the reconcile calls also hold whatever chunks they
        // need.
        registry.put(fresh.linkedWith(other));
        registry.put(other.borrowed(fresh.id()));
        unsettle(fresh.id());
        unsettle(other.id());
        Trace.log("rail", "railhead {} into {} linked to railhead {} into {}", fresh.id(), fresh.gate(), other.id(), other.gate());
        reconcile(server, registry.get(other.id()));
        reconcile(server, registry.get(fresh.id()));
    }

    /** Take a link down from whichever end is given; both ends forget it. */
    public static void unlink(MinecraftServer server, @Nullable RailLane lane) {
        // A null or unlinked lane is a no-op, so tearDown can call this on every lane.
        if (lane == null || !lane.inLink()) return;
        RailLaneRegistry registry = RailLaneRegistry.get(server);
        // The owner records the link; the lent side records who borrowed it.
        RailLane owner = lane.linkedTo() != null ? lane : registry.get(lane.borrowedBy());
        RailLane lent = lane.linkedTo() != null ? registry.get(lane.linkedTo()) : lane;
        if (owner != null) { registry.put(owner.unlinked()); unsettle(owner.id()); }
        if (lent != null && lent.borrowedBy() != null) { registry.put(lent.borrowed(null)); unsettle(lent.id()); }
        Trace.log("rail", "railhead {} unlinked from railhead {}", owner == null ? "?" : owner.id(), lent == null ? "?" : lent.id());
        if (owner != null) reconcile(server, registry.get(owner.id()));
        if (lent != null) reconcile(server, registry.get(lent.id()));
    }

    // ---- reconciling the world with the records ----

    /** Lanes whose blocks may not match their record yet. While a lane is in here, reconciling it also holds the chunks
     * it needs. */
    private static final Set<UUID> UNSETTLED = new HashSet<>();

    /** Mark a lane's world as possibly out of line with its record. */
    static void unsettle(@Nullable UUID lane) { if (lane != null) UNSETTLED.add(lane); }

    /** Whether a ready lane's east end and its partner's track are bound to each other in the world. If not, both lanes are
     * marked unsettled. */
    static boolean linkBound(MinecraftServer server, RailLane lane) {
        RailLane partner = RailLaneRegistry.get(server).get(lane.linkedTo());
        ServerLevel corridor = RailCorridor.level(server);
        ServerLevel partnerLevel = partner == null ? null : server.getLevel(partner.dimension());
        // A lane that is not ready, or has no partner, reports false without being unsettled.
        if (!lane.ready() || partner == null || corridor == null || partnerLevel == null) return false;
        BlockPos east = eastTrack(lane.slot(), lane.length());
        // The loaded checks come first so the bindings are only read in loaded chunks. The binding
        // must hold in both directions.
        boolean bound = corridor.isLoaded(east) && partnerLevel.isLoaded(partner.track())
                && boundTo(corridor, east, partnerLevel, partner.track()) && boundTo(partnerLevel, partner.track(), corridor, east);
        if (!bound) { unsettle(lane.id()); unsettle(partner.id()); }
        return bound;
    }

    /** Bring one railhead's blocks in line with its lane. Idempotent, and only touches loaded chunks. */
    static void reconcile(MinecraftServer server, @Nullable RailLane lane) {
        // Legacy lanes are left to migrate and are never reconciled. They are dropped from
        // UNSETTLED so they are not held.
        if (lane == null || lane.state() == RailLaneState.LEGACY) {
            if (lane != null) UNSETTLED.remove(lane.id());
            return;
        }
        ServerLevel corridor = RailCorridor.level(server);
        ServerLevel level = server.getLevel(lane.dimension());
        if (corridor == null || level == null) return;

        boolean wanted = UNSETTLED.contains(lane.id());

        RailLaneRegistry registry = RailLaneRegistry.get(server);
        RailLane borrower = registry.get(lane.borrowedBy());
        RailLane partner = registry.get(lane.linkedTo());
        ServerLevel partnerLevel = partner == null ? null : server.getLevel(partner.dimension());
        BlockPos west = westTrack(lane.slot());
        BlockPos east = eastTrack(lane.slot(), lane.length());
        // A borrowed lane's track leads into its borrower's east end instead of its own west end.
        BlockPos into = borrower != null ? eastTrack(borrower.slot(), borrower.length()) : west;

        boolean corridorHere = corridor.isLoaded(west) && corridor.isLoaded(east);
        boolean intoHere = corridor.isLoaded(into);
        boolean trackHere = level.isLoaded(lane.track());
        // With no partner there is nothing to check, so this counts as present. It is false only
        // when the partner and its level both exist, which is what makes the partner hold below
        // free of nulls.
        boolean partnerHere = partnerLevel == null || partner == null || partnerLevel.isLoaded(partner.track());

        // An unsettled lane holds whatever it still needs loaded.
        if (wanted) {
            if (!corridorHere) holdCorridor(corridor, lane.slot(), lane.length());
            if (!intoHere && borrower != null) holdCorridor(corridor, borrower.slot(), borrower.length());
            if (!trackHere) holdGround(level, lane.track());
            // This is reached only when partnerHere is false, which implies both the partner and
            // its level are non-null.
            if (!partnerHere) holdGround(partnerLevel, partner.track());
        }

        // Settled only if every part could be checked.
        boolean settled = corridorHere && intoHere && trackHere && partnerHere;

        // 0. The lane's own portal track, bound into the corridor.
        if (trackHere && intoHere && RiftPortalTracks.isPortalTrack(level, lane.track()) && !boundTo(level, lane.track(), corridor, into)) {
            rebind(level, lane.track(), corridor.dimension(), into);
            joinGraph(level, lane.track());
            splitNear(level, lane.track());
        }

        // 1. The corridor ends.
        if (corridorHere) {
            if (corridor.getBlockState(west).getBlock() instanceof TrackBlock) {
                if (borrower == null && trackHere && !boundTo(corridor, west, level, lane.track())) {
                    rebind(corridor, west, lane.dimension(), lane.track());
                    joinGraph(corridor, west);
                    splitNear(corridor, west);
                } else if (borrower != null && isBound(corridor, west)) {
                    // A borrowed lane's west end stays unbound.
                    unbind(corridor, west);
                    joinGraph(corridor, west);
                    splitNear(corridor, west);
                }
            }

            BlockState there = corridor.getBlockState(east);
            // The east end exists only for a ready lane with a live link. If the partner's track
            // is not loaded, the end is left as it is until a later pass.
            if (partner != null && partnerLevel != null && lane.ready()) {
                if (partnerHere) {
                    if (!(there.getBlock() instanceof TrackBlock)) {
                        // The lane's material if it is a track block, Create's track otherwise.
                        Block material = BuiltInRegistries.BLOCK.getOptional(lane.material())
                                .filter(block -> block instanceof TrackBlock)
                                .orElse(AllBlocks.TRACK.get());
                        // This must be a portal with a block entity, or the bind below finds
                        // nothing to bind.
                        corridor.setBlock(east, portal(material, Direction.EAST), Block.UPDATE_ALL);
                    }
                    if (!boundTo(corridor, east, partnerLevel, partner.track())) {
                        rebind(corridor, east, partner.dimension(), partner.track());
                        joinGraph(corridor, east);
                        splitNear(corridor, east);
                    }
                }
            } else if (there.getBlock() instanceof TrackBlock) {
                // No live link: the east end goes.
                unbind(corridor, east);
                corridor.setBlock(east, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                RailPoints.disturbed();
            }
        }

        if (settled) UNSETTLED.remove(lane.id());
    }

    /** Replace whatever binding {@code pos} has with one to {@code other}. */
    private static void rebind(ServerLevel level, BlockPos pos, ResourceKey<Level> otherDimension, BlockPos other) {
        unbind(level, pos);
        bind(level, pos, otherDimension, other);
    }

    /** Whether the track at {@code pos} carries any binding. */
    private static boolean isBound(ServerLevel level, BlockPos pos) {
        return level.getBlockEntity(pos) instanceof TrackBlockEntity track && track.boundLocation != null;
    }

    /** Run the graph splitter over any graph with a node within three blocks of {@code pos}. */
    private static void splitNear(ServerLevel level, BlockPos pos) {
        Vec3 at = Vec3.atBottomCenterOf(pos);
        // The map is copied before walking it, since splitting can add graphs to it or take them
        // out. Each graph is split at most once, on its first node within 3 blocks (9.0 is 3
        // squared, compared against the squared distance).
        for (TrackGraph graph : List.copyOf(Create.RAILWAYS.trackNetworks.values()))
            for (TrackNodeLocation node : graph.getNodes())
                if (node.getDimension().equals(level.dimension()) && node.getLocation().distanceToSqr(at) <= 9.0) {
                    Create.RAILWAYS.updateSplitGraph(level, graph);
                    break;
                }
        RailPoints.disturbed();
    }

    /** Turn a legacy lane into a railhead: take up its old far stub and store it unlinked. */
    static void migrate(MinecraftServer server, RailLane lane) {
        if (lane.state() != RailLaneState.LEGACY) return;
        // takeUpFar only takes the stub while the lane is still LEGACY, so it must run before the
        // unlinked record is stored.
        takeUpFar(server, lane);
        RailLaneRegistry.get(server).put(lane.unlinked());
        Trace.log("rail", "lane {} into {} is a railhead now; its old far stub is taken up", lane.id(), lane.gate());
    }

    /** Take up a lane's corridor east end and, for a legacy lane, its old far stub — at once if loaded, otherwise owed
     * until it is. */
    public static void takeUpFar(MinecraftServer server, RailLane lane) {
        ServerLevel corridor = RailCorridor.level(server);
        if (corridor != null) {
            holdCorridor(corridor, lane.slot(), lane.length());
            BlockPos east = eastTrack(lane.slot(), lane.length());
            unbind(corridor, east);
            corridor.setBlock(east, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            RailPoints.disturbed();
        }

        if (lane.state() != RailLaneState.LEGACY || lane.farDimension() == null || lane.farStub() == null || lane.farCell() == null) {
            return;
        }
        RailLaneRegistry.Cleanup owed = new RailLaneRegistry.Cleanup(lane.farDimension(), lane.farStub(), lane.farCell());
        ServerLevel farLevel = server.getLevel(lane.farDimension());
        // An owed cleanup is retried every interval by the tick, which holds the stub's chunk
        // until it loads.
        if (farLevel == null || !farLevel.isLoaded(lane.farStub())) {
            RailLaneRegistry.get(server).owe(owed);
            Trace.log("rail", "lane {}'s old far stub at {} is not loaded; it is taken up when it next is", lane.id(), Trace.pos(lane.farStub()));
            return;
        }
        // The lane's own id is passed as the exception, so its own record doesn't count as
        // standing on the stub or using the cell.
        settle(server, farLevel, owed, lane.id());
    }

    /** Unbind a lane's own track and turn it from a portal back into straight track. */
    public static void takeUpNear(MinecraftServer server, RailLane lane) {
        ServerLevel level = server.getLevel(lane.dimension());
        if (level == null || !level.isLoaded(lane.track())) return;
        unbind(level, lane.track());
        BlockState there = level.getBlockState(lane.track());
        if (there.getBlock() instanceof TrackBlock && there.getValue(TrackBlock.SHAPE).isPortal()) {
            level.setBlock(lane.track(), there.setValue(TrackBlock.SHAPE, lane.heading().getAxis() == Direction.Axis.X
                    ? TrackShape.XO : TrackShape.ZO).setValue(TrackBlock.HAS_BE, false), Block.UPDATE_ALL);
            RailPoints.disturbed();
        }
    }

    /** Remove an owed stub's portal, and its socket cell if no other lane uses it, then mark the debt settled. A stub
     * another lane now stands on is left alone. */
    private static void settle(MinecraftServer server, ServerLevel level, RailLaneRegistry.Cleanup owed, @Nullable UUID except) {
        RailLaneRegistry lanes = RailLaneRegistry.get(server);
        RailLane now = lanes.atTrack(owed.dimension(), owed.stub());
        // Another lane stands on the stub, so the debt is dropped and no blocks are touched.
        if (now != null && !now.id().equals(except)) { lanes.settled(owed); return; }
        unbind(level, owed.stub());
        BlockState stub = level.getBlockState(owed.stub());
        if (stub.getBlock() instanceof TrackBlock && stub.getValue(TrackBlock.SHAPE).isPortal()) {
            level.setBlock(owed.stub(), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
        if (level.getBlockState(owed.cell()).is(AWBlocks.RIFT_SOCKET.get()) && !cellInUse(lanes, owed, except)) {
            level.setBlock(owed.cell(), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
        lanes.settled(owed);
        RailPoints.disturbed();
        Trace.log("rail", "took up an old far stub at {} in {}", Trace.pos(owed.stub()), owed.dimension().location());
    }

    /** Whether any lane other than {@code except} uses the owed cell as its near or far cell. */
    private static boolean cellInUse(RailLaneRegistry lanes, RailLaneRegistry.Cleanup owed, @Nullable UUID except) {
        for (RailLane lane : lanes.all()) {
            if (lane.id().equals(except)) continue;
            // && binds tighter than ||, so this tests the near cell or the far cell. owed's values
            // are the receivers, so a lane with no far dimension or cell just fails the match.
            if (lane.dimension().equals(owed.dimension()) && lane.cell().equals(owed.cell())
                    || owed.dimension().equals(lane.farDimension()) && owed.cell().equals(lane.farCell()))
                return true;
        }
        return false;
    }

    // ---- building it ----

    /** A portal track with a block entity.
     * @param towardPortal the direction from the track to the portal. */
    static BlockState portal(Block material, Direction towardPortal) {
        // HAS_BE must be true. Bindings live in the TrackBlockEntity, and bind() does nothing
        // without one.
        return material.defaultBlockState().setValue(TrackBlock.SHAPE, TrackShape.asPortal(towardPortal)).setValue(TrackBlock.HAS_BE, true);
    }

    /** A straight stretch of rail.
     * @param axis the axis the rail runs along. */
    static BlockState straight(Block material, Direction.Axis axis) {
        return material.defaultBlockState().setValue(TrackBlock.SHAPE, axis == Direction.Axis.X ? TrackShape.XO : TrackShape.ZO);
    }

    // ---- binding ----

    /** Bind the track at {@code pos} to {@code other} in another dimension. */
    private static void bind(ServerLevel level, BlockPos pos, ResourceKey<Level> otherDimension, BlockPos other) {
        // This silently does nothing if there is no track block entity at pos.
        if (level.getBlockEntity(pos) instanceof TrackBlockEntity track) track.bind(otherDimension, other);
    }

    /** Clear the binding at {@code pos}, if it is loaded and has one. */
    static void unbind(ServerLevel level, BlockPos pos) {
        if (!level.isLoaded(pos)) return;
        if (level.getBlockEntity(pos) instanceof TrackBlockEntity track && track.boundLocation != null) {
            track.boundLocation = null;
            // The block entity is marked changed so the cleared binding is saved.
            track.setChanged();
        }
    }

    /** Whether the track at {@code pos} is bound to exactly {@code otherPos} in {@code other}'s dimension. */
    private static boolean boundTo(ServerLevel level, BlockPos pos, ServerLevel other, BlockPos otherPos) {
        // boundLocation pairs the dimension (first) with the position (second).
        return level.getBlockEntity(pos) instanceof TrackBlockEntity track && track.boundLocation != null
                && (other.dimension()).equals(track.boundLocation.getFirst()) && otherPos.equals(track.boundLocation.getSecond());
    }

    private static void holdGround(ServerLevel level, BlockPos pos) { holdGround(level, pos, 1); }

    /** Hold the chunks around {@code pos} with rail's ticket. */
    private static void holdGround(ServerLevel level, BlockPos pos, int radius) {
        Holds.ground(level, RAIL_WORKS, new ChunkPos(pos), radius);
    }

    private static RailLane settle(RailLaneRegistry lanes, RailLane lane, RailLaneState state) {
        if (lane.state() == state) return lane;
        RailLane next = lane.withState(state);
        lanes.put(next);
        return next;
    }

    // ---- taking it down ----

    /** Take a whole lane up: its link, its far end, its near track, its corridor, and its record. */
    public static void tearDown(MinecraftServer server, RailLane lane, String why) {
        // Unlinking first writes a new record for this lane. The steps below carry on with it, so
        // they see the lane unlinked.
        unlink(server, lane);
        // Carry on with the record the unlink just wrote, if there is one.
        RailLane now = RailLaneRegistry.get(server).get(lane.id());
        lane = now != null ? now : lane;

        takeUpFar(server, lane);
        takeUpNear(server, lane);
        ServerLevel corridor = RailCorridor.level(server);
        if (corridor != null) clearCorridor(corridor, lane.slot(), lane.length());

        // The record goes last, so settle and cellInUse can still match the lane's own id while
        // its stubs are taken up.
        RailLaneRegistry.get(server).remove(lane.id());
        Trace.log("rail", "lane {} into {} taken up: {}", lane.id(), lane.gate(), why);
    }

    // ---- the tick ----

    /** Corridor tracks to join to the graph at the end of the next server tick. */
    private static final Set<BlockPos> TO_JOIN = new HashSet<>();

    /**
     * The position is made immutable because a mutable one could change after it is in the set.
     */
    static void joinSoon(BlockPos corridorTrack) { TO_JOIN.add(corridorTrack.immutable()); }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();

        // Flush queued joins; ones whose chunk is not loaded are dropped.
        if (!TO_JOIN.isEmpty()) {
            ServerLevel corridor = RailCorridor.level(server);
            if (corridor != null) for (BlockPos pos : TO_JOIN) if (corridor.isLoaded(pos)) joinGraph(corridor, pos);
            // The set is cleared even when the corridor level is missing, so queued joins never
            // carry over a tick.
            TO_JOIN.clear();
        }
        long now = server.overworld().getGameTime();

        // Points tick every tick; the rest runs once per interval.
        RailPoints.tick(server, now);
        // Overworld game time sets the clock; with WORK_INTERVAL 20, lanes are reconciled on every
        // twentieth tick.
        if (now % WORK_INTERVAL != 0) return;

        RailLaneRegistry lanes = RailLaneRegistry.get(server);
        // Each lane is re-read before its turn, since earlier lanes may have rewritten it.
        for (RailLane lane : lanes.all()) {
            // Earlier lanes in this pass may have rewritten or removed this one.
            RailLane current = lanes.get(lane.id());
            if (current == null) continue;
            if (current.state() == RailLaneState.LEGACY) migrate(server, current);
            else reconcile(server, current);
        }
        RailRouting.dropForbidden(server);
        RailRouting.idleFallback(server);

        // Owed far-stub cleanups: dropped if their dimension is gone, settled once their stub is loaded.
        for (RailLaneRegistry.Cleanup owed : lanes.cleanups()) {
            ServerLevel level = server.getLevel(owed.dimension());
            // A cleanup whose dimension no longer exists is dropped unsettled.
            if (level == null) { lanes.settled(owed); continue; }
            holdGround(level, owed.stub());
            // null means no lane is exempt, so any lane now on the stub or using the cell keeps
            // it.
            if (level.isLoaded(owed.stub())) settle(server, level, owed, null);
        }
    }
}
