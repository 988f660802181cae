package uk.co.quaronix.aerowarptics.ward;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import uk.co.quaronix.aerowarptics.AWConfig;
import uk.co.quaronix.aerowarptics.network.AWNetwork;
import uk.co.quaronix.aerowarptics.network.ClientboundWardCuePacket;
import uk.co.quaronix.aerowarptics.trace.Trace;
import uk.co.quaronix.aerowarptics.warpnet.Membership;
import uk.co.quaronix.aerowarptics.warpnet.WarpNetworkRegistry;
import uk.co.quaronix.aerowarptics.weather.RiftStorm;

/**
 * Wards: turning rifts aside, scrambling scans, and paying for both.
 *
 * <p>Every decision asks each ward for its live charge through {@link #live},
 * so a ward whose block is not loaded still counts the upkeep it owes. Charge
 * is spent only when a turn is committed.
 */
public final class Wards {

    private Wards() {}

    // ------------------------------------------------------------------
    // The bend
    // ------------------------------------------------------------------

    /**
     * Where wards turn a thrown point to, and the fields that did the turning.
     *
     * <p>When {@code settled} is false no point clear of every field was found.
     */
    public record Turn(BlockPos aimed, BlockPos target, List<RiftWard> by, List<WardField.Circle> fields,
                       @Nullable RiftWard gaveWay, boolean settled) {

        public static Turn untouched(BlockPos target) {
            return new Turn(target, target, List.of(), List.of(), null, true);
        }

        public boolean turned() {
            return !by.isEmpty();
        }

        /** Whether the point is inside any of the turning fields. */
        public boolean holds(double x, double z) {
            return WardField.inside(fields, x, z);
        }

        /**
         * Points along the first ward's rim that lie outside every field, or
         * empty when nothing was turned.
         */
        public List<BlockPos> alternatives() {
            // The field for the first ward is matched by centre. If several fields share that
            // centre, the last one wins.
            if (by.isEmpty() || fields.isEmpty()) return List.of();
            final RiftWard first = by.get(0);
            WardField.Circle home = null;
            for (WardField.Circle f : fields) {
                if (f.x() == first.centreX() && f.z() == first.centreZ()) home = f;
            }
            if (home == null) return List.of();
            final List<BlockPos> out = new ArrayList<>();
            final WardField.Point start = new WardField.Point(target.getX() + 0.5, target.getZ() + 0.5);
            // The walk starts from the target's cell centre. Points inside any field are dropped,
            // so the list may be empty.
            for (WardField.Point p : WardField.rimWalk(home, start, WardRules.RIM_STEP_DEGREES, WardRules.RIM_STEPS)) {
                if (!WardField.inside(fields, p.x(), p.z())) {
                    out.add(BlockPos.containing(p.x(), target.getY(), p.z()));
                }
            }
            return out;
        }

        public Turn at(BlockPos newAt) {
            // Only the landing point changes. The aimed point, wards, fields and the ward that
            // gave way are kept.
            return new Turn(aimed, newAt, by, fields, gaveWay, settled);
        }

        @Nullable
        public RiftWard gaveWay() {
            return gaveWay;
        }
    }

    /**
     * A ward read at one instant: the record, the live charge, whether it
     * stands, and the block if one is loaded.
     */
    private record Live(RiftWard ward, double charge, boolean standing,
                        @Nullable RiftWardBlockEntity block) {
        @Nullable
        public RiftWardBlockEntity block() {
            return block;
        }
    }

