package uk.co.quaronix.aerowarptics.wellhead;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import uk.co.quaronix.aerowarptics.AWConfig;
import uk.co.quaronix.aerowarptics.network.ClientboundScarZonePacket;
import uk.co.quaronix.aerowarptics.registry.AWDamageTypes;
import uk.co.quaronix.aerowarptics.rifting.RiftHop;
import uk.co.quaronix.aerowarptics.trace.Trace;

/**
 * Timed zones left around a centre, in which living things are harmed and may be hopped away.
 *
 * <p>The zones are saved with the level, so they outlast a server restart.</p>
 */
@EventBusSubscriber(modid = "aerowarptics")
public class ScarZones extends SavedData {

    /**
     * Key under which this data is stored in the level's data storage; changing it orphans zones
     * already saved.
     */
    private static final String FILE_ID = "aerowarptics_scar_zones";

    /** How far past the nominal edge of a zone anyone is told about it. */
    private static final int TOLD_PAST_EDGE = 48;

    private final List<ScarZone> zones = new ArrayList<>();

    public static ScarZones get(ServerLevel level) {
        // One instance per level: loaded from disk the first time it is asked for, or made empty
        // if nothing was saved.
        return level.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(ScarZones::new, ScarZones::load, null),
                FILE_ID
        );
    }

    /**
     * Leaves a scar zone for the configured number of minutes.
     *
     * @param level the dimension
     * @param centre the centre of the zone
     * @param radius how far the zone reaches
     * @param tier the tier, named in the message
     */
    public static void leave(ServerLevel level, BlockPos centre, int radius, WellheadTier tier) {
        // Minutes become ticks at 1200 a minute (20 a second), in long arithmetic: 5 minutes gives
        // 6000 ticks.
        leave(level, centre, radius, AWConfig.WELLHEAD_ZONE_MINUTES.get() * 1_200L, tier.getSerializedName());
    }

    /**
     * Leaves a scar zone for a given number of ticks.
     *
     * @param level the dimension
     * @param centre the centre of the zone
     * @param radius how far it reaches
     * @param ticks how long it lasts, or a non-positive number to leave nothing
     * @param what the tier or kind, named in the message
     */
    public static void leave(ServerLevel level, BlockPos centre, int radius, long ticks, String what) {
        // Returns before get(), so a non-positive duration neither creates nor dirties the saved
        // data.
        if (ticks <= 0) {
            return;
        }

        ScarZones zones = get(level);
        long now = level.getGameTime();

        // One scar to a centre: a new one there replaces the old.
        zones.zones.removeIf(zone -> zone.centre() == centre.asLong());
        // Expiry is absolute game time: placed at tick 1000 for 6000 ticks, it expires at 7000.
        zones.zones.add(new ScarZone(centre.asLong(), radius, now, now + ticks));
        zones.setDirty();

        Trace.always("wellhead", "scar zone left at {} ({}): radius {}, for {} ticks",
                Trace.pos(centre), what, radius, ticks);
    }

    /** @return whether {@code pos} lies inside a scar zone that is not yet over. */
    public static boolean within(ServerLevel level, BlockPos pos) {
        long now = level.getGameTime();
        for (ScarZone zone : get(level).zones) {
            // Squared distances avoid a square root; the cast to double keeps the radius product
            // from overflowing int for large radii.
            if (!zone.over(now) && BlockPos.of(zone.centre()).distSqr(pos) <= (double) zone.radius() * zone.radius()) {
                return true;
            }
        }

        return false;
    }

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        // Server only, and once every 20 game ticks, so the harm below is dealt about once a
        // second, not every tick.
        if (!(event.getLevel() instanceof ServerLevel level) || level.getGameTime() % 20 != 0) {
            return;
        }

        ScarZones zones = get(level);

        if (zones.zones.isEmpty()) {
            return;
        }

        long now = level.getGameTime();

        // Expired zones are dropped first, so no player is told of them and nothing is harmed by
        // them. The data is dirtied only when something was actually removed.
        if (zones.zones.removeIf(zone -> zone.over(now))) {
            zones.setDirty();
        }

        float harm = AWConfig.WELLHEAD_ZONE_HARM.get().floatValue();

        for (ScarZone zone : zones.zones) {
            BlockPos centre = BlockPos.of(zone.centre());
            Vec3 point = Vec3.atCenterOf(centre);

            // Tell players near the zone about it.
            for (ServerPlayer player : level.players()) {
                // Players up to 48 blocks past the edge are told: radius 16 gives a reach of 64,
                // compared as 4096 squared.
                double reach = zone.radius() + TOLD_PAST_EDGE;

                if (player.blockPosition().distSqr(centre) <= reach * reach) {
                    PacketDistributor.sendToPlayer(
                            player,
                            new ClientboundScarZonePacket(centre, zone.radius(), (float) zone.strength(now))
                    );
                }
            }

            // Nothing is harmed or hopped while the centre is not loaded.
            if (!level.isLoaded(centre)) {
                continue;
            }

            // The search box is a cube reaching the radius each way from the centre block; the
            // zone's own falloff, through bears, decides who is really affected.
            for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class, new AABB(centre).inflate(zone.radius()))) {
                // Armour stands, dead entities, spectators and creative players are neither harmed
                // nor hopped.
                if (entity instanceof ArmorStand || !entity.isAlive() || entity.isSpectator() || (entity instanceof ServerPlayer player && player.isCreative())) {
                    continue;
                }

                double bears = zone.bears(entity.position().distanceTo(point), now);

                if (bears <= 0) {
                    continue;
                }

                if (harm > 0) {
                    // Damage scales with how hard the zone bears: a harm of 2.0 at bears 0.5 deals
                    // 1.0.
                    entity.hurt(AWDamageTypes.fallout(level, point), (float) (harm * bears));
                }

                // Now and then, hop the entity away, more often the harder the zone bears on it.
                if (AWConfig.RIFTING_HOPS.get() && RiftHop.mayHop(entity) && level.random.nextDouble() < 0.25 * bears) {
                    // The chance per pass is 0.25 × bears: at bears 0.4 that is a 10% chance each
                    // second.
                    RiftHop.hop(level, entity, AWConfig.RIFTING_HOP_RANGE.get());
                }
            }
        }
    }

    /**
     * Times are stored as game ticks, which carry on across restarts, so a zone keeps its
     * remaining time.
     */
    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();

        for (ScarZone zone : this.zones) {
            CompoundTag entry = new CompoundTag();
            entry.putLong("Centre", zone.centre());
            entry.putInt("Radius", zone.radius());
            entry.putLong("Began", zone.began());
            entry.putLong("Expires", zone.expires());
            list.add(entry);
        }

        tag.put("Zones", list);

        return tag;
    }

    private static ScarZones load(CompoundTag tag, HolderLookup.Provider registries) {
        ScarZones zones = new ScarZones();
        // A missing list reads as empty, giving no zones.
        ListTag list = tag.getList("Zones", Tag.TAG_COMPOUND);

        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            // The radius is clamped to 1..256 on load; a missing entry reads as 0 and becomes 1.
            zones.zones.add(new ScarZone(
                    entry.getLong("Centre"),
                    Math.max(1, Math.min(256, entry.getInt("Radius"))),
                    entry.getLong("Began"),
                    entry.getLong("Expires")
            ));
        }

        return zones;
    }

}
