/*
 * Handles a player's request from an astrolabe table on the server. The client builds the packet
 * with one of four factories, and null anchors or filters are written as the all-zero UUID, NIL.
 * The handler runs on the main thread. It resolves the table's controller within reach, then
 * dispatches on the action. SELECT and HOLD_ALTITUDE change the table, send failure feedback when
 * needed, and then resend the chart just like OPEN. PREVIEW instead probes the destination anchor.
 * Chart building gathers visible destinations, offers network filters, quotes warps, traces the
 * result and sends one chart packet.
 */
package uk.co.quaronix.aerowarptics.network;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.Nullable;

import uk.co.quaronix.aerowarptics.AWConfig;
import uk.co.quaronix.aerowarptics.AeroWarptics;
import uk.co.quaronix.aerowarptics.airship.Airship;
import uk.co.quaronix.aerowarptics.anchor.WarpAnchor;
import uk.co.quaronix.aerowarptics.anchor.WarpAnchorRegistry;
import uk.co.quaronix.aerowarptics.astrolabe.AstrolabeBlockEntity;
import uk.co.quaronix.aerowarptics.astrolabe.DestinationSurvey;
import uk.co.quaronix.aerowarptics.astrolabe.PreviewHolds;
import uk.co.quaronix.aerowarptics.drive.RiftDriveBlockEntity;
import uk.co.quaronix.aerowarptics.drive.RiftDriveTier;
import uk.co.quaronix.aerowarptics.trace.Trace;
import uk.co.quaronix.aerowarptics.warp.WarpCost;
import uk.co.quaronix.aerowarptics.warp.WarpCourse;
import uk.co.quaronix.aerowarptics.warp.WarpFailure;
import uk.co.quaronix.aerowarptics.warp.WarpQuote;
import uk.co.quaronix.aerowarptics.warp.WarpValidator;
import uk.co.quaronix.aerowarptics.warpnet.NetworkFilter;
import uk.co.quaronix.aerowarptics.warpnet.NetworkOption;
import uk.co.quaronix.aerowarptics.warpnet.WarpNetworkRegistry;
import uk.co.quaronix.aerowarptics.ward.WardScans;

/**
 * A player's action at an astrolabe table: opening its chart, selecting an
 * anchor, previewing a destination, or toggling altitude hold.
 */
