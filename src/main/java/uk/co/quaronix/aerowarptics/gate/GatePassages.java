/*
 * Tracks gate crossings on the server as passages. begin or beginAboard builds a Passage and adds
 * it to PASSAGES, maps each travelling player and any crossing entity to it in COVERED, and maps
 * each vessel hull to it in HELD_HULLS. Each server tick advances every passage's clock. While the
 * passage is held, hold keeps travellers invisible and zeroes a held hull's velocity; when the
 * hold ends, arrive applies the exit motion, restores visibility and plays a sound. Once the clock
 * is over, forget drops the passage from both maps, and meanwhile the event handlers use COVERED
 * to cancel damage, targeting and knockback.
 */
package uk.co.quaronix.aerowarptics.gate;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityInvulnerabilityCheckEvent;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

import uk.co.quaronix.aerowarptics.AWConfig;
import uk.co.quaronix.aerowarptics.advancement.AWCriteria;
import uk.co.quaronix.aerowarptics.airship.Airship;
import uk.co.quaronix.aerowarptics.detector.SpatialWaveDetectorBlockEntity;
import uk.co.quaronix.aerowarptics.network.AWNetwork;
import uk.co.quaronix.aerowarptics.network.ClientboundGatePassagePacket;
import uk.co.quaronix.aerowarptics.registry.AWSounds;
import uk.co.quaronix.aerowarptics.trace.Trace;

/**
 * Server-side bookkeeping for gate crossings: travellers are hidden and protected while a
 * passage lasts, then brought out at the exit with their motion.
 */
@EventBusSubscriber(modid = "aerowarptics")
public final class GatePassages {

    /**
     * Never instantiated; all passage state lives in the static collections below.
     */
    private GatePassages() {}

    /**
     * How far (squared, horizontally) a walker may be carried off their arrival point before
     * they are put back.
     */
    private static final double STRAY = 1.0;

    /**
     * Half the edge of the cube forgetTargets searches, so mobs within a 64-block cube centred on
     * the point are checked.
     */
    private static final double FORGET_RANGE = 32.0;

    /**
     * One open passage, from the moment it began to the moment it is forgotten.
     */
    private static final class Passage {
        /**
         * Looked up on every tick; if the server no longer has this level, the passage is
         * forgotten at once without arriving.
         */
        private final ResourceKey<Level> dimension;
        private final PassageClock clock;
        /**
         * Players hidden by this passage; hold drops those who are gone, and leave removes a
         * player early.
         */
        private final List<UUID> travellers = new ArrayList<>();
        /**
         * Set only by begin; arrive uses this entity when the passage has no hull.
         */
        @Nullable
        private UUID body;
        /** The player's arrival point, local to the far ship if there is one. */
        @Nullable
        private Vec3 hold;
        /** The motion travellers are brought out with, local to the far ship if there is one. */
        private Vec3 motion = Vec3.ZERO;
        /**
         * Hull UUIDs, filled only by beginAboard; empty for passages opened by begin.
         */
        private final List<UUID> vessel = new ArrayList<>();
        @Nullable
        private UUID farShip;
        /**
         * Set at the start of arrive; leave checks it to decide whether a departing player still
         * needs unveiling.
         */
        private boolean arrived;

        private Passage(final ResourceKey<Level> dimension, final int ticks) {
            this.dimension = dimension;
            // Fourteen grace ticks follow the hold before the passage is removed; PassageClock
            // raises any hold length below 1 to 1.
            this.clock = new PassageClock(ticks, 14);
        }

        /**
         * The first hull added, which is the one driven and followed; null for passages opened by
         * begin.
         */
        @Nullable
        private UUID hull() {
            return this.vessel.isEmpty() ? null : this.vessel.get(0);
        }
    }

    /**
     * Open passages in the order they were opened; only onServerTick removes them, apart from the
     * clear on server stop.
     */
    private static final List<Passage> PASSAGES = new ArrayList<>();

    /** Crossing riders — visibility off and, through {@link #inPassage}, invulnerable. */
    private static final Map<UUID, Passage> COVERED = new HashMap<>();

    /** Hulls held still at the exit for the length of a passage. */
    private static final Map<UUID, Passage> HELD_HULLS = new HashMap<>();

