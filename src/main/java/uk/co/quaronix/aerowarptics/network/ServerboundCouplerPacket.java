package uk.co.quaronix.aerowarptics.network;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.Nullable;

import uk.co.quaronix.aerowarptics.AWConfig;
import uk.co.quaronix.aerowarptics.AeroWarptics;
import uk.co.quaronix.aerowarptics.airship.Airship;
import uk.co.quaronix.aerowarptics.flotilla.CouplerNotice;
import uk.co.quaronix.aerowarptics.flotilla.CouplerPanels;
import uk.co.quaronix.aerowarptics.flotilla.CouplerRole;
import uk.co.quaronix.aerowarptics.flotilla.JoinResult;
import uk.co.quaronix.aerowarptics.flotilla.RiftCouplerBlockEntity;

/**
 * Every flotilla desk action sent to the server. The client sends an {@link Action}, the block
 * entity carries it out, and the server answers with the refreshed panel.
 */
public record ServerboundCouplerPacket(
        BlockPos couplerPos,
        Action action,
        UUID target,
        float right,
        float up,
        float ahead,
        boolean flag,
        String text
) implements CustomPacketPayload {

    /**
     * writeEnum sends the ordinal, so reordering, inserting or removing constants changes what
     * existing clients' bytes decode to. Add new actions at the end.
     */
    public enum Action {
        /** Ask only for the panel; change nothing. */
        OPEN,
        /** {@code flag} selects flagship, otherwise escort. */
        SET_ROLE,
        TAKE_STATION,
        BREAK_OFF,
        /** {@code target} is the escort. */
        ACCEPT,
        /** {@code target} is the escort. */
        REFUSE,
        /** {@code target} is the escort. */
        CAST_OFF,
        /** {@code target} is the escort, right/up/ahead the new slot. */
        MOVE_SLOT,
        /** {@code flag} is on or off. */
        AUTO_ACCEPT,
        /** {@code flag} is on or off. */
        BEACON_CALLS_ALL,
        SOUND_STATIONS,
        FOLD,
        /** {@code text} is the new name. */
        RENAME,
        /** {@code flag} is on or off. */
        SHARED_RIFT,
        STAND_DOWN,
        SLOT_HERE
    }

    /** Sent in place of a missing target. */
    private static final UUID NIL = new UUID(0L, 0L);

    public static final CustomPacketPayload.Type<ServerboundCouplerPacket> TYPE =
            new CustomPacketPayload.Type<>(AeroWarptics.id("coupler"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ServerboundCouplerPacket> STREAM_CODEC =
            StreamCodec.of(ServerboundCouplerPacket::encode, ServerboundCouplerPacket::decode);

    public static ServerboundCouplerPacket open(BlockPos pos) {
        return of(pos, Action.OPEN, NIL, false);
    }

    public static ServerboundCouplerPacket of(BlockPos pos, Action action, @Nullable UUID target, boolean flag) {
        // The slot offsets are zero and the text is empty, so every field is non-null on the wire.
        return new ServerboundCouplerPacket(pos, action, target == null ? NIL : target, 0, 0, 0, flag, "");
    }

    public static ServerboundCouplerPacket moveSlot(BlockPos pos, UUID escort, float right, float up, float ahead) {
        return new ServerboundCouplerPacket(pos, Action.MOVE_SLOT, escort, right, up, ahead, false, "");
    }

    public static ServerboundCouplerPacket rename(BlockPos pos, String name) {
        return new ServerboundCouplerPacket(pos, Action.RENAME, NIL, 0, 0, 0, false, name);
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Field order here must match decode exactly; the format has no tags or length prefix beyond
     * the string.
     */
    private static void encode(RegistryFriendlyByteBuf buf, ServerboundCouplerPacket pkt) {
        buf.writeBlockPos(pkt.couplerPos);
        buf.writeEnum(pkt.action);
        buf.writeUUID(pkt.target == null ? NIL : pkt.target);
        buf.writeFloat(pkt.right);
        buf.writeFloat(pkt.up);
        buf.writeFloat(pkt.ahead);
        buf.writeBoolean(pkt.flag);
        // Names longer than 64 characters make the write throw instead of being cut short, and
        // decode rejects them the same way.
        buf.writeUtf(pkt.text == null ? "" : pkt.text, 64);
    }

    private static ServerboundCouplerPacket decode(RegistryFriendlyByteBuf buf) {
        return new ServerboundCouplerPacket(
                buf.readBlockPos(),
                buf.readEnum(Action.class),
                buf.readUUID(),
                buf.readFloat(),
                buf.readFloat(),
                buf.readFloat(),
                buf.readBoolean(),
                buf.readUtf(64));
    }

    public static void handle(ServerboundCouplerPacket pkt, IPayloadContext ctx) {
        // Runs on the server thread, because the level and block entity may only be touched there.
        ctx.enqueueWork(() -> {
            // Payloads without a server-side player, or outside a server level, are dropped
            // without a reply.
            if (!(ctx.player() instanceof ServerPlayer sp) || !(sp.level() instanceof ServerLevel level)) return;
            RiftCouplerBlockEntity coupler = resolve(sp, level, pkt.couplerPos);
            if (coupler == null) return;

            @Nullable UUID target = pkt.target;
            // A switch expression over the enum must cover every constant, so a new Action will
            // not compile until it gets a case here.
            CouplerNotice notice = switch (pkt.action) {
                case OPEN -> CouplerNotice.NONE;
                case SET_ROLE -> {
                    coupler.setRole(sp, pkt.flag ? CouplerRole.FLAGSHIP : CouplerRole.ESCORT);
                    yield CouplerNotice.NONE;
                }
                case TAKE_STATION -> feedback(coupler.takeStation(sp, target));
                case BREAK_OFF -> {
                    coupler.breakOff(sp);
                    yield CouplerNotice.NONE;
                }
                case ACCEPT -> feedback(coupler.accept(sp, target));
                case REFUSE -> {
                    coupler.refuse(sp, target);
                    yield CouplerNotice.NONE;
                }
                case CAST_OFF -> {
                    coupler.castOff(sp, target);
                    yield CouplerNotice.NONE;
                }
                // moveSlot and slotWhereItIs return their own notice, unlike the void actions that
                // yield NONE.
                case MOVE_SLOT -> coupler.moveSlot(sp, target, pkt.right, pkt.up, pkt.ahead);
                case AUTO_ACCEPT -> {
                    coupler.setAutoAccept(sp, pkt.flag);
                    yield CouplerNotice.NONE;
                }
                case BEACON_CALLS_ALL -> {
                    coupler.setBeaconCallsAll(sp, pkt.flag);
                    yield CouplerNotice.NONE;
                }
                case SOUND_STATIONS -> {
                    coupler.soundStations(sp);
                    yield CouplerNotice.NONE;
                }
                case FOLD -> {
                    coupler.fold(sp, pkt.flag);
                    yield CouplerNotice.NONE;
                }
                // A refused name still gets a panel, with the refusal notice attached.
                case RENAME -> coupler.rename(sp, pkt.text)
                        ? CouplerNotice.NONE
                        : CouplerNotice.of("flotilla.name_refused");
                case SHARED_RIFT -> {
                    coupler.setSharedRift(sp, pkt.flag);
                    yield CouplerNotice.NONE;
                }
                case STAND_DOWN -> {
                    coupler.standDown(sp);
                    yield CouplerNotice.NONE;
                }
                case SLOT_HERE -> coupler.slotWhereItIs(sp, target);
            };
            // Answer with the refreshed panel and whatever notice the action produced.
            CouplerPanels.sendTo(sp, coupler, notice);
        });
    }

    private static CouplerNotice feedback(JoinResult result) {
        return CouplerNotice.of(result.translationKey());
    }

    /**
     * Fetch the coupler a payload names, or nothing if it cannot be trusted. The position must be
     * loaded, hold a coupler, and lie within the configured interaction distance (plus two blocks)
     * of the sender.
     */
    @Nullable
    private static RiftCouplerBlockEntity resolve(ServerPlayer sp, ServerLevel level, BlockPos pos) {
        // Checked first so a client-chosen position cannot cause a chunk to be loaded just to look
        // it up.
        if (!level.isLoaded(pos)) return null;
        if (!(level.getBlockEntity(pos) instanceof RiftCouplerBlockEntity coupler)) return null;

        // Squared distances avoid a square root: with a configured distance of 8, reach is 10 and
        // the limit is 100.
        double reach = AWConfig.MAX_INTERACTION_DISTANCE.get() + 2.0;
        Airship ship = coupler.airship();
        // A coupler on a ship is compared in that ship's own frame.
        Vec3 from = ship == null ? sp.position() : ship.toShip(sp.position());
        // Distance is measured to the block centre, so the two-block margin also covers the
        // half-block offset.
        return from.distanceToSqr(Vec3.atCenterOf(pos)) <= reach * reach
                ? coupler : null;
    }
}
