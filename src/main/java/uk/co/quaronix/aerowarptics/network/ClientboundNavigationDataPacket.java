/*
 * Packages what the client's rift navigation screen needs: the drive, its ship, its charge, the
 * player's access result and the destination quotes. of() builds the packet from values the caller
 * has already worked out. forLever() works out the access check and the quotes itself, then adds
 * the lever position and the destination that lever holds. encode and decode write and read the
 * same fields in the same order, and handle() passes the decoded packet to the client hooks on the
 * game thread.
 */
package uk.co.quaronix.aerowarptics.network;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.Nullable;

import uk.co.quaronix.aerowarptics.AeroWarptics;
import uk.co.quaronix.aerowarptics.airship.Airship;
import uk.co.quaronix.aerowarptics.client.AWClientHooks;
import uk.co.quaronix.aerowarptics.drive.RiftDriveBlockEntity;
import uk.co.quaronix.aerowarptics.warp.WarpFailure;
import uk.co.quaronix.aerowarptics.warp.WarpQuote;
import uk.co.quaronix.aerowarptics.warp.WarpValidator;

/**
 * What rift navigation shows: the drive, its ship, its charge, whether the player may use it, and a
 * quote per destination. Opened from a lever, it carries the lever and the destination it holds,
 * so a pick goes back to the lever as SELECT.
 */
public record ClientboundNavigationDataPacket(BlockPos drivePos, Optional<BlockPos> leverPos, String shipName,
                                              int tier, int state, float charge, WarpFailure access,
                                              List<WarpQuote> quotes, Optional<UUID> selected)
        implements CustomPacketPayload {

    /**
     * The payload's id on the wire; type() returns it, so this id and STREAM_CODEC have to stay
     * paired for the packet to be matched up.
     */
    public static final Type<ClientboundNavigationDataPacket> TYPE = new Type<>(AeroWarptics.id("navigation_data"));

    /**
     * encode and decode must keep the same field order: drive, lever flag and position, name,
     * tier, state, charge, access, quote count and quotes, selected flag and UUID. Any change to
     * one side breaks reading on the other.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundNavigationDataPacket> STREAM_CODEC =
            StreamCodec.of(ClientboundNavigationDataPacket::encode, ClientboundNavigationDataPacket::decode);

    /** Navigation for the drive itself. */
    public static ClientboundNavigationDataPacket of(RiftDriveBlockEntity drive, @Nullable Airship airship,
                                                     List<WarpQuote> quotes, WarpFailure access) {
        // Both optionals are empty, so the client sees the drive opened directly, with no lever to
        // send a pick back to. Tier goes as its index and state as its ordinal, so the client must
        // map them back with the same ordering. The quotes are sorted nearest-usable-first and cut
        // to PacketLists.MAX; for example, 300 quotes become the first 256 after the sort.
        return new ClientboundNavigationDataPacket(drive.getBlockPos(), Optional.empty(), shipName(airship),
                drive.tier().index(), drive.state().ordinal(), drive.charge(), access,
                PacketLists.cap(quotes, WarpQuote.NEAREST_USABLE_FIRST), Optional.empty());
    }

    /** Navigation opened from the lever at {@code leverPos}, with the destination it holds. */
    public static ClientboundNavigationDataPacket forLever(RiftDriveBlockEntity drive, ServerPlayer player,
                                                           BlockPos leverPos, @Nullable UUID destination) {
        // The airship may be null, in which case no quotes are worked out below.
        Airship airship = drive.airship();
        // The access result is sent even when it is a failure, so the screen can say why the
        // player is refused.
        WarpFailure access = WarpValidator.validatePlayer(player, drive);
        // Quotes are worked out only with a ship, a passing access check and a server level.
        // Otherwise the list is empty, and a refused player gets the failure with no destinations.
        List<WarpQuote> quotes = airship != null && !access.isFailure() && drive.getLevel() instanceof ServerLevel level
                ? WarpValidator.quoteAll(level, player, airship, drive.tier(), drive.charge()) : List.of();
        // Built through of() so the lever packet gets the same sort and cap.
        ClientboundNavigationDataPacket base = of(drive, airship, quotes, access);
        // The result is a copy of base with the lever filled in. A null destination becomes an
        // empty Optional, meaning the lever holds no pick yet.
        return new ClientboundNavigationDataPacket(base.drivePos, Optional.of(leverPos), base.shipName, base.tier,
                base.state, base.charge, access, base.quotes, Optional.ofNullable(destination));
    }

    /**
     * Gives an empty string for no ship or an unnamed ship, so encode always has a String to pass
     * to writeUtf.
     */
    private static String shipName(@Nullable Airship airship) {
        return airship == null || airship.name() == null ? "" : airship.name();
    }

    /**
     * Each Optional is written as a presence boolean, followed by its value only when present.
     */
    private static void encode(RegistryFriendlyByteBuf buf, ClientboundNavigationDataPacket p) {
        buf.writeBlockPos(p.drivePos);
        buf.writeBoolean(p.leverPos.isPresent());
        p.leverPos.ifPresent(buf::writeBlockPos);
        buf.writeUtf(p.shipName);
        buf.writeVarInt(p.tier);
        buf.writeVarInt(p.state);
        buf.writeFloat(p.charge);
        // writeEnum sends the ordinal, so both sides need the same WarpFailure constant order.
        buf.writeEnum(p.access);
        // The count goes first so decode knows how many quotes to read. Packets from of() or
        // forLever() carry at most PacketLists.MAX quotes.
        buf.writeVarInt(p.quotes.size());
        for (WarpQuote quote : p.quotes) WarpQuote.STREAM_CODEC.encode(buf, quote);
        buf.writeBoolean(p.selected.isPresent());
        p.selected.ifPresent(buf::writeUUID);
    }

    /**
     * Reads in exactly the order encode wrote. The booleans decide whether the lever position and
     * the selected UUID follow.
     */
    private static ClientboundNavigationDataPacket decode(RegistryFriendlyByteBuf buf) {
        BlockPos drive = buf.readBlockPos();
        Optional<BlockPos> lever = buf.readBoolean() ? Optional.of(buf.readBlockPos()) : Optional.empty();
        String ship = buf.readUtf();
        int tier = buf.readVarInt();
        int state = buf.readVarInt();
        float charge = buf.readFloat();
        WarpFailure access = buf.readEnum(WarpFailure.class);
        int count = buf.readVarInt();
        // Sized from the count read off the wire, before any quote is decoded.
        List<WarpQuote> quotes = new java.util.ArrayList<>(count);
        for (int i = 0; i < count; i++) quotes.add(WarpQuote.STREAM_CODEC.decode(buf));
        Optional<UUID> selected = buf.readBoolean() ? Optional.of(buf.readUUID()) : Optional.empty();
        return new ClientboundNavigationDataPacket(drive, lever, ship, tier, state, charge, access, quotes, selected);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Returns at once outside the client distribution, so the client-only hooks are never reached
     * on a dedicated server.
     */
    public static void handle(ClientboundNavigationDataPacket packet, IPayloadContext context) {
        if (FMLEnvironment.dist != Dist.CLIENT) return;
        // enqueueWork moves the screen opening off the network thread and onto the game thread.
        context.enqueueWork(() -> AWClientHooks.openNavigation(packet));
    }
}