    /**
     * A configured length of zero or less turns passages off, and travellers then returns nobody.
     */
    public static boolean enabled() {
        return AWConfig.GATE_PASSAGE_TICKS.get() > 0;
    }

    /**
     * Who a crossing carries. A player is themselves; anything else gives every
     * non-spectator player riding it.
     */
    public static List<ServerPlayer> travellers(final Entity crossing) {
        if (!enabled()) {
            return List.of();
        }
        if (crossing instanceof ServerPlayer player) {
            return player.isSpectator() ? List.of() : List.of(player);
        }
        final List<ServerPlayer> riders = new ArrayList<>();
        // getIndirectPassengers also reaches passengers of passengers, so players stacked on a
        // mount are included.
        for (final Entity rider : crossing.getIndirectPassengers()) {
            if (rider instanceof ServerPlayer player && !player.isSpectator()) {
                riders.add(player);
            }
        }
        return riders;
    }

    /** Whether an entity is part of an open passage — invulnerable, untargetable, held still. */
    public static boolean inPassage(final Entity entity) {
        return !COVERED.isEmpty() && COVERED.containsKey(entity.getUUID());
    }

    /**
     * Whether a hull is held still by an open passage.
     */
    public static boolean holding(final UUID hull) {
        return !HELD_HULLS.isEmpty() && HELD_HULLS.containsKey(hull);
    }

    /** Carry a crossing from the mouth to the exit: vanish, hold, reappear. */
    public static void begin(
            final ServerLevel level,
            final Entity crossing,
            final List<ServerPlayer> travellers,
            final Vec3 from,
            final Vec3 exit,
            @Nullable final Airship farAirship,
            final Vec3 localArrival,
            final Vec3 localMotion) {
        // The length is read from config at the start, so changing the config later does not
        // affect passages already open.
        final Passage passage = new Passage(level.dimension(), AWConfig.GATE_PASSAGE_TICKS.get());
        passage.body = crossing.getUUID();
        passage.farShip = farAirship == null ? null : farAirship.uuid();
        // An arrival point is kept only for a player crossing on foot; for a ridden entity there
        // is nothing to put back.
        passage.hold = crossing instanceof ServerPlayer ? localArrival : null;
        passage.motion = localMotion;
        open(level, passage, travellers, exit);
        // The crossing entity itself is covered too, so a ridden entity is also invulnerable and
        // untargetable.
        COVERED.put(crossing.getUUID(), passage);
        // Both ends are cleared, because mobs near the mouth and near the exit may hold one of
        // these travellers as a target.
        forgetTargets(level, from, passage);
        forgetTargets(level, exit, passage);
        Trace.log("gate", "{} into a passage of {}t from {} to {}{}",
                names(travellers), AWConfig.GATE_PASSAGE_TICKS.get(),
                Trace.vec(from), Trace.vec(exit),
                crossing instanceof ServerPlayer ? "" : " riding " + crossing.getName().getString());
    }

    /**
     * Hold a vehicle and every hull of its vessel still at the exit, with its crew hidden, for
     * the length of a passage.
     */
    public static void beginAboard(
            final ServerLevel level,
            final Airship vehicle,
            final List<Airship> vessel,
            final List<ServerPlayer> crew,
            @Nullable final Airship farAirship,
            final Vec3 localMotion) {
        final Passage passage = new Passage(level.dimension(), AWConfig.GATE_PASSAGE_TICKS.get());
        passage.farShip = farAirship == null ? null : farAirship.uuid();
        passage.motion = localMotion;
        // Each hull maps to the same passage, so forget can later remove all of them by identity.
        for (final Airship member : vessel) {
            passage.vessel.add(member.uuid());
            HELD_HULLS.put(member.uuid(), passage);
        }
        // The vehicle stays where it is, so its current centre serves as the exit for packets and
        // target clearing.
        final Vec3 exit = toVec(vehicle.centre(new Vector3d()));
        open(level, passage, crew, exit);
        forgetTargets(level, exit, passage);
        Trace.log("gate", "vehicle {} held at {} for a passage of {}t with {} aboard",
                vehicle.uuid(), Trace.vec(exit), AWConfig.GATE_PASSAGE_TICKS.get(), names(crew));
    }

