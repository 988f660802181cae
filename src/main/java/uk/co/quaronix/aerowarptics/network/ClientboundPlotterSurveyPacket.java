/*
 * Carries a plotter's block position and its survey from the server to the client. The stream
 * codec writes the position first and then passes the survey to PlotterSurvey's own codec. The
 * decoder reads them back in that same order, so encode and decode must change together. On
 * arrival, handle queues the decoded packet through the payload context, and only then does
 * AWClientHooks.acceptPlotterSurvey receive it.
 */
package uk.co.quaronix.aerowarptics.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import uk.co.quaronix.aerowarptics.AeroWarptics;
import uk.co.quaronix.aerowarptics.client.AWClientHooks;
import uk.co.quaronix.aerowarptics.plotter.PlotterSurvey;

/**
 * A plotter's survey, sent to the client together with the plotter's position.
 */
public record ClientboundPlotterSurveyPacket(BlockPos plotter, PlotterSurvey survey) implements CustomPacketPayload {
    /**
     * The id under which this payload is known on the wire. The payload registered under it must
     * also use STREAM_CODEC.
     */
    public static final Type<ClientboundPlotterSurveyPacket> TYPE =
            new Type<>(AeroWarptics.id("plotter_survey"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundPlotterSurveyPacket> STREAM_CODEC =
            StreamCodec.of((buf, packet) -> encode(buf, packet), ClientboundPlotterSurveyPacket::decode);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private static void encode(RegistryFriendlyByteBuf buf, ClientboundPlotterSurveyPacket packet) {
        buf.writeBlockPos(packet.plotter);
        PlotterSurvey.STREAM_CODEC.encode(buf, packet.survey);
    }

    private static ClientboundPlotterSurveyPacket decode(RegistryFriendlyByteBuf buf) {
        return new ClientboundPlotterSurveyPacket(buf.readBlockPos(), PlotterSurvey.STREAM_CODEC.decode(buf));
    }

    public static void handle(ClientboundPlotterSurveyPacket packet, IPayloadContext context) {
        // enqueueWork defers the hook to the main thread instead of running it where the packet
        // was decoded.
        context.enqueueWork(() -> AWClientHooks.acceptPlotterSurvey(packet));
    }
}
