package uk.co.quaronix.aerowarptics.rail;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import uk.co.quaronix.aerowarptics.AWConfig;
import uk.co.quaronix.aerowarptics.gate.GateTraversal;
import uk.co.quaronix.aerowarptics.network.AWNetwork;
import uk.co.quaronix.aerowarptics.network.ClientboundCorridorVisitPacket;
import uk.co.quaronix.aerowarptics.trace.Trace;
import uk.co.quaronix.aerowarptics.util.AWLang;

/**
 * Walking players into and out of the rail corridor through its mouths, and
 * remembering which door each visitor came in through.
 */
public final class CorridorDoor {

    /** Items tagged as wrenches. */
    public static final TagKey<Item> KEYS = TagKey.create(Registries.ITEM,
            ResourceLocation.fromNamespaceAndPath("c", "tools/wrench"));

    /** A visitor's record: the door they came in through decides where to. */
    private record Entry(int slot, boolean nearEnd) {
    }

    /**
     * Where a mouth opens onto: the world, the block the player lands at, and
     * the heading the player lands facing.
     */
    record Exit(ResourceKey<Level> dimension, BlockPos stand, Direction facing) {
    }

    /** Who is in the corridor, keyed by player id. */
    private static final Map<UUID, Entry> ENTRIES = new HashMap<>();

    private CorridorDoor() {
    }

    public static boolean isKey(ItemStack stack) {
        return stack.is(KEYS);
    }

    public static boolean visiting(UUID player) {
        return ENTRIES.containsKey(player);
    }

    /**
     * The track block a player lands at coming through the given door: the
     * west track end for the near door, the east one for the far door.
     */
    static BlockPos landing(RailLane lane, boolean nearEnd) {
        return nearEnd ? RailWorks.westTrack(lane.slot()) : RailWorks.eastTrack(lane.slot(), lane.length());
    }

    /**
     * The world point and facing a player leaves the corridor at, or null if
     * the lane's far end is not set.
     */
    @Nullable
    static Exit exit(RailLane lane, boolean nearEnd) {
        if (nearEnd) {
            Direction away = lane.heading().getOpposite();
            // The near exit is the block beside the lane's track, on the side opposite its
            // heading, facing away from it.
            return new Exit(lane.dimension(), lane.track().relative(away), away);
        }
        // The far end counts as set only when all three far fields are present.
        if (lane.farDimension() == null || lane.farStub() == null || lane.farHeading() == null) {
            return null;
        }
        // One block past the far stub along the far heading, facing that way.
        return new Exit(lane.farDimension(), lane.farStub().relative(lane.farHeading()), lane.farHeading());
    }

    /** Whether a mouth X is at least as close to the west mouth as to the east one. */
    static boolean nearMouth(int mouthX, int length) {
        // Ties go to the west mouth, so the near end. With length 100, mouth X 50 is near and 51
        // is far.
        return Math.abs(mouthX - CorridorSlots.westMouth()) <= Math.abs(mouthX - CorridorSlots.eastMouth(length));
    }

    public static int visitTicks() {
        return AWConfig.RAIL_VISIT_TICKS.get();
    }

    /** Drops a player's record. */
    static void forget(UUID player) {
        ENTRIES.remove(player);
    }

    /** Forgets visitors who are online but no longer in the corridor. */
    static void prune(MinecraftServer server, ServerLevel corridor) {
        ENTRIES.keySet().removeIf(id -> {
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            // Players who are offline come back null and keep their record, so a later sendBack
            // still knows their door.
            return player != null && player.level() != corridor;
        });
    }

    /** Drops every record. */
    static void clear() {
        ENTRIES.clear();
    }

    // --- Stepping ---