    /**
     * open must run before forgetTargets, because the target filter relies on the COVERED entries
     * made here.
     */
    private static void open(
            final ServerLevel level, final Passage passage, final List<ServerPlayer> travellers, final Vec3 exit) {
        final int ticks = AWConfig.GATE_PASSAGE_TICKS.get();
        for (final ServerPlayer player : travellers) {
            // Detaches the player from any earlier passage first, unveiling them if it had not
            // arrived, so one player never counts in two passages.
            leave(player);
            passage.travellers.add(player.getUUID());
            COVERED.put(player.getUUID(), passage);
            player.setInvisible(true);
            AWNetwork.sendToTracking(level, exit, List.of(player), ClientboundGatePassagePacket.enter(player.getId(), ticks));
        }
        // Added even with no travellers; then hold returns false on the first held tick and the
        // passage arrives at once.
        PASSAGES.add(passage);
    }

    /**
     * Make mobs around a point drop any target that is part of this passage.
     */
    private static void forgetTargets(final ServerLevel level, final Vec3 around, final Passage passage) {
        // AABB.ofSize takes full side lengths, so 64 per side reaches 32 blocks in each direction.
        final AABB reach = AABB.ofSize(around, FORGET_RANGE * 2, FORGET_RANGE * 2, FORGET_RANGE * 2);
        for (final Mob mob : level.getEntitiesOfClass(
                Mob.class, reach,
                candidate -> candidate.getTarget() != null
                        && COVERED.get(candidate.getTarget().getUUID()) == passage)) {
            mob.setTarget(null);
            // Both the plain target and the brain's attack memory are cleared, since brain-driven
            // mobs target through that memory.
            mob.getBrain().eraseMemory(MemoryModuleType.ATTACK_TARGET);
        }
    }

    @SubscribeEvent
    public static void onServerTick(final ServerTickEvent.Post event) {
        if (PASSAGES.isEmpty()) {
            return;
        }
        final net.minecraft.server.MinecraftServer server = event.getServer();
        final Iterator<Passage> passages = PASSAGES.iterator();
        while (passages.hasNext()) {
            final Passage passage = passages.next();
            final ServerLevel level = server.getLevel(passage.dimension);
            if (level == null) {
                forget(passage);
                passages.remove();
                continue;
            }
            // With a hold of 3, ticks 1 to 3 return false (tick 1 only starts the clock), tick 4
            // returns true, and 14 grace ticks later the stage is OVER.
            boolean arriving = passage.clock.tick();
            // Checked after ticking, so on the tick the hold ends the stage is already GRACE and
            // hold is skipped.
            if (passage.clock.stage() == PassageClock.Stage.HELD && !hold(level, passage)) {
                // Nobody is left to hold, or the held vehicle is gone: arrive now.
                passage.clock.cutShort();
                arriving = true;
            }
            if (arriving) {
                arrive(level, passage);
            }
            // Tested after arrive in the same tick, so a passage is never forgotten before it has
            // arrived.
            if (passage.clock.stage() == PassageClock.Stage.OVER) {
                forget(passage);
                passages.remove();
            }
        }
    }

    /** While it lasts: keep them dark, and keep a held airship still. */
    private static boolean hold(final ServerLevel level, final Passage passage) {
        // Travellers who logged out, died or changed level are dropped and uncovered here, since
        // arrive could not reach them.
        final Iterator<UUID> travellers = passage.travellers.iterator();
        while (travellers.hasNext()) {
            final UUID id = travellers.next();
            final ServerPlayer player = level.getServer().getPlayerList().getPlayer(id);
            if (player == null || !player.isAlive() || player.serverLevel() != level) {
                travellers.remove();
                COVERED.remove(id);
                continue;
            }
            // The flag is set again on every held tick, so it stays on for the whole hold.
            player.setInvisible(true);
        }
        if (passage.travellers.isEmpty()) {
            return false;
        }
        final UUID hull = passage.hull();
        if (hull != null) {
            final Airship vehicle = ship(level, hull);
            if (vehicle == null) {
                Trace.log("gate", "vehicle {} went away while it was held at a gate; its crew arrive now", hull);
                return false;
            }
            // Zeroing the vehicle's velocity on each held tick is what keeps it still at the exit.
            vehicle.driveVelocity(new Vector3d());
        }
        return true;
    }

