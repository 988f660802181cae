/*
 * Carries a berth panel's request from client to server and carries it out there. The codec writes
 * the position, the action's ordinal and then every setting in a fixed order, and decode reads
 * them back in that same order, falling back to SAVE or ANYONE on an out-of-range ordinal. On the
 * server, handle queues the work onto the server thread and drops the request unless the sender is
 * a server player within reach of a loaded berth panel that holds a berth. It then hands off to
 * save, castOff or relink, each of which checks the sender's right to the berth before changing
 * anything and answers with a status message.
 */
package uk.co.quaronix.aerowarptics.network;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import uk.co.quaronix.aerowarptics.AWConfig;
import uk.co.quaronix.aerowarptics.AeroWarptics;
import uk.co.quaronix.aerowarptics.airship.Airship;
import uk.co.quaronix.aerowarptics.anchor.WarpAnchor;
import uk.co.quaronix.aerowarptics.berth.Berth;
import uk.co.quaronix.aerowarptics.berth.BerthBlockEntity;
import uk.co.quaronix.aerowarptics.berth.BerthReserve;
import uk.co.quaronix.aerowarptics.berth.BerthRules;
import uk.co.quaronix.aerowarptics.berth.Berths;
import uk.co.quaronix.aerowarptics.registry.AWSounds;
import uk.co.quaronix.aerowarptics.trace.Trace;
import uk.co.quaronix.aerowarptics.util.AWLang;
import uk.co.quaronix.aerowarptics.warpnet.NetworkRules;
import uk.co.quaronix.aerowarptics.warpnet.WarpNetwork;
import uk.co.quaronix.aerowarptics.warpnet.WarpNetworkRegistry;

/**
 * Handed down by the berth panel: save the setting, cast off, or re-link the berth. Every action
 * is held to its keeper before any of it bites.
 */
