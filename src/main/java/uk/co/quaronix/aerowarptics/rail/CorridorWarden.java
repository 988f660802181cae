package uk.co.quaronix.aerowarptics.rail;

import com.simibubi.create.Create;
import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.infrastructure.config.AllConfigs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.BlockEvent;

import uk.co.quaronix.aerowarptics.AWConfig;
import uk.co.quaronix.aerowarptics.network.AWNetwork;
import uk.co.quaronix.aerowarptics.network.ClientboundCorridorVisitPacket;
import uk.co.quaronix.aerowarptics.trace.Trace;
import uk.co.quaronix.aerowarptics.util.AWLang;

/**
 * Keeps the corridor in order: it rescues players who are not riding a train through it, puts stray entities back
 * out into the world, sends on trains that have stood still too long, and stops blocks being broken or placed there.
 */
@EventBusSubscriber(modid = "aerowarptics")
public final class CorridorWarden {
    // Below this height a player counts as having fallen off the track.
    private static final int FLOOR = 56;

    /** How often visitors are told their remaining time and strays are swept up. */
    private static final int STRAY_INTERVAL = 20;

    // How long each player has been off a train there. Players who left or went offline are pruned each tick.
    private static final Map<UUID, Integer> STRANDED = new HashMap<>();

    // How long each train has stood motionless.
    private static final Map<UUID, Integer> STILL = new HashMap<>();

    // The speed each train was last moving at, so it can be sent on the way it was going.
    private static final Map<UUID, Double> WENT = new HashMap<>();

    // The trains already sent on; they are pushed every tick while they stay in the corridor.
    private static final Set<UUID> SENDING = new HashSet<>();

    private CorridorWarden() {
    }

    /** What a corridor train is pushed at, as a fraction of Create's powered top speed. */
    private static double crawl() {
        // The result is one fortieth of Create's configured powered top speed, so changing that
        // setting changes the corridor crawl with it.
        return AllConfigs.server().trains.poweredTrainTopSpeed.get() / 40;
    }

    static void tick(MinecraftServer server, long tick) {
        ServerLevel corridor = RailCorridor.level(server);
        // With no corridor level, every counter is dropped so stale counts cannot carry over if
        // the level appears again.
        if (corridor == null) {
            STRANDED.clear();
            STILL.clear();
            WENT.clear();
            SENDING.clear();
            return;
        }
        // Pruned before counting, so a player who leaves and comes back starts a fresh grace at
        // one tick.
        STRANDED.keySet().removeIf(id -> {
            ServerPlayer online = server.getPlayerList().getPlayer(id);
            return online == null || online.level() != corridor;
        });
        CorridorDoor.prune(server, corridor);

        // Copied because a rescue teleports the player out of this level while the loop is still
        // running.
        for (ServerPlayer player : List.copyOf(corridor.players())) {
            if (player.isSpectator() || exempt(player)) {
                // Exempt players and spectators are never counted. A visiting one only has the
                // clock hidden, once per interval.
                if (CorridorDoor.visiting(player.getUUID()) && tick % STRAY_INTERVAL == 0)
                    CorridorDoor.hideClock(player);
                continue;
            }
            // A corridor visit has its own grace; anyone else gets the configured rescue grace.
            boolean visiting = CorridorDoor.visiting(player.getUUID());
            int grace = visiting ? CorridorDoor.visitTicks()
                    : AWConfig.RAIL_RESCUE_GRACE_TICKS.get();
            // A player riding something above the floor is safe, and their clock starts over.
            boolean riding = player.isPassenger() && player.getY() > FLOOR;
            if (riding) {
                STRANDED.remove(player.getUUID());
                if (visiting && tick % STRAY_INTERVAL == 0)
                    CorridorDoor.tell(player, grace);
                continue;
            }
            // The number of consecutive ticks off a train. The first such tick yields 1.
            int ticks = STRANDED.merge(player.getUUID(), 1, Integer::sum);
            // The remaining time is clamped at zero. With a grace of 200 and 150 ticks counted,
            // the player is told 50.
            if (visiting && tick % STRAY_INTERVAL == 0)
                CorridorDoor.tell(player, Math.max(0, grace - ticks));
            // Falling below the floor rescues at once; otherwise the grace has to run out first.
            boolean offEdge = player.getY() < FLOOR;
            // The rescue comes on the tick after the grace. With a grace of 100, it happens on the
            // 101st stranded tick.
            if (ticks <= grace && !offEdge)
                continue;
            rescue(server, player);
            // Cleared so that a player who comes back starts a fresh grace.
            STRANDED.remove(player.getUUID());
        }

        // Put anything else that has ended up in the corridor back out into the world.
        if (tick % STRAY_INTERVAL == 0)
            evictStrays(server, corridor);
    }