    private static void arrive(final ServerLevel level, final Passage passage) {
        passage.arrived = true;
        final Airship farShip = passage.farShip == null ? null : ship(level, passage.farShip);
        // Stored motion is local to the far ship, so it is turned into a world direction; if that
        // ship is gone, the travellers arrive at rest.
        final Vec3 motion = passage.farShip == null
                ? passage.motion
                : (farShip == null ? Vec3.ZERO : toVec(farShip.toWorldDirection(toVector3d(passage.motion))));
        // Only living players still in this level are brought out; hold has already dropped the
        // others.
        final List<ServerPlayer> travellers = new ArrayList<>();
        for (final UUID id : passage.travellers) {
            final ServerPlayer player = level.getServer().getPlayerList().getPlayer(id);
            if (player != null && player.isAlive() && player.serverLevel() == level) {
                travellers.add(player);
            }
        }
        final UUID hull = passage.hull();
        Vec3 exit = null;
        if (hull != null) {
            final Airship vehicle = ship(level, hull);
            if (vehicle != null) {
                vehicle.driveVelocity(toVector3d(motion));
                exit = toVec(vehicle.centre(new Vector3d()));
                SpatialWaveDetectorBlockEntity.announce(level, vehicle.assemblyBounds().toMojang());
            }
            // Counted as travelled even if the vehicle has vanished; true marks a vessel crossing.
            AWCriteria.gateTravelled(travellers, true);
        } else if (passage.body != null) {
            final Entity body = level.getEntity(passage.body);
            if (body != null && body.isAlive()) {
                // A walking player is put back on their arrival point, in the far ship's frame if there is one.
                if (passage.hold != null && body instanceof ServerPlayer walker
                        && (passage.farShip == null || farShip != null)) {
                    putBack(walker, passage.hold, farShip);
                }
                body.setDeltaMovement(motion);
                // hurtMarked makes the server send the new velocity to the client.
                body.hurtMarked = true;
                body.fallDistance = 0.0f;
                exit = body.position();
                SpatialWaveDetectorBlockEntity.announce(level, body.getBoundingBox());
            }
            AWCriteria.gateTravelled(travellers, false);
        }
        // Travellers are unveiled even when nothing is left to bring them out at.
        for (final ServerPlayer player : travellers) {
            player.fallDistance = 0.0f;
            unveil(level, player);
        }
        // The sound plays only when a vehicle or body was found.
        if (exit != null) {
            level.playSound(null, exit.x, exit.y, exit.z,
                    AWSounds.GATE_ARRIVE.get(), SoundSource.BLOCKS, 0.9f, 1.0f);
        }
        Trace.log("gate", "{} out of a passage at {} with motion {}{}",
                names(travellers), exit == null ? "nowhere - what carried them is gone" : Trace.vec(exit),
                Trace.vec(motion), hull == null ? "" : " aboard vehicle " + hull);
    }

    /**
     * Put a walker back on their arrival point if they were shifted off it sideways during the
     * passage.
     */
    private static void putBack(final ServerPlayer walker, final Vec3 hold, @Nullable final Airship farShip) {
        // Compares the player's position in the ship's frame when there is one, and only on x and
        // z, so vertical drift is ignored.
        final Vec3 now = farShip == null ? walker.position() : farShip.toShip(walker.position());
        final double across = now.x - hold.x;
        final double along = now.z - hold.z;
        // STRAY is squared: offsets of 1 and 0.5 give 1.25, which is over 1, so that player is
        // moved back.
        if (across * across + along * along <= STRAY) {
            return;
        }
        final Vec3 back = farShip == null ? hold : farShip.toWorld(hold);
        Trace.log("gate", "{} was shifted {} blocks in a passage; put back at {}",
                Trace.who(walker), Trace.num(Math.sqrt(across * across + along * along)), Trace.vec(back));
        // The teleport keeps the player's current facing.
        walker.connection.teleport(back.x, back.y, back.z, walker.getYRot(), walker.getXRot());
    }

    private static void unveil(final ServerLevel level, final ServerPlayer player) {
        // Stay invisible only if their own potion says so.
        player.setInvisible(player.hasEffect(net.minecraft.world.effect.MobEffects.INVISIBILITY));
        // Tells clients tracking the player's new position that the player has arrived.
        AWNetwork.sendToTracking(level, player.position(), List.of(player),
                ClientboundGatePassagePacket.arrive(player.getId()));
    }