public record ServerboundBerthPacket(
        BlockPos pos,
        Action action,
        String name, int offsetX, int offsetY, int offsetZ,
        int length, int width, int height, int yaw, int priority,
        boolean enabled, boolean sternFirst, boolean tractor,
        BerthReserve reserve,
        String network
) implements CustomPacketPayload {
    /**
     * Identifies this payload on the wire; type() returns it for every instance.
     */
    public static final Type<ServerboundBerthPacket> TYPE = new Type<>(AeroWarptics.id("berth"));

    /** What the keeper is asking of the berth at {@link #pos}. */
    public enum Action {
        /** Save the panel's whole settings. */
        SAVE,
        /** Cast the ship off where she lies. */
        CAST_OFF,
        /** Look again for the anchor that mans the berth. */
        RELINK;

        /**
         * Maps a wire ordinal back to an Action, so anything outside 0 to 2 (say -1 or 7) becomes
         * SAVE, which still has to pass the edit check in save.
         */
        static Action byIndex(int index) {
            return index >= 0 && index < values().length ? values()[index] : SAVE;
        }
    }

    /**
     * encode and decode must handle the fields in the same order with the same string limits, so a
     * new component has to go into both at the same position.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ServerboundBerthPacket> STREAM_CODEC =
            StreamCodec.of(ServerboundBerthPacket::encode, ServerboundBerthPacket::decode);

    /** An order carrying none of a full save's settings. */
    public static ServerboundBerthPacket order(BlockPos pos, Action action) {
        // Fills every setting with zero, false, ANYONE or an empty string; only save reads those
        // fields, so castOff and relink never look at them.
        return new ServerboundBerthPacket(pos, action,
                "", 0, 0, 0, 0, 0, 0, 0, 0, false, false, false, BerthReserve.ANYONE, "");
    }

    private static void encode(RegistryFriendlyByteBuf buf, ServerboundBerthPacket packet) {
        buf.writeBlockPos(packet.pos);
        buf.writeVarInt(packet.action.ordinal());
        // Both the name and the network are capped at 32 characters: writeUtf refuses a longer
        // string when sending, and readUtf(32) enforces the same cap on receipt.
        buf.writeUtf(packet.name, 32);
        buf.writeVarInt(packet.offsetX);
        buf.writeVarInt(packet.offsetY);
        buf.writeVarInt(packet.offsetZ);
        buf.writeVarInt(packet.length);
        buf.writeVarInt(packet.width);
        buf.writeVarInt(packet.height);
        buf.writeVarInt(packet.yaw);
        buf.writeVarInt(packet.priority);
        buf.writeBoolean(packet.enabled);
        buf.writeBoolean(packet.sternFirst);
        buf.writeBoolean(packet.tractor);
        // The reserve travels as its ordinal, and decode checks that ordinal's range.
        buf.writeVarInt(packet.reserve.ordinal());
        buf.writeUtf(packet.network, 32);
    }

    private static ServerboundBerthPacket decode(RegistryFriendlyByteBuf buf) {
        BlockPos pos = buf.readBlockPos();
        Action action = Action.byIndex(buf.readVarInt());
        String name = buf.readUtf(32);
        int offsetX = buf.readVarInt();
        int offsetY = buf.readVarInt();
        int offsetZ = buf.readVarInt();
        int length = buf.readVarInt();
        int width = buf.readVarInt();
        int height = buf.readVarInt();
        int yaw = buf.readVarInt();
        int priority = buf.readVarInt();
        boolean enabled = buf.readBoolean();
        boolean sternFirst = buf.readBoolean();
        boolean tractor = buf.readBoolean();
        int ordinal = buf.readVarInt();
        BerthReserve[] reserves = BerthReserve.values();
        // An ordinal outside the enum's range falls back to ANYONE, the same reserve that order()
        // fills in.
        BerthReserve reserve = ordinal >= 0 && ordinal < reserves.length
                ? reserves[ordinal] : BerthReserve.ANYONE;
        String network = buf.readUtf(32);
        return new ServerboundBerthPacket(pos, action, name,
                offsetX, offsetY, offsetZ, length, width, height, yaw, priority,
                enabled, sternFirst, tractor, reserve, network);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(ServerboundBerthPacket packet, IPayloadContext context) {
        // The body runs on the server thread rather than the network thread, so the level and
        // block entity are read and changed there.
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player) || !(player.level() instanceof ServerLevel level)) {
                return;
            }
            BlockPos pos = packet.pos();
            // The configured distance plus 4 blocks of slack, compared squared with distSqr; a
            // setting of 8 gives 12, so a squared distance of up to 144 passes.
            double reach = AWConfig.MAX_INTERACTION_DISTANCE.get() + 4.0;
            if (!level.isLoaded(pos) || player.blockPosition().distSqr(pos) > reach * reach) {
                return; // unloaded or out of reach: nothing happens
            }
            // A panel with no berth yet is also ignored without any message to the player.
            if (!(level.getBlockEntity(pos) instanceof BerthBlockEntity panel) || panel.berth() == null) {
                return;
            }
            Berth berth = panel.berth();
            MinecraftServer server = level.getServer();
            // Every Action has a branch; the settings fields of the packet matter only to SAVE.
            switch (packet.action()) {
                case SAVE -> save(level, player, panel, berth, packet);
                case CAST_OFF -> castOff(server, level, player, panel, berth);
                case RELINK -> relink(level, player, panel, berth);
            }
        });
    }

    /** Take the moored ship out of her berth, at her keeper's word. */
    private static void castOff(MinecraftServer server, ServerLevel level, ServerPlayer player,
                                BerthBlockEntity panel, Berth berth) {
        // Only a berth that holds a ship can be cast off.
        if (!berth.state().holds()) {
            return;
        }
        // aboard is null when the player is on no airship; otherwise the player counts as crew if
        // any member of that ship's vessel is one the berth concerns.
        Airship aboard = Airship.aboard(player);
        boolean crew = aboard != null && aboard.vessel().stream()
                .anyMatch(member -> berth.concerns(member.uuid()));
        // Either the right to edit the panel or being crew is enough; a player with neither is
        // refused, and the refusal is traced with the owner's name.
        if (!panel.mayEdit(player) && !crew) {
            Trace.log("berth", "{} may not cast off at the berth at {}: it is {}'s and they are not aboard",
                    Trace.who(player), Trace.pos(berth.pos()), berth.ownerName());
            AWLang.translate("message.berth_not_yours").sendStatus(player);
            return;
        }
        // The reason handed to Berths.castOff names the player and the panel.
        Berths.castOff(server, berth, Trace.who(player) + " cast it off at the panel");
        AWLang.translate("message.berth_cast_off").sendStatus(player);
    }

    /** Ask for the anchor again: the owner, or whoever a free berth may fall to. */
    private static void relink(ServerLevel level, ServerPlayer player,
                               BerthBlockEntity panel, Berth berth) {
        // Unlike cast-off, being aboard grants nothing here; only a player who may edit the panel
        // can relink it.
        if (!panel.mayEdit(player)) {
            AWLang.translate("message.berth_not_yours").sendStatus(player);
            return;
        }
        // For a berth with no owner the anchor search is made with the requester's UUID instead of
        // the owner's.
        UUID owner = berth.owner() != null ? berth.owner() : player.getUUID();
        WarpAnchor anchor = Berths.nearestAnchor(level, berth.pos(), owner);
        // No anchor found: the berth is left as it was and the message quotes the configured link
        // reach.
        if (anchor == null) {
            AWLang.translate("gui.berth.placed_unlinked", AWConfig.BERTH_LINK_REACH.get())
                    .sendStatus(player);
            return;
        }
        // Replaces the panel's berth with a copy that points at the found anchor's id.
        panel.take(panel.berth().withAnchor(anchor.id()));
        AWLang.translate("gui.berth.placed_linked", anchor.displayName()).sendStatus(player);
    }

    private static void save(ServerLevel level, ServerPlayer player,
                             BerthBlockEntity panel, Berth berth, ServerboundBerthPacket packet) {
        // The edit right is checked before any setting or network name is looked at.
        if (!panel.mayEdit(player)) {
            Trace.log("berth", "{} may not set the berth at {}: it is {}'s",
                    Trace.who(player), Trace.pos(berth.pos()), berth.ownerName());
            AWLang.translate("message.berth_not_yours").sendStatus(player);
            return;
        }

        // A berth is reserved for a network by naming it; an unknown name is refused here.
        UUID network = null;
        // Only the NETWORK reserve reads the network text; for any other reserve the network id
        // stays null, whatever text was sent.
        if (packet.reserve() == BerthReserve.NETWORK) {
            String name = NetworkRules.clean(packet.network());
            // A name that is empty after cleaning counts as unknown and is refused like any other
            // unknown name.
            WarpNetwork named = name.isEmpty() ? null : WarpNetworkRegistry.get(level).byName(name);
            if (named == null) {
                Trace.log("berth", "{}'s edit of the berth at {} refused: no network is called \"{}\"",
                        Trace.who(player), Trace.pos(berth.pos()), name);
                AWLang.translate("message.berth_no_such_network", name).sendStatus(player);
                return;
            }
            // An operator may; anyone else must belong to the network they name.
            if (!WarpNetworkRegistry.get(level).isMember(named.id(), player.getUUID())
                    && !player.hasPermissions(2)) {
                Trace.log("berth", "{}'s edit of the berth at {} refused: they are not in \"{}\"",
                        Trace.who(player), Trace.pos(berth.pos()), name);
                AWLang.translate("message.berth_not_in_network", named.name()).sendStatus(player);
                return;
            }
            // The berth keeps the network's id, not the name the player typed.
            network = named.id();
        }

        // The sizes are fitted to the configured maximums.
        Berth updated = berth.withSettings(packet.name(),
                packet.offsetX(), packet.offsetY(), packet.offsetZ(),
                BerthRules.size(packet.length(), AWConfig.BERTH_MAX_LENGTH.get()),
                BerthRules.size(packet.width(), AWConfig.BERTH_MAX_WIDTH.get()),
                BerthRules.size(packet.height(), AWConfig.BERTH_MAX_HEIGHT.get()),
                packet.yaw(), packet.priority(), packet.enabled(),
                packet.sternFirst(), packet.tractor(), packet.reserve(), network);
        // Berths.changed is given both the old berth and the new one.
        Berths.changed(level.getServer(), berth, updated);
        // With a null player the sound goes to everyone nearby, the sender included.
        level.playSound(null, berth.pos(), AWSounds.ANCHOR_CONFIGURED.get(), SoundSource.BLOCKS, 0.7F, 0.8F);
        AWLang.translate("message.berth_saved").sendStatus(player);
    }
}