public record ServerboundAstrolabePacket(BlockPos tablePos, Action action, UUID anchorId, boolean hold, UUID filter)
        implements CustomPacketPayload {

    /**
     * The constants travel as ordinals through writeEnum and readEnum, so reordering them changes
     * which action a client's packet means.
     */
    public enum Action {
        OPEN,
        SELECT,
        PREVIEW,
        HOLD_ALTITUDE
    }

    /** Stands in for a missing anchor or filter on the wire. */
    private static final UUID NIL = new UUID(0L, 0L);

    /**
     * Registry id under which this payload is matched on both sides of the connection.
     */
    public static final Type<ServerboundAstrolabePacket> TYPE =
            new Type<>(AeroWarptics.id("astrolabe"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ServerboundAstrolabePacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> encode(buf, p),
                    buf -> decode(buf));

    /**
     * Actions that need no anchor send NIL in its place, and hold is only meaningful for
     * HOLD_ALTITUDE.
     */
    public static ServerboundAstrolabePacket open(BlockPos tablePos, @Nullable UUID filter) {
        return new ServerboundAstrolabePacket(tablePos, Action.OPEN, NIL, false, orNil(filter));
    }

    public static ServerboundAstrolabePacket select(BlockPos tablePos, UUID anchorId, @Nullable UUID filter) {
        return new ServerboundAstrolabePacket(tablePos, Action.SELECT, anchorId, false, orNil(filter));
    }

    public static ServerboundAstrolabePacket preview(BlockPos tablePos, UUID anchorId) {
        return new ServerboundAstrolabePacket(tablePos, Action.PREVIEW, anchorId, false, NIL);
    }

    public static ServerboundAstrolabePacket holdAltitude(BlockPos tablePos, boolean hold, @Nullable UUID filter) {
        return new ServerboundAstrolabePacket(tablePos, Action.HOLD_ALTITUDE, NIL, hold, orNil(filter));
    }

    /**
     * Keeps null off the wire, because writeUUID needs a value.
     */
    private static UUID orNil(@Nullable UUID id) {
        return id == null ? NIL : id;
    }

    /** The network filter the client asked for, or null for the whole chart. */
    private @Nullable UUID wantedFilter() {
        // Both null and NIL mean no filter, since decoding returns NIL rather than null.
        return filter == null || NIL.equals(filter) ? null : filter;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * A null anchorId is written as NIL, so on the server the field is always a UUID, possibly
     * NIL.
     */
    private static void encode(RegistryFriendlyByteBuf buf, ServerboundAstrolabePacket p) {
        buf.writeBlockPos(p.tablePos);
        buf.writeEnum(p.action);
        buf.writeUUID(p.anchorId == null ? NIL : p.anchorId);
        buf.writeBoolean(p.hold);
        buf.writeUUID(orNil(p.filter));
    }

    /**
     * Values are taken as read; NIL is only interpreted later, by wantedFilter or by the registry
     * lookups.
     */
    private static ServerboundAstrolabePacket decode(RegistryFriendlyByteBuf buf) {
        return new ServerboundAstrolabePacket(buf.readBlockPos(), buf.readEnum(Action.class),
                buf.readUUID(), buf.readBoolean(), buf.readUUID());
    }

    public static void handle(ServerboundAstrolabePacket packet, IPayloadContext context) {
        // Everything runs on the main thread. A packet whose sender is not a server player in a
        // server level is ignored without feedback.
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player) || !(player.level() instanceof ServerLevel level)) {
                return;
            }
            AstrolabeBlockEntity table = resolve(player, level, packet.tablePos);
            if (table == null) {
                Trace.log("chart", "{} {} from {} refused: no complete table there within reach", Trace.pos(packet.tablePos), packet.action, Trace.who(player));
                // A missing or out-of-reach table is reported to the client as NO_AIRSHIP.
                AWNetwork.sendTo(player, new ClientboundWarpFeedbackPacket(WarpFailure.NO_AIRSHIP));
                return;
            }
            switch (packet.action) {
                case OPEN -> sendChart(player, level, table, packet.wantedFilter());
                case SELECT -> {
                    // The table decides whether the selection is allowed, and the returned failure
                    // code is also used for logging.
                    WarpFailure result = table.select(player, packet.anchorId);
                    // This lookup only supplies a display name for the trace, with "?" when the id
                    // is unknown.
                    WarpAnchor chosen = WarpAnchorRegistry.get(level).byId(packet.anchorId);
                    Trace.log("chart", "{} {} chose anchor {} \"{}\" -> {}", Trace.pos(table.getBlockPos()), Trace.who(player), packet.anchorId, chosen == null ? "?" : chosen.displayName(), result.getSerializedName());
                    if (result.isFailure()) {
                        AWNetwork.sendTo(player, new ClientboundWarpFeedbackPacket(result));
                    }
                    // The chart is resent even after a failure, so the client always redraws from
                    // the server's current state.
                    sendChart(player, level, table, packet.wantedFilter());
                }
                // PREVIEW leaves the table unchanged and sends no chart.
                case PREVIEW -> sendPreview(player, level, packet.anchorId);
                case HOLD_ALTITUDE -> {
                    WarpFailure result = table.setHoldAltitude(player, packet.hold);
                    Trace.log("chart", "{} {} set hold altitude {} -> {}", Trace.pos(table.getBlockPos()), Trace.who(player), packet.hold, result.getSerializedName());
                    if (result.isFailure()) {
                        AWNetwork.sendTo(player, new ClientboundWarpFeedbackPacket(result));
                    }
                    sendChart(player, level, table, packet.wantedFilter());
                }
            }
        });
    }

    /**
     * The table's controller, or null if the position holds no complete table,
     * or the table is not on an airship and the player is out of reach.
     */
    private static AstrolabeBlockEntity resolve(ServerPlayer player, ServerLevel level, BlockPos pos) {
        // Only block entities at loaded positions are read; anything else at the position yields
        // null.
        if (!level.isLoaded(pos) || !(level.getBlockEntity(pos) instanceof AstrolabeBlockEntity cell)) {
            return null;
        }
        // The clicked block is one cell, and actions are applied to its controller.
        AstrolabeBlockEntity table = cell.controller();
        if (table == null) {
            return null;
        }
        // Reach is the configured interaction distance plus 16, compared as a square. With a
        // setting of 8 the limit is 24, so squared distances over 576 are refused. Tables on an
        // airship skip this check entirely.
        double reach = AWConfig.MAX_INTERACTION_DISTANCE.get() + 16.0;
        return table.airship() == null && player.blockPosition().distSqr(pos) > reach * reach ? null : table;
    }

    private static void sendChart(ServerPlayer player, ServerLevel level,
                                  AstrolabeBlockEntity table, @Nullable UUID wanted) {
        RiftDriveBlockEntity drive = table.drive();
        Airship airship = table.airship();
        // Without a drive, access is NO_AIRSHIP. Otherwise the validator decides whether this
        // player may use the drive.
        WarpFailure access = drive == null ? WarpFailure.NO_AIRSHIP : WarpValidator.validatePlayer(player, drive);
        // Without a drive, the chart still gets a tier of MK_I and a charge of 0 to display.
        RiftDriveTier tier = drive == null ? RiftDriveTier.MK_I : drive.tier();
        float charge = drive == null ? 0f : drive.charge();
        // Destinations and quotes only when there is a drive, an airship and access.
        boolean usable = drive != null && airship != null && !access.isFailure();
        List<WarpAnchor> visible = usable ? WarpValidator.destinations(level, player) : List.of();
        WarpNetworkRegistry networks = WarpNetworkRegistry.get(level);
        // Filter options come from the networks of the visible anchors, sorted by name and capped
        // for the packet.
        List<NetworkOption> offered = PacketLists.cap(
                NetworkFilter.options(
                        visible.stream().map(WarpAnchor::network).toList(), networks::nameOf),
                NetworkFilter.BY_NAME);
        // The applied filter is chosen from the offered options and the requested id, so it may be
        // null even when the client asked for one.
        UUID filter = NetworkFilter.applied(offered, wanted);
        List<WarpAnchor> listed = filter == null ? visible
                : visible.stream().filter(anchor -> filter.equals(anchor.network())).toList();
        // Quotes use the already filtered list, so the count excludes other networks.
        List<WarpQuote> available = usable ? WarpValidator.quote(level, listed, airship, tier, charge) : List.of();
        // Only a capped, nearest-usable-first subset is sent, while available.size() still travels
        // as the total, so the client can tell how many were left out.
        List<WarpQuote> quotes = PacketLists.cap(available, WarpQuote.NEAREST_USABLE_FIRST);
        traceChart(player, table, drive, airship, tier, access, available.size(), quotes,
                filter == null ? "all" : networks.nameOf(filter));
        WarpCourse course = drive == null ? null : drive.standingCourse();
        // The standing course is either a selected anchor or a fixed position.
        UUID selected = course != null && course.isAnchor() ? course.anchorId() : null;
        BlockPos fix = course != null && course.isFix() ? course.fix() : null;
        // Here course is non-null because fix is non-null; the flag marks a fix that lies in
        // another dimension.
        boolean fixElsewhere = fix != null && !course.fixIsIn(level.dimension());
        String label = course == null ? "" : course.label();
        AWNetwork.sendTo(player, new ClientboundAstrolabeChartPacket(
                table.getBlockPos(), tier.index(), charge, tier.maximumRange(),
                drive != null && airship != null ? WarpValidator.reach(airship, tier) : -2.0,
                airship == null || airship.name() == null ? "" : airship.name(),
                drive != null, access, selected, fix, fixElsewhere, label,
                course != null && course.holdAltitude(),
                available.size(), quotes, filter, offered));
    }

    /**
     * Limits how many quotes are written out in one trace line.
     */
    private static final int TRACED_QUOTES = 24;

    private static void traceChart(ServerPlayer player, AstrolabeBlockEntity table,
                                   @Nullable RiftDriveBlockEntity drive, @Nullable Airship airship,
                                   RiftDriveTier tier, WarpFailure access,
                                   int total, List<WarpQuote> quotes, String filter) {
        // Returning here skips all string building and the mass calculation when tracing is off.
        if (!Trace.enabled()) {
            return;
        }
        StringBuilder listed = new StringBuilder();
        int shown = Math.min(quotes.size(), TRACED_QUOTES);
        for (int i = 0; i < shown; i++) {
            WarpQuote quote = quotes.get(i);
            // A negative distance marks another dimension. Distances are rounded to the nearest 10
            // blocks and costs to whole percent, so 1234 blocks at cost 0.456 prints as 1230b and
            // 46%.
            listed.append(i == 0 ? "" : "; ").append('"').append(quote.name()).append("\" ")
                    .append(quote.distance() < 0
                            ? "other dimension"
                            : Math.round(quote.distance() / 10.0) * 10L + "b")
                    .append(' ').append(Math.round(quote.cost() * 100.0)).append("% ")
                    .append(quote.failure().isFailure() ? quote.failure().getSerializedName() : "ok");
        }
        // total counts every quote before capping. With 40 quotes and 24 shown, this appends "and
        // 16 more".
        if (total > shown) {
            listed.append("; and ").append(total - shown).append(" more");
        }
        double mass = airship == null ? 0.0 : WarpValidator.effectiveMass(airship);
        // Reach comes from the configured cost model at the airship's effective mass, or is the
        // tier's maximum range when there is no airship.
        double reach = airship == null ? tier.maximumRange() : WarpCost.fromConfig(tier).reach(mass);
        // The key combines the player UUID and the table's packed position, so each player and
        // table pair gets its own key. Mass is rounded to the nearest 100, and a negative reach
        // prints as NONE.
        Trace.changed("chart:" + player.getUUID() + "@" + table.getBlockPos().asLong(), "chart",
                "{} shown to {}: drive {} {} range {} mass {} (reach at that mass {})"
                        + " access {} filter={} - {} anchor(s): {}",
                Trace.pos(table.getBlockPos()), Trace.who(player),
                drive == null ? "none" : Trace.pos(drive.getBlockPos()), tier.getSerializedName(),
                Trace.blocks(tier.maximumRange()),
                airship == null ? "-" : Math.round(mass / 100.0) * 100L,
                reach < 0 ? "NONE" : Trace.blocks(reach), access.isFailure() ? access.getSerializedName() : "ok",
                filter, total, listed);
    }

    private static void sendPreview(ServerPlayer player, ServerLevel level, UUID anchorId) {
        // An unknown anchor, or one the player cannot see on their networks, is dropped without
        // any reply.
        WarpAnchor anchor = WarpAnchorRegistry.get(level).byId(anchorId);
        if (anchor == null || !anchor.isVisibleTo(player, WarpNetworkRegistry.get(level))) {
            return;
        }
        // If the anchor's dimension has no server level, nothing is sent.
        ServerLevel target = level.getServer().getLevel(anchor.dimension());
        if (target == null) {
            return;
        }
        // Nothing is sent here when PreviewHolds takes over the request.
        if (PreviewHolds.request(player, anchorId, target, anchor.pos())) {
            return;
        }
        // The reply carries the anchor id together with a ward probe of the surveyed destination,
        // made for this player's UUID.
        AWNetwork.sendTo(player, new ClientboundAstrolabeChartPacket.Preview(anchorId, WardScans.probe(target, DestinationSurvey.of(target, anchor.pos()), player.getUUID())));
    }
}
