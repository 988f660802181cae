/*
 * Carries a rift ward's edited settings from its screen to the server and applies them there.
 * Encoding sends at most the first 8 network names, and decoding rejects a count outside 0 to 8
 * and stores the names in an unmodifiable list. On the server thread the handler checks that the
 * sender is a server player within reach of a loaded ward block entity and is allowed to edit it,
 * then turns each name into a network id. Only when every non-blank name is found is the whole
 * edit applied to the ward and confirmed with a sound and message.
 */
package uk.co.quaronix.aerowarptics.network;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import uk.co.quaronix.aerowarptics.AWConfig;
import uk.co.quaronix.aerowarptics.AeroWarptics;
import uk.co.quaronix.aerowarptics.registry.AWSounds;
import uk.co.quaronix.aerowarptics.trace.Trace;
import uk.co.quaronix.aerowarptics.util.AWLang;
import uk.co.quaronix.aerowarptics.ward.RiftWardBlockEntity;
import uk.co.quaronix.aerowarptics.ward.WardMode;
import uk.co.quaronix.aerowarptics.warpnet.NetworkRules;
import uk.co.quaronix.aerowarptics.warpnet.WarpNetwork;
import uk.co.quaronix.aerowarptics.warpnet.WarpNetworkRegistry;

/**
 * The keeper's settings, handed back from the ward's screen: the radius, the policy (mode), the
 * networks' names, and the two switches.
 */
public record ServerboundConfigureWardPacket(
        BlockPos wardPos,
        int radius,
        WardMode mode,
        List<String> networks,
        boolean enabled,
        boolean selfTest
) implements CustomPacketPayload {
    public static final Type<ServerboundConfigureWardPacket> TYPE =
            new Type<>(AeroWarptics.id("configure_ward"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ServerboundConfigureWardPacket> STREAM_CODEC =
            StreamCodec.of(ServerboundConfigureWardPacket::encode, ServerboundConfigureWardPacket::decode);

    private static void encode(RegistryFriendlyByteBuf buf, ServerboundConfigureWardPacket packet) {
        buf.writeBlockPos(packet.wardPos);
        buf.writeVarInt(packet.radius);
        buf.writeVarInt(packet.mode.ordinal());
        // Names after the eighth are dropped quietly when sending, so this encoder never goes past
        // decode's limit; a list of 10 sends only the first 8.
        int count = Math.min(packet.networks.size(), 8);
        buf.writeVarInt(count);
        for (int i = 0; i < count; i++) {
            buf.writeUtf(packet.networks.get(i), 32);
        }
        buf.writeBoolean(packet.enabled);
        buf.writeBoolean(packet.selfTest);
    }

    private static ServerboundConfigureWardPacket decode(RegistryFriendlyByteBuf buf) {
        BlockPos pos = buf.readBlockPos();
        int radius = buf.readVarInt();
        WardMode mode = WardMode.byIndex(buf.readVarInt());
        int count = buf.readVarInt();
        // A count outside 0 to 8 throws, rejecting the packet before any name is read.
        if (count < 0 || count > 8) {
            throw new IllegalArgumentException("a ward naming " + count + " networks is out of range");
        }
        List<String> networks = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            networks.add(buf.readUtf(32));
        }
        boolean enabled = buf.readBoolean();
        boolean selfTest = buf.readBoolean();
        // List.copyOf leaves the record holding an unmodifiable list.
        return new ServerboundConfigureWardPacket(pos, radius, mode, List.copyOf(networks), enabled, selfTest);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(ServerboundConfigureWardPacket packet, IPayloadContext context) {
        // The body runs on the server thread, where the level and block entity are read and
        // changed.
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)
                    || !(player.level() instanceof ServerLevel level)) {
                return;
            }
            BlockPos pos = packet.wardPos();
            // The reach is the configured distance plus 4 blocks, compared squared; a setting of 8
            // allows a squared distance of 144.
            double reach = AWConfig.MAX_INTERACTION_DISTANCE.get() + 4.0;
            if (!level.isLoaded(pos) || player.blockPosition().distSqr(pos) > reach * reach) {
                return; // unloaded or out of reach: nothing happens
            }
            if (!(level.getBlockEntity(pos) instanceof RiftWardBlockEntity ward)) {
                return;
            }
            // Ownership is checked before any network name is looked up.
            if (!ward.mayEdit(player)) {
                Trace.log("ward", "{} may not set the ward at {}: it is {}'s",
                        Trace.who(player), Trace.pos(pos), ward.ownerName());
                AWLang.translate("message.ward_not_yours").sendStatus(player);
                return;
            }

            WarpNetworkRegistry registry = WarpNetworkRegistry.get(level);
            List<UUID> designations = new ArrayList<>();
            // Blank names are skipped, an unknown name aborts the whole edit, and repeats collapse
            // to one id in first-seen order, so the names A, blank, A yield a single id.
            for (String given : packet.networks()) {
                String name = NetworkRules.clean(given);
                if (name.isEmpty()) {
                    continue; // a blank line is not a designation
                }
                WarpNetwork network = registry.byName(name);
                if (network == null) {
                    Trace.log("ward", "{}'s edit of the ward at {} refused: no network is called \"{}\"",
                            Trace.who(player), Trace.pos(pos), name);
                    AWLang.translate("message.ward_no_such_network", name).sendStatus(player);
                    // Returning here leaves the ward wholly unchanged, even when earlier names
                    // were found.
                    return;
                }
                if (!designations.contains(network.id())) {
                    designations.add(network.id());
                }
            }

            // The radius and mode reach applyEdit exactly as decoded; this handler puts no range
            // check on the radius.
            ward.applyEdit(packet.radius(), packet.mode(), designations, packet.enabled(), packet.selfTest());

            // With a null player the sound goes to everyone nearby, the sender included.
            level.playSound(null, pos, AWSounds.ANCHOR_CONFIGURED.get(), SoundSource.BLOCKS, 0.7F, 0.8F);
            AWLang.translate("message.ward_saved").sendStatus(player);
        });
    }
}