    public static Turn turnAside(ServerLevel dest, BlockPos target, @Nullable Vec3 from,
                                 @Nullable UUID who, double charge, double margin, long cost) {
        if (!AWConfig.WARD_ENABLED.get()) return Turn.untouched(target);
        // A throw at full charge or above is never turned.
        if (charge >= 1.0) return Turn.untouched(target);
        final MinecraftServer server = dest.getServer();
        final List<RiftWard> wards = WardRegistry.get(server).in(dest.dimension());
        if (wards.isEmpty()) return Turn.untouched(target);

        final Membership memberships = WarpNetworkRegistry.get(server);
        final boolean raging = RiftStorm.ragingOver(dest);
        final double tx = target.getX() + 0.5;
        final double tz = target.getZ() + 0.5;

        final List<RiftWard> eligible = new ArrayList<>();
        final List<WardField.Circle> fields = new ArrayList<>();
        RiftWard gaveWay = null;

        // Fields and eligible wards share indices, which turnedBy refers to.
        for (RiftWard w : wards) {
            // This may remove a stale record from the registry as a side effect.
            final Live live = live(server, w);
            if (!live.standing()) continue;
            // Storm thinning sets the standing radius, and the throw's charge then shrinks it
            // through met.
            final double strength = WardField.standing(w.radius(), raging,
                    AWConfig.WARD_STORM_THINNING.get());
            final WardField.Circle field = new WardField.Circle(w.centreX(), w.centreZ(),
                    WardField.met(strength, charge));

            // A ward that lets the traveller through is skipped before the cost check, so it is
            // never charged and never gives way.
            if (w.passes(who, memberships)) {
                if (field.contains(tx, tz) && Trace.enabled()) {
                    Trace.log("ward", "ward {} at {} lets {} through to {}: mode={} owner={} selfTest={} listed={}",
                            w.id(), Trace.pos(w.pos()), Trace.who(who), Trace.pos(target),
                            w.mode(), w.isOwnedBy(who), w.selfTest(), w.lists(who, memberships));
                }
                continue;
            }
            // A ward that cannot afford the toll does not turn anyone.
            if (!WardCharge.affords(live.charge(), cost)) {
                // Only the first ward that cannot pay and whose field holds the target gives way.
                // A poor ward whose field misses the target is simply skipped.
                if (gaveWay == null && field.contains(tx, tz)) {
                    gaveWay = w;
                    Trace.log("ward", "ward {} at {} cannot turn {} from {}: {} mB held, {} needed - it gives way",
                            w.id(), Trace.pos(w.pos()), Trace.who(who), Trace.pos(target),
                            Trace.num(live.charge()), cost);
                }
                continue;
            }
            eligible.add(w);
            fields.add(field);
        }

        // The ward that gave way is still returned, so commit drops it even though nothing turned.
        if (fields.isEmpty()) {
            return new Turn(target, target, List.of(), List.of(), gaveWay, true);
        }

        final WardField.Point origin = from == null ? null : new WardField.Point(from.x, from.z);
        final WardField.Turned t = WardField.settle(fields, origin, new WardField.Point(tx, tz), margin);

        // Fields are kept even when nothing moved, so holds() still answers for them.
        if (!t.moved()) {
            return new Turn(target, target, List.of(), fields, gaveWay, true);
        }
        final List<RiftWard> by = new ArrayList<>();
        // turnedBy holds indices into fields, which line up with eligible.
        for (int i : t.turnedBy()) by.add(eligible.get(i));
        // The height is kept from the target, and x and z are floored to the block.
        final BlockPos aside = BlockPos.containing(t.at().x(), target.getY(), t.at().z());
        if (Trace.enabled()) {
            Trace.log("ward", "{}'s rift to {} turned to {} by {} ward(s), first {} at {} (radius {} set, storm {}, push {}), {} mB each, clearance {}{}",
                    Trace.who(who), Trace.pos(target), Trace.pos(aside), by.size(),
                    by.get(0).id(), Trace.pos(by.get(0).pos()), by.get(0).radius(), raging,
                    Trace.num(charge), cost, Trace.blocks(margin), t.settled() ? "" : " - NOT clear of every field");
        }
        // Copies keep the returned lists fixed.
        return new Turn(target, aside, List.copyOf(by), List.copyOf(fields), gaveWay, t.settled());
    }

    // ------------------------------------------------------------------
    // The scan
    // ------------------------------------------------------------------

