package uk.co.quaronix.aerowarptics.detector;

import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.CenteredSideValueBoxTransform;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import uk.co.quaronix.aerowarptics.AWConfig;
import uk.co.quaronix.aerowarptics.airship.Airship;
import uk.co.quaronix.aerowarptics.registry.AWBlockEntities;
import uk.co.quaronix.aerowarptics.trace.Trace;
import uk.co.quaronix.aerowarptics.util.AWLang;

/**
 * Listens for arrivals in its dimension within a scrollable range. When one is heard, the block
 * emits a redstone pulse whose strength depends on the distance, and its Goggles show the range
 * and the last distance heard.
 *
 * <p>
 * Only detectors that are loaded on the server hear anything.
 */
public class SpatialWaveDetectorBlockEntity extends SmartBlockEntity implements IHaveGoggleInformation {
    /** The widest the range can be turned, whatever anyone configures. */
    public static final int MAX_RANGE = 256;
    /**
     * Range used by range() before the scroll behaviour exists, and the starting value of a new
     * detector.
     */
    public static final int DEFAULT_RANGE = 32;

    /** Loaded detectors per level, weakly keyed by the level. */
    private static final Map<Level, Set<SpatialWaveDetectorBlockEntity>> LOADED = new WeakHashMap<>();

    /**
     * Null until addBehaviours runs, which is why range() falls back to DEFAULT_RANGE.
     */
    private ScrollValueBehaviour range;
    /** Ticks of pulse remaining; the power goes back to zero when this does. */
    private int pulseTicks;
    /**
     * Negative means nothing heard yet. The goggles test for a value of zero or more.
     */
    private double lastDistance = -1;

    public SpatialWaveDetectorBlockEntity(final BlockPos position, final BlockState state) {
        super(AWBlockEntities.SPATIAL_WAVE_DETECTOR.get(), position, state);
    }

    @Override
    public void addBehaviours(final List<BlockEntityBehaviour> behaviours) {
        // On the server the setter caps values at the configured ceiling. On the client, read
        // narrows the scroll bounds to the ceiling the server sent.
        range = new ScrollValueBehaviour(
            AWLang.component("gui.spatial_wave_detector.range"),
            this,
            new CenteredSideValueBoxTransform((state, side) -> side.getAxis().isHorizontal())
        ) {
            @Override
            public void setValue(int value) {
                // On the server the config is the ceiling.
                if (level != null && !level.isClientSide)
                    value = Math.min(value, AWConfig.DETECTOR_MAX_RANGE.get());
                super.setValue(value);
            }
        };
        // A hard bound of 1 to 256, kept even if the configured ceiling is higher.
        range.between(1, MAX_RANGE);
        range.value = DEFAULT_RANGE;
        behaviours.add(range);
    }

    @Override
    public void initialize() {
        super.initialize();
        // Only server copies are registered, so a client copy never hears an arrival.
        if (level instanceof ServerLevel) {
            LOADED.computeIfAbsent(level, key -> new HashSet<>()).add(this);
            // Clamp a saved value to the current configured ceiling.
            range.setValue(range.getValue());
        }
    }

    @Override
    public void invalidate() {
        super.invalidate();
        // The per-level set is left in place even when it empties. announce treats an empty set
        // like a missing one.
        if (level != null) {
            final Set<SpatialWaveDetectorBlockEntity> detectors = LOADED.get(level);
            if (detectors != null)
                detectors.remove(this);
        }
    }

    public int range() {
        return range == null ? DEFAULT_RANGE : range.getValue();
    }

    /**
     * Reads the block's POWER rather than pulseTicks, so the answer also holds on the client.
     */
    public boolean isPulsing() {
        return getBlockState().getValue(SpatialWaveDetectorBlock.POWER) > 0;
    }

    @Override
    public void tick() {
        super.tick();
        if (!(level instanceof ServerLevel))
            return;
        // The power lasts as many ticks as the pulse was given. With 10 pulse ticks the power
        // clears on the tenth tick after the hit.
        if (pulseTicks > 0) {
            pulseTicks--;
            if (pulseTicks == 0)
                setPower(0);
        } else if (isPulsing()) {
            // Clear power that no pulse is timing.
            setPower(0);
        }
    }

    /** Notifies the loaded detectors in {@code level} of an arrival occupying {@code arrival}. */
    public static void announce(final Level level, final AABB arrival) {
        final Set<SpatialWaveDetectorBlockEntity> detectors = LOADED.get(level);
        // An absent set and an empty set are handled the same: the arrival is only logged.
        if (detectors == null || detectors.isEmpty()) {
            Trace.log("detector", "arrival at {} in {}: no detectors loaded there",
                Trace.vec(arrival.getCenter()), level.dimension().location());
            return;
        }
        int heard = 0;
        // Copied, since the set may change while it is walked.
        for (final SpatialWaveDetectorBlockEntity detector : new ArrayList<>(detectors)) {
            // Removed detectors and orphaned ones neither count as heard nor pulse.
            if (detector.isRemoved() || Airship.orphaned(detector))
                continue;
            final Vec3 at = detector.worldCentre();
            final double distance =
                WaveReach.distanceToBox(at.x, at.y, at.z, arrival.minX, arrival.minY, arrival.minZ,
                    arrival.maxX, arrival.maxY, arrival.maxZ);
            // A strength of zero or less means out of range.
            final int strength = WaveReach.strength(distance, detector.range());
            if (strength <= 0)
                continue;
            heard++;
            detector.sense(strength, distance);
        }
        Trace.log("detector", "arrival at {} in {}: heard by {} of {} loaded detector(s)",
            Trace.vec(arrival.getCenter()), level.dimension().location(), heard, detectors.size());
    }

