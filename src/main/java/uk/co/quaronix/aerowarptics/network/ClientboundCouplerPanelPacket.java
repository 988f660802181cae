/*
 * Snapshots the whole coupler panel on the server and carries it to the client as one payload.
 * STREAM_CODEC pairs encode and decode, which walk the fields in one fixed order: the scalar
 * coupler and keel figures, then three length-prefixed lists (rows, requests, nearby keels), then
 * the flagship and pending UUIDs, the slot and the notice. Before writing, names are cut to
 * NAME_LENGTH and lists to 256 entries, and decode accepts list lengths from 0 to 256, so the list
 * lengths encode writes always pass decode's check. On the client, handle queues the decoded
 * packet for AWClientHooks. withNotice lets the server reuse a built snapshot with a different
 * notice.
 */
package uk.co.quaronix.aerowarptics.network;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import uk.co.quaronix.aerowarptics.AeroWarptics;
import uk.co.quaronix.aerowarptics.client.AWClientHooks;
import uk.co.quaronix.aerowarptics.flotilla.CouplerRole;
import uk.co.quaronix.aerowarptics.flotilla.FlagshipStatus;
import uk.co.quaronix.aerowarptics.flotilla.StationStatus;

/**
 * Everything the coupler panel shows, sent from the server in one packet: the coupler itself, its
 * keel, the flotilla rows, waiting requests, nearby keels and an optional notice.
 *
 * <p>{@code notice} is a translation key, empty for none; {@code noticeArg} fills its argument.
 */