    /**
     * Walks the player through the lane end at {@code cell} into the corridor,
     * facing along the track, and starts the visit clock unless the warden
     * exempts them. A cell with no lane end or a missing corridor is a pass.
     */
    public static InteractionResult enter(ServerLevel level, BlockPos cell, ServerPlayer player) {
        MinecraftServer server = level.getServer();
        RailLaneRegistry.End end = RailLaneRegistry.get(server).atCell(level.dimension(), cell);
        if (end == null) {
            return InteractionResult.PASS;
        }
        ServerLevel corridor = RailCorridor.level(server);
        if (corridor == null) {
            return InteractionResult.PASS;
        }
        RailLane lane = end.lane();
        BlockPos track = landing(lane, end.nearEnd());
        // The near door lands at the west track end, so the player faces east down the track; the
        // far door is the mirror.
        Direction along = end.nearEnd() ? Direction.EAST : Direction.WEST;
        // Z + 1.5 is the centre of the block one south of the track cell, so the player stands
        // beside the track.
        Vec3 stand = new Vec3(track.getX() + 0.5, track.getY(), track.getZ() + 1.5);
        float yaw = GateTraversal.yawOfDirection(Vec3.atLowerCornerOf(along.getNormal()));

        RailWorks.holdCorridor(corridor, lane.slot(), lane.length());
        // Written before the teleport. A second entry replaces the first, so only the latest door
        // counts.
        ENTRIES.put(player.getUUID(), new Entry(lane.slot(), end.nearEnd()));
        player.teleportTo(corridor, stand.x, stand.y, stand.z, yaw, 0.0F);
        // Clears fall distance built up before the teleport so it is not applied on landing.
        player.fallDistance = 0.0F;

        // Exempt players get no clock packet, so their client shows no countdown.
        if (!CorridorWarden.exempt(player)) {
            AWNetwork.sendTo(player, ClientboundCorridorVisitPacket.left(visitTicks()));
        }
        Trace.log("rail", "{} stepped into corridor {} at its {} end",
                Trace.who(player), lane.slot(), end.nearEnd() ? "near" : "far");
        return InteractionResult.SUCCESS;
    }

    /** Stepping out through a corridor mouth: out the lane end nearest that mouth. */
    public static InteractionResult leave(ServerLevel corridor, BlockPos mouth, ServerPlayer player) {
        if (!RailCorridor.isCorridor(corridor)) {
            return InteractionResult.PASS;
        }
        // A mouth Z outside every slot's reach gives -1 and the step is a pass.
        int slot = CorridorSlots.slotAt(mouth.getZ());
        RailLane lane = slot < 0 ? null : RailLaneRegistry.get(corridor.getServer()).inSlot(slot);
        if (lane == null) {
            return InteractionResult.PASS;
        }
        // The end is chosen by which mouth is nearer in X, not by the door the player came in
        // through.
        return putOut(corridor.getServer(), player, lane, nearMouth(mouth.getX(), lane.length()),
                "gate.rail.stepped_back") ? InteractionResult.SUCCESS : InteractionResult.PASS;
    }

    /** The warden's cue: out the door the player came in. */
    static boolean sendBack(MinecraftServer server, ServerPlayer player) {
        Entry entry = ENTRIES.get(player.getUUID());
        RailLane lane = entry == null ? null : RailLaneRegistry.get(server).inSlot(entry.slot());
        // With no record, such as after being put out or cleared, this is false and the player
        // stays.
        return lane != null && putOut(server, player, lane, entry.nearEnd(), "gate.rail.rescued");
    }

    /**
     * The shared departure: dismount, teleport to the exit, hide the clock,
     * show the message, forget the record. Returns false with nothing touched
     * if there is no exit or its level is not loaded.
     */
    static boolean putOut(MinecraftServer server, ServerPlayer player, RailLane lane, boolean nearEnd,
                          String message) {
        Exit exit = exit(lane, nearEnd);
        ServerLevel to = exit == null ? null : server.getLevel(exit.dimension());
        // This check comes before any change, so a failed departure leaves the player riding and
        // the record kept.
        if (exit == null || to == null) {
            return false;
        }
        // Dismounted first so the player leaves without the vehicle.
        if (player.isPassenger()) {
            player.stopRiding();
        }
        float yaw = GateTraversal.yawOfDirection(Vec3.atLowerCornerOf(exit.facing().getNormal()));
        BlockPos stand = exit.stand();
        // Centred on the block, and 0.1 up so the feet start just above the floor.
        player.teleportTo(to, stand.getX() + 0.5, stand.getY() + 0.1, stand.getZ() + 0.5, yaw, 0.0F);
        player.fallDistance = 0.0F;
        AWNetwork.sendTo(player, ClientboundCorridorVisitPacket.gone());
        player.displayClientMessage(AWLang.translate(message).component(), true);
        // The record is dropped only after a successful teleport.
        forget(player.getUUID());
        Trace.log("rail", "{} put out of corridor {} at its {} end, {} in {}",
                Trace.who(player), lane.slot(), nearEnd ? "near" : "far", Trace.pos(stand),
                exit.dimension().location());
        return true;
    }

    /** Sends the client the ticks left on its visit clock. */
    static void tell(ServerPlayer player, int ticksLeft) {
        AWNetwork.sendTo(player, ClientboundCorridorVisitPacket.left(ticksLeft));
    }

    /** Hides the client's visit clock. */
    static void hideClock(ServerPlayer player) {
        AWNetwork.sendTo(player, ClientboundCorridorVisitPacket.gone());
    }
}