    private static void leave(final ServerPlayer player) {
        // Removing the entry first means a second call for the same player does nothing.
        final Passage passage = COVERED.remove(player.getUUID());
        if (passage == null) {
            return;
        }
        passage.travellers.remove(player.getUUID());
        // After arrival the player was already unveiled, so only an early exit needs this; the
        // passage itself stays open until its clock ends.
        if (!passage.arrived) {
            Trace.log("gate", "{} left a passage before arriving", Trace.who(player));
            if (player.level() instanceof ServerLevel level) {
                unveil(level, player);
            }
        }
    }

    private static void forget(final Passage passage) {
        // Clears by identity every entry of this passage, including the crossing body, which is
        // never in travellers.
        COVERED.values().removeIf(covering -> covering == passage);
        HELD_HULLS.values().removeIf(holding -> holding == passage);
    }

    // -- Invulnerability: a passage is a crossing, not a threat -----------------------------

    /** Nothing in a passage takes damage unless the source bypasses invulnerability. */
    @SubscribeEvent
    public static void onInvulnerabilityCheck(final EntityInvulnerabilityCheckEvent event) {
        final Entity entity = event.getEntity();
        // An entity already invulnerable, or checked on the client, is left as it is.
        if (entity.level().isClientSide || event.isInvulnerable() || !inPassage(entity)) {
            return;
        }
        // Damage tagged as bypassing invulnerability still applies to travellers.
        if (!event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            event.setInvulnerable(true);
        }
    }

    @SubscribeEvent
    public static void onChangeTarget(final LivingChangeTargetEvent event) {
        // A null target, meaning a mob dropping its target, is still allowed.
        final LivingEntity target = event.getNewAboutToBeSetTarget();
        if (target != null && !target.level().isClientSide && inPassage(target)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onKnockBack(final LivingKnockBackEvent event) {
        if (!event.getEntity().level().isClientSide && inPassage(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    /**
     * Logging out, changing dimension and dying each take the player out of their passage,
     * unveiling them if it had not arrived.
     */
    @SubscribeEvent
    public static void onLoggedOut(final PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            leave(player);
        }
    }

    @SubscribeEvent
    public static void onChangedDimension(final PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            leave(player);
        }
    }

    @SubscribeEvent
    public static void onDeath(final net.neoforged.neoforge.event.entity.living.LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            leave(player);
        }
    }

    @SubscribeEvent
    public static void onServerStopping(final net.neoforged.neoforge.event.server.ServerStoppingEvent event) {
        // The collections are static and outlive the server, so they are emptied to keep a later
        // server in the same process from starting with stale passages.
        PASSAGES.clear();
        COVERED.clear();
        HELD_HULLS.clear();
    }

    @Nullable
    private static Airship ship(final ServerLevel level, final UUID id) {
        final SubLevelContainer container = SubLevelContainer.getContainer(level);
        // A missing container, a sub-level that is not a server sub-level, or one already removed
        // all count as no ship.
        if (container == null || !(container.getSubLevel(id) instanceof ServerSubLevel found) || found.isRemoved()) {
            return null;
        }
        final Airship airship = Airship.of(found);
        // An inactive airship counts as gone, which makes hold end the passage early.
        return airship.isActive() ? airship : null;
    }

    private static String names(final List<ServerPlayer> players) {
        // Names are built only when tracing is on; the set removes duplicates and gives no fixed
        // order.
        if (!Trace.enabled()) {
            return "";
        }
        final java.util.Set<String> names = new java.util.HashSet<>();
        for (final ServerPlayer player : players) {
            names.add(player.getGameProfile().getName());
        }
        return names.isEmpty() ? "nobody" : String.join(", ", names);
    }

    /**
     * Copies a JOML vector into a Minecraft Vec3.
     */
    private static Vec3 toVec(final org.joml.Vector3dc vector) {
        return new Vec3(vector.x(), vector.y(), vector.z());
    }

    /**
     * Copies a Minecraft Vec3 into a new JOML vector for airship calls.
     */
    private static org.joml.Vector3d toVector3d(final Vec3 vec) {
        return new org.joml.Vector3d(vec.x, vec.y, vec.z);
    }
}