    /**
     * The fields a resonance scan must scramble for this observer: those of
     * standing wards that can afford the scan toll and do not let the observer
     * through.
     */
    public static List<WardField.Circle> scrambling(ServerLevel dest, @Nullable UUID who) {
        if (!AWConfig.WARD_ENABLED.get() || !AWConfig.WARD_SCRAMBLES_SCANS.get()) return List.of();
        final MinecraftServer server = dest.getServer();
        final List<RiftWard> wards = WardRegistry.get(server).in(dest.dimension());
        if (wards.isEmpty()) return List.of();

        final Membership memberships = WarpNetworkRegistry.get(server);
        final boolean raging = RiftStorm.ragingOver(dest);
        final List<WardField.Circle> out = new ArrayList<>();
        for (RiftWard w : wards) {
            final Live live = live(server, w);
            if (!live.standing()) continue;
            // Unlike a turn, the scan uses the storm-thinned standing radius with no charge
            // applied.
            if (!WardCharge.affords(live.charge(), AWConfig.WARD_SCAN_COST.get())) continue;
            if (w.passes(who, memberships)) continue;
            out.add(new WardField.Circle(w.centreX(), w.centreZ(),
                    WardField.standing(w.radius(), raging, AWConfig.WARD_STORM_THINNING.get())));
        }
        return out;
    }

    /**
     * Charge the wards whose fields the scan actually read. The survey comes
     * back either way; this is only the toll.
     */
    public static void scanned(ServerLevel dest, List<WardField.Circle> struck) {
        if (struck.isEmpty()) return;
        final MinecraftServer server = dest.getServer();
        for (RiftWard w : WardRegistry.get(server).in(dest.dimension())) {
            for (WardField.Circle c : struck) {
                // Wards are matched to fields by centre. Wards sharing a centre each pay, and a
                // ward pays once for every struck field at its centre.
                if (c.x() == w.centreX() && c.z() == w.centreZ()) {
                    spend(server, w, AWConfig.WARD_SCAN_COST.get(), false);
                }
            }
        }
    }

    // ------------------------------------------------------------------
    // Charge, and the thing it runs out of
    // ------------------------------------------------------------------

    /**
     * Write a turn: charge each ward that turned the traveller, and drop the
     * ward that gave way, if any. A loaded block is told directly; a ward with
     * no block loaded is re-registered with its new charge.
     */
    public static void commit(ServerLevel destination, Turn turn, long cost) {
        final MinecraftServer server = destination.getServer();
        // Each turning ward pays the full cost, not a share.
        for (RiftWard w : turn.by()) spend(server, w, cost, true);
        if (turn.gaveWay() != null) drop(server, turn.gaveWay());
    }

    private static void spend(MinecraftServer server, RiftWard w, long cost, boolean turned) {
        final Live live = live(server, w);
        final RiftWardBlockEntity ward = live.block();
        if (ward != null) {
            ward.spend(cost, turned);
            return;
        }
        // Charge never goes below 0. The ward keeps standing only if it was standing and charge is
        // left.
        final double after = Math.max(0.0, live.charge() - cost);
        WardRegistry.get(server).register(w.counted(after, now(server), after > 0 && live.standing()));
    }

    private static void drop(MinecraftServer server, RiftWard w) {
        final Live live = live(server, w);
        final RiftWardBlockEntity ward = live.block();
        if (ward != null) {
            ward.giveWay();
            return;
        }
        // The charge stays as it was, but the ward is recorded as no longer standing.
        WardRegistry.get(server).register(w.counted(live.charge(), now(server), false));
    }

    /**
     * Remove a network from every ward that lists it. Returns the wards that
     * were changed.
     */
    public static List<RiftWard> forget(MinecraftServer server, UUID network) {
        final List<RiftWard> off = WardRegistry.get(server).forget(network);
        for (RiftWard w : off) {
            final RiftWardBlockEntity ward = loaded(server, w);
            // Only loaded blocks are told. Unloaded wards rely on the registry change alone.
            if (ward != null) ward.forgetNetwork(network);
        }
        return off;
    }

    // ------------------------------------------------------------------
    // The answer the plotter sees
    // ------------------------------------------------------------------