    /**
     * Puts back out every entity in the corridor that is not a player, not a contraption, not riding anything and
     * not already removed, at the railhead of the lane whose slot it is in. Entities with no lane or no level to go
     * back to are left where they are.
     */
    private static void evictStrays(MinecraftServer server, ServerLevel corridor) {
        // Collected first because changing dimension removes the entity from this level during the
        // loop.
        List<Entity> loose = new ArrayList<>();
        corridor.getAllEntities().forEach(loose::add);
        for (Entity entity : loose) {
            // Players are handled by the tick. Contraptions are the trains. Passengers travel with
            // whatever they ride.
            if (entity instanceof Player || entity instanceof AbstractContraptionEntity
                    || entity.isPassenger() || entity.isRemoved())
                continue;
            int slot = CorridorSlots.slotAt(entity.getZ());
            // A negative slot means the position lies in no lane's slot.
            if (slot < 0)
                continue;
            RailLane lane = RailLaneRegistry.get(server).inSlot(slot);
            if (lane == null)
                continue;
            ServerLevel back = server.getLevel(lane.dimension());
            if (back == null)
                continue;
            // The block just behind the lane's track, against its heading.
            BlockPos stand = lane.track().relative(lane.heading().getOpposite());
            // The entity is centred on the block and set 0.1 above its base.
            Vec3 to = new Vec3(stand.getX() + 0.5, stand.getY() + 0.1, stand.getZ() + 0.5);
            Entity moved = entity.changeDimension(new DimensionTransition(back, to, Vec3.ZERO,
                    entity.getYRot(), entity.getXRot(), DimensionTransition.DO_NOTHING));
            // This is logged whether or not the move succeeded.
            Trace.log("rail", "put {} out of corridor {} at {}",
                    entity.getType().getDescriptionId(), slot, Trace.pos(stand));
            // One failed move ends this sweep. The rest of the strays wait for the next sweep,
            // STRAY_INTERVAL ticks later.
            if (moved == null)
                break;
        }
    }

    /**
     * Watches every train in the corridor and sends a stranded one on its way. {@code occupancy} is the trains
     * found in the corridor grouped by slot; the corridor of each occupied lane is held loaded.
     */
    static void tickTrains(MinecraftServer server, long tick, Map<Integer, Set<UUID>> occupancy) {
        // This may be null. Occupancy is still processed so the counters are pruned; only the
        // holding is skipped.
        ServerLevel corridor = RailCorridor.level(server);
        Set<UUID> inCorridor = new HashSet<>();
        RailLaneRegistry lanes = RailLaneRegistry.get(server);
        for (var entry : occupancy.entrySet()) {
            // Empty slots are neither held nor counted as containing trains.
            if (entry.getValue().isEmpty())
                continue;
            inCorridor.addAll(entry.getValue());
            RailLane lane = lanes.inSlot(entry.getKey());
            if (corridor != null && lane != null && tick % STRAY_INTERVAL == 0)
                RailWorks.holdCorridor(corridor, lane.slot(), lane.length());
        }
        // A train that has left the corridor loses its stall count, its last direction and its
        // sending flag. If it comes back, it starts fresh.
        STILL.keySet().retainAll(inCorridor);
        WENT.keySet().retainAll(inCorridor);
        SENDING.retainAll(inCorridor);
        int grace = AWConfig.RAIL_RESCUE_GRACE_TICKS.get();
        for (UUID id : inCorridor) {
            Train train = Create.RAILWAYS.trains.get(id);
            // A train Create no longer knows is skipped, but its state is kept while its id is
            // still reported in the corridor.
            if (train == null)
                continue;
            // One already sent on keeps being pushed while it is in the corridor.
            if (SENDING.contains(id)) {
                push(train, id);
                continue;
            }
            int still;
            // Any movement records the direction and restarts the stall count, so only unbroken
            // stillness reaches the grace.
            if (train.speed != 0) {
                WENT.put(id, train.speed);
                STILL.remove(id);
                still = 0;
            } else {
                still = STILL.merge(id, 1, Integer::sum);
            }
            // A train with a navigation destination is passed as navigating, and is left alone
            // when stopped.
            boolean navigating = train.navigation != null && train.navigation.destination != null;
            RailGateLogic.Stranded outcome = RailGateLogic.stranded(train.speed, navigating,
                    train.carriageWaitingForChunks > 0, train.derailed, still, grace);
            // A long wait for chunks is logged now and then rather than acted on.
            if (outcome == RailGateLogic.Stranded.WAITING && still > 0 && still % 200 == 0)
                Trace.log("rail",
                        "train {} has waited {} ticks in a corridor for its chunks",
                        train.name.getString(), still);
            if (outcome == RailGateLogic.Stranded.LIFT_AND_SEND) {
                // The derailed flag is cleared before the train is pushed.
                train.derailed = false;
                Trace.log("rail",
                        "train {} had come off the track in a corridor; put back on and sent on",
                        train.name.getString());
            } else if (outcome != RailGateLogic.Stranded.SEND_ON) {
                continue;
            }
            // Marked before the push, so from the next tick the train takes the SENDING branch and
            // skips these checks.
            SENDING.add(id);
            double speed = push(train, id);
            Trace.log("rail",
                    "train {} had stood still in a corridor for {} ticks; sending it on at {}",
                    train.name.getString(), still, Trace.num(speed));
            // The owner is told only when they are online.
            ServerPlayer owner = train.owner == null ? null
                    : server.getPlayerList().getPlayer(train.owner);
            if (owner != null)
                owner.displayClientMessage(AWLang.translate("gate.rail.sent_on", train.name).component(),
                        false);
        }
    }

