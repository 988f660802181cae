/*
 * Carries an astrolabe table's chart from server to client, and, as a nested record, the survey of
 * one anchor. Encode writes the record's fields in a fixed order, marking each nullable field with
 * a presence boolean and each list with a varint count. Decode reads them back in exactly that
 * order, so the two methods must change together. Both handlers queue their work onto the client's
 * main thread and pass the decoded packet to the client hooks.
 */
package uk.co.quaronix.aerowarptics.network;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.Nullable;

import uk.co.quaronix.aerowarptics.AeroWarptics;
import uk.co.quaronix.aerowarptics.astrolabe.DestinationSurvey;
import uk.co.quaronix.aerowarptics.client.AWClientHooks;
import uk.co.quaronix.aerowarptics.warp.WarpFailure;
import uk.co.quaronix.aerowarptics.warp.WarpQuote;
import uk.co.quaronix.aerowarptics.warpnet.NetworkOption;

/**
 * An astrolabe table's chart: the drive it steers and its charge and reach, the
 * ship, whether the player may use it, the standing course, and a quote per
 * listed anchor under the chosen network filter.
 *
 * @param reach  how far the ship can warp at its mass, or -2 with no drive or no ship
 * @param total  how many anchors were listed before the quotes were capped
 */
public record ClientboundAstrolabeChartPacket(BlockPos tablePos, int tier, float charge, double maximumRange,
                                              double reach, String shipName, boolean hasDrive, WarpFailure access,
                                              @Nullable UUID selected, @Nullable BlockPos fix, boolean fixElsewhere,
                                              String label, boolean holdAltitude, int total, List<WarpQuote> quotes,
                                              @Nullable UUID filter, List<NetworkOption> networks)
        implements CustomPacketPayload {

    public static final Type<ClientboundAstrolabeChartPacket> TYPE = new Type<>(AeroWarptics.id("astrolabe_chart"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundAstrolabeChartPacket> STREAM_CODEC =
            StreamCodec.of(ClientboundAstrolabeChartPacket::encode, ClientboundAstrolabeChartPacket::decode);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private static void encode(RegistryFriendlyByteBuf buf, ClientboundAstrolabeChartPacket p) {
        // This field order is the wire format: decode reads the same sequence, and any mismatch
        // shifts every later read.
        buf.writeBlockPos(p.tablePos);
        buf.writeVarInt(p.tier);
        buf.writeFloat(p.charge);
        buf.writeDouble(p.maximumRange);
        buf.writeDouble(p.reach);
        buf.writeUtf(p.shipName);
        buf.writeBoolean(p.hasDrive);
        // writeEnum sends the constant's ordinal, so reordering WarpFailure's constants changes
        // what a client reads for the same value.
        buf.writeEnum(p.access);
        // A nullable value goes out as a flag followed, only when present, by the value itself, so
        // an absent UUID costs a single byte.
        buf.writeBoolean(p.selected != null);
        if (p.selected != null) buf.writeUUID(p.selected);
        buf.writeBoolean(p.fix != null);
        if (p.fix != null) buf.writeBlockPos(p.fix);
        buf.writeBoolean(p.fixElsewhere);
        buf.writeUtf(p.label);
        buf.writeBoolean(p.holdAltitude);
        // total travels apart from the list size so the client can tell how many anchors existed
        // before the cap: for example, total 40 with 25 quotes means 15 were left out.
        buf.writeVarInt(p.total);
        buf.writeVarInt(p.quotes.size());
        // Each quote is written with its own codec, so the chart's format also depends on
        // WarpQuote's.
        for (WarpQuote quote : p.quotes) WarpQuote.STREAM_CODEC.encode(buf, quote);
        buf.writeBoolean(p.filter != null);
        if (p.filter != null) buf.writeUUID(p.filter);
        buf.writeVarInt(p.networks.size());
        for (NetworkOption option : p.networks) NetworkOption.STREAM_CODEC.encode(buf, option);
    }

    private static ClientboundAstrolabeChartPacket decode(RegistryFriendlyByteBuf buf) {
        BlockPos table = buf.readBlockPos();
        int tier = buf.readVarInt();
        float charge = buf.readFloat();
        double maximumRange = buf.readDouble();
        double reach = buf.readDouble();
        String ship = buf.readUtf();
        boolean hasDrive = buf.readBoolean();
        WarpFailure access = buf.readEnum(WarpFailure.class);
        UUID selected = buf.readBoolean() ? buf.readUUID() : null;
        BlockPos fix = buf.readBoolean() ? buf.readBlockPos() : null;
        boolean fixElsewhere = buf.readBoolean();
        String label = buf.readUtf();
        boolean hold = buf.readBoolean();
        int total = buf.readVarInt();
        // Both lists were capped by the server (PacketLists); a larger count is refused.
        int count = capped(buf.readVarInt());
        List<WarpQuote> quotes = new ArrayList<>(count);
        // Quotes are read one by one with WarpQuote's codec, in the order the server wrote them.
        for (int i = 0; i < count; i++) quotes.add(WarpQuote.STREAM_CODEC.decode(buf));
        UUID filter = buf.readBoolean() ? buf.readUUID() : null;
        // The network options are checked against the same limit as the quotes.
        int options = capped(buf.readVarInt());
        List<NetworkOption> networks = new ArrayList<>(options);
        for (int i = 0; i < options; i++) networks.add(NetworkOption.STREAM_CODEC.decode(buf));
        return new ClientboundAstrolabeChartPacket(table, tier, charge, maximumRange, reach, ship, hasDrive, access,
                selected, fix, fixElsewhere, label, hold, total, quotes, filter, networks);
    }

    /**
     * A negative count is refused as well as one above PacketLists.MAX, since readVarInt can yield
     * a negative int. Throwing fails the whole packet rather than producing a partial chart.
     */
    private static int capped(int count) {
        if (count < 0 || count > PacketLists.MAX) throw new IllegalArgumentException("astrolabe chart list of " + count);
        return count;
    }

    public static void handle(ClientboundAstrolabeChartPacket packet, IPayloadContext context) {
        // enqueueWork moves the hook onto the client's main thread instead of the thread the
        // payload was handled on.
        context.enqueueWork(() -> AWClientHooks.acceptAstrolabeChart(packet));
    }

    /** The ground round one anchor, answering a PREVIEW. */
    public record Preview(UUID anchorId, DestinationSurvey survey) implements CustomPacketPayload {

        public static final Type<Preview> TYPE = new Type<>(AeroWarptics.id("astrolabe_preview"));

        /**
         * The preview's wire form is the anchor id followed by the survey in its own codec's
         * encoding.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Preview> STREAM_CODEC = StreamCodec.of(
                (buf, p) -> {
                    buf.writeUUID(p.anchorId);
                    DestinationSurvey.STREAM_CODEC.encode(buf, p.survey);
                },
                buf -> new Preview(buf.readUUID(), DestinationSurvey.STREAM_CODEC.decode(buf)));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        public static void handle(Preview packet, IPayloadContext context) {
            // Like the chart, the preview reaches the client hooks on the main thread.
            context.enqueueWork(() -> AWClientHooks.acceptAstrolabePreview(packet));
        }
    }
}