    /**
     * Send the cue: one per turn, however many wards it turned, on the first
     * ward that turned it, or on the ward that gave way. Crew get their own
     * version of it.
     */
    public static void announce(ServerLevel dest, Turn turn, Vec3 shown, int raceTicks, int colour,
                                Collection<ServerPlayer> crew, boolean charged) {
        // The ward that gave way is used only when nothing turned.
        final RiftWard home = turn.turned() ? turn.by().get(0) : turn.gaveWay();
        if (home == null) return;
        // The aimed point at its block centre, at the shown height.
        final Vec3 plotted = new Vec3(turn.aimed().getX() + 0.5, shown.y, turn.aimed().getZ() + 0.5);
        final ClientboundWardCuePacket.Kind kind = !turn.turned()
                ? ClientboundWardCuePacket.Kind.GAVE_WAY
                : charged ? ClientboundWardCuePacket.Kind.PLOTTED : ClientboundWardCuePacket.Kind.DEFLECTED;
        final ClientboundWardCuePacket cue = new ClientboundWardCuePacket(
                home.pos(), plotted, turn.turned() ? shown : plotted,
                WardChoreography.runUp(raceTicks), kind, colour, AWConfig.WARD_TOLL_RANGE.get(), false);

        // The reach grows with the ward's radius, so players near the rim of a
        // wide field see the cue too.
        final double horizon = AWConfig.WARD_SPECTACLE_RANGE.get() + home.radius();
        final Vec3 post = Vec3.atCenterOf(home.pos());
        for (ServerPlayer p : dest.players()) {
            final double dx = p.getX() - post.x, dz = p.getZ() - post.z;
            if (dx * dx + dz * dz > horizon * horizon) continue;
            // Crew are skipped here so each of them gets only the crew version.
            if (crew.contains(p)) continue;
            AWNetwork.sendTo(p, cue);
        }
        for (ServerPlayer p : crew) AWNetwork.sendTo(p, cue.forCrew());

        final RiftWardBlockEntity ward = loaded(dest.getServer(), home);
        if (ward != null) ward.witnessed(turn.turned());
    }

    // ------------------------------------------------------------------
    // Reading a ward
    // ------------------------------------------------------------------

    private static Live live(MinecraftServer server, RiftWard registered) {
        final RiftWardBlockEntity block = loaded(server, registered);
        if (block != null) {
            // A loaded block's own charge and standing take precedence over the record.
            return new Live(registered, block.charge(), block.standing(), block);
        }
        final ServerLevel level = server.getLevel(registered.dimension());
        if (level == null) {
            // The ward's dimension is not available: keep its recorded charge,
            // but it does not stand.
            return new Live(registered, registered.charge(), false, null);
        }
        // The chunk is loaded but loaded() found no block entity with this ward's id.
        if (level.isLoaded(registered.pos())) {
            // The chunk is loaded and the block is not there: the record is
            // stale.
            Trace.log("ward", "ward {} at {} is not where its record says: forgetting it",
                    registered.id(), Trace.pos(registered.pos()));
            WardRegistry.get(server).remove(registered.id());
            return new Live(registered, 0.0, false, null);
        }
        if (!registered.enabled()) {
            return new Live(registered, registered.charge(), false, null);
        }
        // Unloaded but enabled: charge the upkeep owed since it was last counted.
        final double charge = WardCharge.after(registered.charge(),
                now(server) - registered.countedAt(),
                WardCharge.upkeepPerSecond(registered.radius(), AWConfig.WARD_UPKEEP.get()));
        // The previous standing is passed in, so whether the ward stands follows WardCharge's rule
        // with the recover fraction.
        final boolean standing = WardCharge.standing(registered.standing(), true, charge,
                AWConfig.WARD_CAPACITY.get(), AWConfig.WARD_RECOVER_FRACTION.get());
        return new Live(registered, charge, standing, null);
    }

    @Nullable
    static RiftWardBlockEntity loaded(MinecraftServer server, RiftWard registered) {
        final ServerLevel level = server.getLevel(registered.dimension());
        if (level == null || !level.isLoaded(registered.pos())) return null;
        // A block entity at the position with another ward's id is not taken for this ward.
        return level.getBlockEntity(registered.pos()) instanceof RiftWardBlockEntity w
                && registered.id().equals(w.wardId()) ? w : null;
    }

    /**
     * Every countedAt is stamped with this clock, so elapsed upkeep is measured the same way
     * across dimensions.
     */
    static long now(MinecraftServer server) {
        // One clock for the whole registry: the overworld's game time.
        return server.overworld().getGameTime();
    }
}