    /**
     * Pushes a train under manual control, the way it last moved, at the corridor crawl speed, and returns that
     * speed.
     */
    private static double push(Train train, UUID id) {
        // Only the sign of the direction is used. A last speed of -0.3 gives -1 times the crawl.
        double speed = RailGateLogic.onward(WENT.getOrDefault(id, 0d), train.targetSpeed) * crawl();
        train.manualTick = true;
        train.speed = speed;
        return speed;
    }

    private static void rescue(MinecraftServer server, ServerPlayer player) {
        // The visit door is tried first, then the railhead of the slot the player is in. Only when
        // both fail does the player go to the world spawn.
        if (CorridorDoor.sendBack(server, player))
            return;
        int slot = CorridorSlots.slotAt(player.getZ());
        if (putBackAtRailhead(server, player, slot))
            return;
        // The player is dismounted so they are moved alone.
        if (player.isPassenger())
            player.stopRiding();
        ServerLevel overworld = server.overworld();
        BlockPos spawn = overworld.getSharedSpawnPos();
        player.teleportTo(overworld, spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, player.getYRot(), 0);
        // Reset so that any fall built up in the corridor does no damage on arrival.
        player.fallDistance = 0;
        player.displayClientMessage(AWLang.translate("gate.rail.rescued").component(), true);
        AWNetwork.sendTo(player, ClientboundCorridorVisitPacket.gone());
        Trace.log("rail", "{} rescued from corridor {} back to the world spawn", Trace.who(player), slot);
    }

    /**
     * Puts a player back out at the lane in the given slot and tells them why. Returns {@code false} when there is
     * no lane in that slot or it could not put them out.
     */
    static boolean putBackAtRailhead(MinecraftServer server, ServerPlayer player, int slot) {
        // A negative slot never reaches the registry.
        RailLane lane = slot < 0 ? null : RailLaneRegistry.get(server).inSlot(slot);
        return lane != null && CorridorDoor.putOut(server, player, lane, true, "gate.rail.rescued");
    }

    /**
     * Creative players with operator permission are left alone in the corridor.
     */
    static boolean exempt(Player player) {
        // Both are required. A creative player without permission level 2 is treated like anyone
        // else.
        return player.isCreative() && player.hasPermissions(2);
    }

    private static boolean corridor(LevelAccessor level) {
        return level instanceof ServerLevel server && RailCorridor.isCorridor(server);
    }

    @SubscribeEvent
    public static void onBreak(BlockEvent.BreakEvent event) {
        if (corridor(event.getLevel()) && !exempt(event.getPlayer())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        // A placement by anything that is not a player, including one with no entity, is always
        // cancelled in the corridor.
        if (corridor(event.getLevel())
                && (!(event.getEntity() instanceof Player player) || !exempt(player))) {
            event.setCanceled(true);
        }
    }
}