public record ClientboundCouplerPanelPacket(
        BlockPos couplerPos,
        CouplerRole role,
        boolean linked, boolean aboard,
        boolean maySteer, int tier, int essence, int capacity,
        String shipName,
        float tolerance,
        int status, int phase, String destination, float distance,
        int cap, boolean autoAccept, boolean beaconCallsAll, boolean sharedRift, int essenceNeeded,
        float width, float height, float length,
        boolean foldable,
        float charge, float radius,
        List<Row> rows,
        List<Request> requests,
        List<Nearby> nearby,
        UUID flagship,
        UUID pending,
        int slot,
        String notice,
        String noticeArg
) implements CustomPacketPayload {

    /** The all-zero UUID, standing in for "no keel". */
    public static final UUID NIL = new UUID(0L, 0L);

    /** Longest name sent over the wire. */
    public static final int NAME_LENGTH = 48;

    /** Longest notice key sent over the wire. */
    public static final int NOTICE_LENGTH = 64;

    /**
     * One escort as seen from the flagship: its offset from the coupler, its drift direction,
     * and its station figures.
     */
    public record Row(UUID coupler, String name,
                      float right, float up, float ahead,
                      float dRight, float dUp, float dAhead,
                      boolean contact,
                      float radius, int status, float drift, float charge, float harmony,
                      int tether) {

        /** The station status named by this row's index. */
        public StationStatus statusValue() {
            return StationStatus.byIndex(status);
        }
    }

    /** A keel asking to couple, with its distance from the coupler. */
    public record Request(UUID coupler, String name, float distance) {}

    /** A keel in reach, with the escorts it carries and its escort cap. */
    public record Nearby(UUID coupler, String name, float distance, int escorts, int cap) {

        /** Whether this keel's escorts already fill its cap; a negative cap means no limit. */
        public boolean full() {
            // Example: a cap of 4 with 4 escorts is full, a cap of 4 with 3 escorts is not, and a
            // cap of -1 is never full.
            return cap >= 0 && escorts >= cap;
        }
    }

    public static final Type<ClientboundCouplerPanelPacket> TYPE = new Type<>(AeroWarptics.id("coupler_panel"));
    /**
     * encode is wrapped in a lambda and decode is a method reference, but both are the private
     * statics below and must stay in step, field for field.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundCouplerPanelPacket> STREAM_CODEC =
            StreamCodec.of((buf, p) -> encode(buf, p), ClientboundCouplerPanelPacket::decode);

    /**
     * stationStatus reads this same status int, so the packet carries a single status index and
     * the caller picks whichever view fits the coupler's role.
     */
    public FlagshipStatus flagshipStatus() {
        return FlagshipStatus.byIndex(this.status);
    }

    public StationStatus stationStatus() {
        return StationStatus.byIndex(this.status);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Null becomes empty and anything past NAME_LENGTH characters is dropped, so a 60-character
     * name goes out as its first 48 and stays within the limit given to writeUtf. The same cut is
     * used for every name-like string, including destination and noticeArg.
     */
    private static String cut(String name) {
        String s = name == null ? "" : name;
        return s.length() > NAME_LENGTH ? s.substring(0, NAME_LENGTH) : s;
    }

    /**
     * The write order here is the wire format: decode reads the same fields in the same order and
     * with the same types, so adding or moving a field means changing both methods. Most ints go
     * as VarInts, except Row.tether, which goes as a fixed four-byte int and must be read back
     * with readInt.
     */
    private static void encode(RegistryFriendlyByteBuf buf, ClientboundCouplerPanelPacket p) {
        buf.writeBlockPos(p.couplerPos);
        buf.writeEnum(p.role);
        buf.writeBoolean(p.linked);
        buf.writeBoolean(p.aboard);
        buf.writeBoolean(p.maySteer);
        buf.writeVarInt(p.tier);
        buf.writeVarInt(p.essence);
        buf.writeVarInt(p.capacity);
        buf.writeUtf(cut(p.shipName), NAME_LENGTH);
        buf.writeFloat(p.tolerance);
        buf.writeVarInt(p.status);
        buf.writeVarInt(p.phase);
        buf.writeUtf(cut(p.destination), NAME_LENGTH);
        buf.writeFloat(p.distance);
        buf.writeVarInt(p.cap);
        buf.writeBoolean(p.autoAccept);
        buf.writeBoolean(p.beaconCallsAll);
        buf.writeBoolean(p.sharedRift);
        buf.writeVarInt(p.essenceNeeded);
        buf.writeFloat(p.width);
        buf.writeFloat(p.height);
        buf.writeFloat(p.length);
        buf.writeBoolean(p.foldable);
        buf.writeFloat(p.charge);
        buf.writeFloat(p.radius);
        // A list of more than 256 entries is sent as its first 256, which matches the bound that
        // count enforces when decoding.
        List<Row> rows = capped(p.rows);
        buf.writeVarInt(rows.size());
        for (Row r : rows) {
            buf.writeUUID(r.coupler);
            buf.writeUtf(cut(r.name), NAME_LENGTH);
            buf.writeFloat(r.right);
            buf.writeFloat(r.up);
            buf.writeFloat(r.ahead);
            buf.writeFloat(r.dRight);
            buf.writeFloat(r.dUp);
            buf.writeFloat(r.dAhead);
            buf.writeBoolean(r.contact);
            buf.writeFloat(r.radius);
            buf.writeVarInt(r.status);
            buf.writeFloat(r.drift);
            buf.writeFloat(r.charge);
            buf.writeFloat(r.harmony);
            buf.writeInt(r.tether);
        }
        List<Request> requests = capped(p.requests);
        buf.writeVarInt(requests.size());
        for (Request r : requests) {
            buf.writeUUID(r.coupler);
            buf.writeUtf(cut(r.name), NAME_LENGTH);
            buf.writeFloat(r.distance);
        }
        List<Nearby> nearby = capped(p.nearby);
        buf.writeVarInt(nearby.size());
        for (Nearby n : nearby) {
            buf.writeUUID(n.coupler);
            buf.writeUtf(cut(n.name), NAME_LENGTH);
            buf.writeFloat(n.distance);
            buf.writeVarInt(n.escorts);
            buf.writeVarInt(n.cap);
        }
        buf.writeUUID(p.flagship);
        buf.writeUUID(p.pending);
        buf.writeVarInt(p.slot);
        // The notice key is not shortened: a key longer than NOTICE_LENGTH is replaced by the
        // empty string, meaning no notice, since a shortened key would name a different
        // translation.
        String notice = p.notice == null ? "" : p.notice;
        buf.writeUtf(notice.length() > NOTICE_LENGTH ? "" : notice, NOTICE_LENGTH);
        buf.writeUtf(cut(p.noticeArg), NAME_LENGTH);
    }

    /**
     * Java evaluates constructor arguments left to right, which is what lets the Row, Request and
     * Nearby constructors and the final constructor call read straight off the buffer in encode's
     * order; reordering those arguments would misread the stream.
     */
    private static ClientboundCouplerPanelPacket decode(RegistryFriendlyByteBuf buf) {
        BlockPos pos = buf.readBlockPos();
        CouplerRole role = buf.readEnum(CouplerRole.class);
        boolean linked = buf.readBoolean();
        boolean aboard = buf.readBoolean();
        boolean maySteer = buf.readBoolean();
        int tier = buf.readVarInt();
        int essence = buf.readVarInt();
        int capacity = buf.readVarInt();
        String name = buf.readUtf(NAME_LENGTH);
        float tolerance = buf.readFloat();
        int status = buf.readVarInt();
        int phase = buf.readVarInt();
        String destination = buf.readUtf(NAME_LENGTH);
        float distance = buf.readFloat();
        int cap = buf.readVarInt();
        boolean autoAccept = buf.readBoolean();
        boolean beaconCallsAll = buf.readBoolean();
        boolean sharedRift = buf.readBoolean();
        int essenceNeeded = buf.readVarInt();
        float width = buf.readFloat();
        float height = buf.readFloat();
        float length = buf.readFloat();
        boolean foldable = buf.readBoolean();
        float charge = buf.readFloat();
        float radius = buf.readFloat();
        // count throws before the list is allocated, so a bad length read off the wire never sizes
        // an ArrayList.
        int rowCount = count(buf);
        List<Row> rows = new ArrayList<>(rowCount);
        for (int i = 0; i < rowCount; i++) {
            rows.add(new Row(buf.readUUID(), buf.readUtf(NAME_LENGTH), buf.readFloat(),
                    buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readFloat(),
                    buf.readFloat(), buf.readBoolean(), buf.readFloat(), buf.readVarInt(),
                    buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readInt()));
        }
        int requestCount = count(buf);
        List<Request> requests = new ArrayList<>(requestCount);
        for (int i = 0; i < requestCount; i++) {
            requests.add(new Request(buf.readUUID(), buf.readUtf(NAME_LENGTH), buf.readFloat()));
        }
        int nearbyCount = count(buf);
        List<Nearby> nearby = new ArrayList<>(nearbyCount);
        for (int i = 0; i < nearbyCount; i++) {
            nearby.add(new Nearby(buf.readUUID(), buf.readUtf(NAME_LENGTH),
                    buf.readFloat(), buf.readVarInt(), buf.readVarInt()));
        }
        // List.copyOf makes the three lists unmodifiable. The trailing readUUID, readUUID,
        // readVarInt, readUtf and readUtf calls consume flagship, pending, slot, notice and
        // noticeArg, in that order.
        return new ClientboundCouplerPanelPacket(pos, role, linked, aboard, maySteer, tier, essence,
                capacity, name, tolerance, status, phase, destination, distance, cap, autoAccept,
                beaconCallsAll, sharedRift, essenceNeeded, width, height, length, foldable, charge, radius,
                List.copyOf(rows), List.copyOf(requests), List.copyOf(nearby), buf.readUUID(),
                buf.readUUID(), buf.readVarInt(), buf.readUtf(NOTICE_LENGTH), buf.readUtf(NAME_LENGTH));
    }

    /**
     * Bounds a list length read off the wire before it sizes an {@code ArrayList}.
     */
    private static int count(RegistryFriendlyByteBuf buf) {
        int count = buf.readVarInt();
        // Example: a length of 300 or -1 throws, while anything from 0 to 256 inclusive passes.
        // This limit must match the one in capped.
        if (count < 0 || count > 256) {
            throw new IllegalArgumentException("coupler panel lists " + count + " rows");
        }
        return count;
    }

    /** Trims lists sent by the encoder to the length {@link #count} accepts. */
    private static <T> List<T> capped(List<T> rows) {
        // subList gives a view of the first 256 entries rather than a copy; encode only iterates
        // it.
        return rows.size() > 256 ? rows.subList(0, 256) : rows;
    }

    public static void handle(ClientboundCouplerPanelPacket packet, IPayloadContext ctx) {
        // On a dedicated server the handler returns at once, so AWClientHooks is never called
        // there.
        if (FMLEnvironment.dist != Dist.CLIENT) {
            return;
        }
        // enqueueWork defers the hand-off to the main game thread, away from the network thread
        // that decoded the packet.
        ctx.enqueueWork(() -> AWClientHooks.acceptCouplerPanel(packet));
    }

    /** This packet with a fresh {@code notice} stamped on, the rest of its figures untouched. */
    public ClientboundCouplerPanelPacket withNotice(String key, String arg) {
        // The lists are passed by reference, so the new packet shares them with this one. A null
        // key or arg becomes empty, and the notice length check still happens later, in encode.
        return new ClientboundCouplerPanelPacket(this.couplerPos, this.role, this.linked, this.aboard,
                this.maySteer, this.tier, this.essence, this.capacity, this.shipName, this.tolerance, this.status,
                this.phase, this.destination, this.distance, this.cap, this.autoAccept, this.beaconCallsAll,
                this.sharedRift, this.essenceNeeded, this.width, this.height, this.length, this.foldable,
                this.charge, this.radius, this.rows, this.requests, this.nearby, this.flagship, this.pending,
                this.slot, key == null ? "" : key, arg == null ? "" : arg);
    }
}