    /**
     * The detector's block centre in world coordinates, wherever the ship has taken it, so the
     * distance to an arrival is measured in the same space.
     */
    private Vec3 worldCentre() {
        // Centre of the block, e.g. (10, 64, 3) gives (10.5, 64.5, 3.5).
        final Vec3 centre = Vec3.atCenterOf(worldPosition);
        final Airship airship = Airship.containing(this);
        return airship == null ? centre : airship.toWorld(centre);
    }

    private void sense(final int strength, final double distance) {
        // Power counts as current only while a pulse is timed. Stale power with no ticks left
        // counts as 0, so the chime plays again. The pulse is at least 1 tick, even if the config
        // gives 0 or less.
        final int current = pulseTicks > 0 ? getBlockState().getValue(SpatialWaveDetectorBlock.POWER) : 0;
        // Any hit restarts the pulse, and a quieter one never cuts a louder one short.
        pulseTicks = Math.max(1, AWConfig.DETECTOR_PULSE_TICKS.get());
        lastDistance = distance;
        // If the current power is 9 and the hit's strength is 4, the power stays 9 but the timer
        // restarts.
        setPower(Math.max(current, strength));
        // Chimes only when a pulse starts. The pitch rises with strength: strength 15 gives 0.6 +
        // 0.9 = 1.5.
        if (current == 0 && level != null)
            level.playSound(null, worldPosition, SoundEvents.AMETHYST_BLOCK_CHIME,
                SoundSource.BLOCKS, 0.8f, 0.6f + strength * 0.06f);
        // Syncs lastDistance and pulseTicks so the client's goggles can show them.
        sendData();
    }

    private void setPower(final int power) {
        // A detector with no level, or an orphaned one, never changes its block.
        if (level == null || Airship.orphaned(this))
            return;
        final BlockState state = level.getBlockState(worldPosition);
        // Only writes when the block is still a detector and the power differs. Flag 3 updates
        // neighbours and sends the change to clients.
        if (state.getBlock() instanceof SpatialWaveDetectorBlock
            && state.getValue(SpatialWaveDetectorBlock.POWER) != power)
            level.setBlock(worldPosition, state.setValue(SpatialWaveDetectorBlock.POWER, power), 3);
    }

    // === Persistence =============================================================================

    @Override
    protected void write(final CompoundTag tag, HolderLookup.Provider registries, final boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        tag.putInt("PulseTicks", pulseTicks);
        tag.putDouble("LastDistance", lastDistance);
        // The ceiling is sent to the client so the scroll can be clamped there too.
        if (clientPacket)
            tag.putInt("MaxRange", AWConfig.DETECTOR_MAX_RANGE.get());
    }

    @Override
    protected void read(final CompoundTag tag, HolderLookup.Provider registries, final boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        pulseTicks = tag.getInt("PulseTicks");
        // Older data without the key reads as "nothing heard".
        lastDistance = tag.contains("LastDistance") ? tag.getDouble("LastDistance") : -1;
        // The received ceiling is kept within 1 and MAX_RANGE, e.g. 0 becomes 1 and 1000 becomes
        // 256.
        if (clientPacket && tag.contains("MaxRange"))
            range.between(1, Math.max(1, Math.min(MAX_RANGE, tag.getInt("MaxRange"))));
    }

    // === Goggles =================================================================================

    @Override
    public boolean addToGoggleTooltip(final List<Component> tooltip, final boolean isPlayerSneaking) {
        AWLang.translate("gui.goggles.spatial_wave_detector").forGoggles(tooltip);
        AWLang.translate("gui.spatial_wave_detector.listening", AWLang.distance(range()))
            .style(ChatFormatting.GRAY).forGoggles(tooltip, 1);
        // "Sensing" is shown only while the block is powered. Otherwise the last distance is
        // shown, if there is one.
        if (isPulsing() && lastDistance >= 0)
            AWLang.translate("gui.spatial_wave_detector.sensing", AWLang.distance(lastDistance))
                .style(ChatFormatting.AQUA).forGoggles(tooltip, 1);
        else if (lastDistance >= 0)
            AWLang.translate("gui.spatial_wave_detector.last", AWLang.distance(lastDistance))
                .style(ChatFormatting.GRAY).forGoggles(tooltip, 1);
        else
            AWLang.translate("gui.spatial_wave_detector.quiet")
                .style(ChatFormatting.DARK_GRAY).forGoggles(tooltip, 1);
        return true;
    }
}
