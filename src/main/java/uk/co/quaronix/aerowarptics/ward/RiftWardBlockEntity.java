/*
 * Holds a Rift Ward's state (owner, access list, charge, essence tank and whether its field
 * stands) and mirrors it to clients. On the server, tick draws essence from the tank into charge
 * at a rate set by rotation speed, subtracts upkeep scaled by radius, and decides whether the
 * field stands. Every 20 ticks it also writes an entry to WardRegistry and syncs clients when
 * charge, tank or storm state has moved. The first server tick after loading runs adopt, which
 * takes over the registry entry, takes off upkeep for the time away and drops networks that no
 * longer exist. Edits and spends go through changed(), which saves, records and sends data, and
 * client packets carry extra derived values that read() keeps only on the client.
 */
package uk.co.quaronix.aerowarptics.ward;

import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

import uk.co.quaronix.aerowarptics.AWConfig;
import uk.co.quaronix.aerowarptics.advancement.AWCriteria;
import uk.co.quaronix.aerowarptics.airship.Airship;
import uk.co.quaronix.aerowarptics.airship.DrawnAboard;
import uk.co.quaronix.aerowarptics.client.AWClientHooks;
import uk.co.quaronix.aerowarptics.collapse.RelicFloor;
import uk.co.quaronix.aerowarptics.collapse.RelicMaster;
import uk.co.quaronix.aerowarptics.plotter.PlotCost;
import uk.co.quaronix.aerowarptics.registry.AWBlockEntities;
import uk.co.quaronix.aerowarptics.registry.AWFluids;
import uk.co.quaronix.aerowarptics.registry.AWSounds;
import uk.co.quaronix.aerowarptics.trace.Trace;
import uk.co.quaronix.aerowarptics.util.AWLang;
import uk.co.quaronix.aerowarptics.warpnet.WarpNetworkRegistry;
import uk.co.quaronix.aerowarptics.weather.RiftStorm;

/**
 * Rift Ward brain: access list, effective charge, essence tank, and field state.
 */
public class RiftWardBlockEntity extends KineticBlockEntity implements GeoBlockEntity, IHaveGoggleInformation, RelicMaster {
    /**
     * Tank size in mB, also shown as the essence maximum on the goggle tooltip.
     */
    public static final int TANK_CAPACITY = 16000;
    /**
     * Ticks between registry records, comparator checks and sync checks; at 20 ticks a second,
     * once a second.
     */
    private static final int COUNT_INTERVAL = 20;
    /**
     * Fraction of capacity the charge must move before a resync; with a capacity of 32000 that is
     * 320 mB.
     */
    private static final double SYNC_STEP = 0.01;

    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);
    /**
     * The validator accepts only rift essence, and every content change marks the block entity
     * changed so the tank is saved.
     */
    private final FluidTank tank = new FluidTank(TANK_CAPACITY, stack -> stack.getFluid() == AWFluids.RIFT_ESSENCE.get()) {
        @Override
        protected void onContentsChanged() {
            setChanged();
        }
    };

    /**
     * Assigned lazily by wardId(), and replaced in adopt when another ward is listed under the
     * same id.
     */
    private @Nullable UUID wardId;
    private @Nullable UUID owner;
    private String ownerName = "";
    private WardMode mode = WardMode.BLOCK_ALL;
    /**
     * Always replaced whole with an unmodifiable list (List.of, List.copyOf or Stream.toList),
     * never edited in place.
     */
    private List<UUID> networks = List.of();
    private boolean selfTest;
    private boolean enabled = true;
    private int radius = WardRules.DEFAULT_RADIUS;
    private double charge;
    private boolean standing;
    /**
     * Deflections counted by spend; saved, and shown on the goggles once above zero.
     */
    private int turned;
    /**
     * Ticks left in a deflection pulse; circuits are told when it starts and again when it reaches
     * zero.
     */
    private int pulse;
    /**
     * Until the first server tick runs adopt, changed() does not record, so a freshly loaded ward
     * cannot overwrite its listed entry before reading it back.
     */
    private boolean adopted;
    private int countTimer;
    private int lastComparator = -1;
    private double lastSyncedCharge = -1;
    /**
     * A tank amount is never -1, so the first check after loading sends data unless a packet was
     * already written.
     */
    private int lastSyncedTank = -1;
    private boolean lastStorm;
    /**
     * Lets the first server tick of this instance call RelicFloor.dropStrayLinks exactly once.
     */
    private boolean kineticsSettled;
    /**
     * Starts true and is set again by retell(), so RelicFloor is told on the next server tick.
     */
    private boolean retell = true;
    private List<String> networkNames = List.of();
    /**
     * These four are client defaults until a client packet carries the server's values. On the
     * server only capacity is refreshed, from config in read and on each tick.
     */
    private double capacity = 32000;
    private double upkeepPerMinute;
    private int maxRadius = 96;
    private double standingRadius = 32.0;
    /**
     * Client-side animation state, advanced only in the client branch of tick.
     */
    private final WardWorks.Motion motion = new WardWorks.Motion();

    public RiftWardBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public RiftWardBlockEntity(BlockPos pos, BlockState state) {
        this(AWBlockEntities.RIFT_WARD.get(), pos, state);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        DrawnAboard.redraw(this);
        if (level instanceof ServerLevel server) {
            // a block tick one tick from now
            server.scheduleTick(worldPosition, getBlockState().getBlock(), 1);
            // the registry entry is taken again on the next server tick
            adopted = false;
        }
    }

    /**
     * The first call creates the id and marks the entity changed so it is saved; read clears it
     * when the tag has no WardId.
     */
    public UUID wardId() {
        if (wardId == null) {
            wardId = UUID.randomUUID();
            setChanged();
        }
        return wardId;
    }

    public @Nullable UUID owner() {
        return owner;
    }

    public String ownerName() {
        return ownerName;
    }

    public WardMode mode() {
        return mode;
    }

    public boolean selfTest() {
        return selfTest;
    }

    /// Names of the authorised networks as last synced to the client.
    public List<String> networkNames() {
        return networkNames;
    }

    public boolean enabled() {
        return enabled;
    }

    public int radius() {
        return radius;
    }

    /**
     * Reads as zero while the field is down, so callers need no separate standing check.
     */
    public double standingRadius() {
        return standing ? standingRadius : 0.0;
    }

    public double charge() {
        return charge;
    }

    /// The Ward's capacity: the configured size on the server, and the size last synced on the client.
    public double capacity() {
        return capacity;
    }

    public double charged() {
        return WardCharge.fraction(charge, capacity);
    }

    public boolean standing() {
        return standing;
    }

    public int turned() {
        return turned;
    }

    public double upkeepPerMinute() {
        return upkeepPerMinute;
    }

    public int maxRadius() {
        return maxRadius;
    }

    public boolean pulsing() {
        return pulse > 0;
    }

    public int comparator() {
        return WardRules.comparator(charge, capacity);
    }

    public IFluidHandler tank() {
        return tank;
    }

    public FluidStack contents() {
        return tank.getFluid();
    }

    public boolean turning() {
        return Math.abs(getSpeed()) >= AWConfig.WARD_MINIMUM_SPEED.get();
    }

    public WardWorks.Motion motion() {
        return motion;
    }

    public boolean mayEdit(Player player) {
        // An ownerless ward is editable by anyone; otherwise only the owner or a player with
        // permission level 2.
        return owner == null || owner.equals(player.getUUID()) || player.hasPermissions(2);
    }

    /// The Ward was set down by a player: they become its owner.
    void placedBy(Player player) {
        owner = player.getUUID();
        ownerName = player.getGameProfile().getName();
        Trace.log("ward", "ward at {} set down by {}", Trace.pos(worldPosition), Trace.who(player));
        changed();
    }

    /// The whole access edit, applied at once: radius clamped to the configured ceiling, the mode,
    /// at most eight networks, the owner self test, and the on switch.
    public void applyEdit(int wantedRadius, WardMode wantedMode, List<UUID> named, boolean nowEnabled, boolean turnOwner) {
        radius = WardRules.clampRadius(wantedRadius, AWConfig.WARD_MAX_RADIUS.get());
        mode = wantedMode;
        // Takes the first MOST_NETWORKS entries and copies them, so later changes to the caller's
        // list do not reach this ward.
        networks = List.copyOf(named.subList(0, Math.min(named.size(), WardRules.MOST_NETWORKS)));
        selfTest = turnOwner;
        enabled = nowEnabled;
        Trace.log("ward", "ward at {} set: radius {}, {} {}, owner turned too {}, {}",
                Trace.pos(worldPosition), radius, mode, networks, selfTest, enabled ? "on" : "off");
        RelicFloor.changed(level, worldPosition);
        changed();
    }

    /// A network has gone. Forgetting it is what keeps the listing from accumulating ghosts.
    public void forgetNetwork(UUID network) {
        // Acts only when the network is listed, so forgetting an unknown one saves and sends
        // nothing.
        if (networks.contains(network)) {
            List<UUID> left = new ArrayList<>(networks);
            left.remove(network);
            networks = List.copyOf(left);
            changed();
        }
    }

    /// Charge subtracted because a rift came near. A deflection is counted and starts a short pulse
    /// that nearby circuits are told about.
    void spend(long cost, boolean deflection) {
        // Floored at empty: a charge of 100 paying a cost of 150 leaves 0, not -50.
        charge = Math.max(0, charge - cost);
        if (deflection) {
            turned++;
            pulse = WardRules.PULSE_TICKS;
            if (level != null) RiftWardBlock.tellCircuits(level, worldPosition);
        }
        Trace.log("ward", "ward at {} spent {} mB{}: {} mB left", Trace.pos(worldPosition),
                cost, deflection ? " turning a rift aside" : "", Trace.num(charge));
        changed();
    }

    /// A standing field drops at once, with a sound.
    void giveWay() {
        // Does nothing while already down. The next tick raises the field again only once charge
        // reaches the recovery fraction of capacity.
        if (standing) {
            standing = false;
            light(false);
            playSound(AWSounds.WARD_GIVE_WAY.get(), 1.4f, 1.0f);
            Trace.log("ward", "ward at {} gave way with {} mB: its field is down", Trace.pos(worldPosition), Trace.num(charge));
            changed();
        }
    }

    /// A rift came to the Ward and was held: the advancement criterion is triggered.
    void witnessed(boolean held) {
        if (held && level instanceof ServerLevel server) {
            AWCriteria.wardHeld(server, worldPosition);
        }
    }

    /// Dismantled by hand: the registry is told at once.
    void broken() {
        // A ward that never produced an id was never recorded, so there is nothing to remove.
        if (level instanceof ServerLevel server && wardId != null) {
            WardRegistry.get(server).remove(wardId);
        }
    }

    @Override
    public void tick() {
        // When Airship.orphaned says so, this returns before any work, including the kinetic super
        // tick.
        if (Airship.orphaned(this)) return;
        super.tick();
        if (level == null) return;
        // Clients only advance the animation and run the client hooks; all accounting stays on the
        // server.
        if (level.isClientSide) {
            motion.tick(enabled, standing);
            AWClientHooks.tickWard(this);
            return;
        }
        if (!(level instanceof ServerLevel server)) return;

        if (!kineticsSettled) {
            kineticsSettled = true;
            RelicFloor.dropStrayLinks(this);
        }
        if (retell) {
            retell = false;
            RelicFloor.tell(this);
        }
        // Adopting before inflow and upkeep means this tick adds to and decays the charge restored
        // from the registry.
        if (!adopted) {
            adopted = true;
            adopt(server);
        }

        // inflow from the rotating cradle, up to the configured rate, into whatever room remains
        double most = AWConfig.WARD_CAPACITY.get();
        // Refreshed every tick, so a config change reaches capacity(), charged() and comparator()
        // within one tick.
        capacity = most;
        if (charge < most) {
            int rate = PlotCost.drawRate(getSpeed(), AWConfig.WARD_MINIMUM_SPEED.get(), AWConfig.WARD_DRAW_RATE.get());
            if (rate > 0) {
                // Draws no more than the room left, rounded up. With capacity 32000, charge
                // 31999.5 and rate 100, want is 1 and charge ends at 32000.5. An empty tank drains
                // nothing.
                int want = (int) Math.min(rate, Math.ceil(most - charge));
                charge += tank.drain(want, IFluidHandler.FluidAction.EXECUTE).getAmount();
            }
        }
        // upkeep: the configured demand scaled up by reach, and nothing at all while it is switched off
        boolean live = enabled && AWConfig.WARD_ENABLED.get();
        if (live) {
            // One tick of upkeep, the per-second rate divided by 20. At radius 64 with a reference
            // upkeep of 10, the ratio is 2 and the rate 40 mB/s, so 2 mB per tick.
            charge = WardCharge.after(charge, 1,
                    WardCharge.upkeepPerSecond(radius, AWConfig.WARD_UPKEEP.get()));
        }
        boolean was = standing;
        // With a recovery fraction of 0.25 and capacity 32000, a downed field returns at 8000 mB.
        // A standing field stays up until charge reaches 0 or it is switched off.
        standing = WardCharge.standing(standing, live, charge, most, AWConfig.WARD_RECOVER_FRACTION.get());
        if (was != standing) {
            light(standing);
            playSound(standing ? AWSounds.WARD_RETURN.get() : AWSounds.WARD_GIVE_WAY.get(), 1f, standing ? 1f : 0.8f);
            Trace.log("ward", "ward at {} field {}: {} mB of {}, {}", Trace.pos(worldPosition),
                    standing ? "stands" : "is down", Trace.num(charge), Trace.num(most), live ? "on" : "off");
            changed();
        }
        // Counts down only while positive, and tells circuits on the tick the pulse ends so
        // comparators see it stop.
        if (pulse > 0 && --pulse == 0) {
            RiftWardBlock.tellCircuits(level, worldPosition);
        }

        if (++countTimer >= COUNT_INTERVAL) {
            countTimer = 0;
            record(server);

            // A change in the comparator reading since the last check is reported to nearby
            // circuits.
            int reading = comparator();
            if (reading != lastComparator) {
                lastComparator = reading;
                RiftWardBlock.tellCircuits(level, worldPosition);
            }

            // the gauge follows within a percent, and immediately when a storm breaks or calms
            boolean storm = RiftStorm.ragingOver(server);
            // Resyncs when charge moved at least 1% of capacity, the tank amount changed, or the
            // storm started or stopped. The last-synced values are updated in write, when a packet
            // is actually built.
            if (Math.abs(charge - lastSyncedCharge) >= most * SYNC_STEP
                    || tank.getFluidAmount() != lastSyncedTank || storm != lastStorm) {
                lastStorm = storm;
                sendData();
            }
        }
    }

    /// First tick after load or place: the Ward takes its registry entry, the charge it held while it
    /// was away, and only the Networks that still exist.
    private void adopt(ServerLevel server) {
        WardRegistry registry = WardRegistry.get(server);
        RiftWard kept = registry.byId(wardId());
        if (kept != null && (!kept.pos().equals(worldPosition) || !kept.dimension().equals(server.dimension()))) {
            // another ward is listed under this id elsewhere: this one takes a fresh id so the listed
            // one keeps its entry
            Trace.log("ward", "ward at {} shares id {} with the ward at {}: taking a new one",
                    Trace.pos(worldPosition), wardId, Trace.pos(kept.pos()));
            wardId = UUID.randomUUID();
            kept = null;
        }
        if (kept != null) {
            // the ward stays on only if the listed entry was on too
            enabled = enabled && kept.enabled();
            // the listed charge, less the upkeep for the time away when it was on, and the standing
            // it held, decided again against the configured capacity and recovery fraction
            long away = Wards.now(server.getServer()) - kept.countedAt();
            charge = kept.enabled()
                    ? WardCharge.after(kept.charge(), away, WardCharge.upkeepPerSecond(kept.radius(), AWConfig.WARD_UPKEEP.get()))
                    : kept.charge();
            // The listed standing is the starting state, so a field that was down stays down
            // unless the replayed charge reaches the recovery fraction.
            standing = WardCharge.standing(kept.standing(), kept.enabled() && AWConfig.WARD_ENABLED.get(),
                    charge, AWConfig.WARD_CAPACITY.get(), AWConfig.WARD_RECOVER_FRACTION.get());
        }

        // networks the registry no longer knows are dropped from the access list
        WarpNetworkRegistry known = WarpNetworkRegistry.get(server);
        // Keeps only networks that WarpNetworkRegistry still finds by id.
        List<UUID> still = networks.stream().filter(network -> known.byId(network) != null).toList();
        if (still.size() != networks.size()) {
            Trace.log("ward", "ward at {} let go of {} network(s) that have gone",
                    Trace.pos(worldPosition), networks.size() - still.size());
            networks = still;
        }

        // Brings the block's LIT property in line with the restored standing.
        light(standing);
        // adopted is already true here, so changed() records the entry under the current, possibly
        // fresh, id at once.
        changed();
    }

    private void record(ServerLevel server) {
        // The timestamp stored here is what adopt subtracts to measure the time away.
        WardRegistry.get(server).register(new RiftWard(wardId(), server.dimension(), worldPosition, owner, ownerName,
                mode, networks, selfTest, enabled, radius, charge, Wards.now(server.getServer()), standing));
    }

    private void light(boolean lit) {
        // Only on the server; block state changes from clients are not made here.
        if (level == null || level.isClientSide) return;
        BlockState state = getBlockState();
        // Skips states without LIT and states already matching, so no redundant block update is
        // sent.
        if (state.hasProperty(RiftWardBlock.LIT) && state.getValue(RiftWardBlock.LIT) != lit) {
            // Flag 2 sends the new state to clients without notifying neighbours.
            level.setBlock(worldPosition, state.setValue(RiftWardBlock.LIT, lit), 2);
        }
    }

    private void changed() {
        // The common end of every server-side mutation: saves, records to the registry once
        // adopted, and syncs clients.
        setChanged();
        if (level instanceof ServerLevel server) {
            if (adopted) record(server);
            sendData();
        }
    }

    @Override
    public float relicImpact() {
        // A switched-off ward puts no impact on the relic floor.
        return enabled ? AWConfig.WARD_STRESS.get().floatValue() : 0;
    }

    @Override
    public float calculateStressApplied() {
        // Stress comes from RelicFloor for this position and is kept in lastStressApplied as well
        // as returned.
        float impact = RelicFloor.load(this, worldPosition);
        lastStressApplied = impact;
        return impact;
    }

    // the speed this block reports comes from RelicFloor; the line's own speed is lineSpeed()
    @Override
    public float getSpeed() {
        return RelicFloor.speed(level, worldPosition);
    }

    @Override
    public float lineSpeed() {
        // The speed of the kinetic line itself, as opposed to the RelicFloor speed getSpeed
        // reports.
        return super.getSpeed();
    }

    @Override
    public void onSpeedChanged(float previousSpeed) {
        super.onSpeedChanged(previousSpeed);
        // RelicFloor hears of every speed change after the kinetic base class has handled it.
        RelicFloor.changed(level, worldPosition);
    }

    @Override
    public void retell() {
        retell = true;
    }

    @Override
    public boolean lineGoggles(List<Component> tooltip, boolean isPlayerSneaking) {
        // The standard kinetic goggle lines, reachable here because addToGoggleTooltip is
        // overridden below.
        return super.addToGoggleTooltip(tooltip, isPlayerSneaking);
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        // Missing ids are left out of the tag, and read turns a missing key back into null.
        if (wardId != null) tag.putUUID("WardId", wardId);
        if (owner != null) tag.putUUID("Owner", owner);
        tag.putString("OwnerName", ownerName);
        RiftWard.saveAccess(tag, mode, networks, selfTest);
        tag.putBoolean("Enabled", enabled);
        tag.putInt("Radius", radius);
        tag.putDouble("Charge", charge);
        tag.putBoolean("Standing", standing);
        tag.putInt("Turned", turned);
        tag.put("Tank", tank.writeToNBT(registries, new CompoundTag()));

        // Derived values go only into client packets built on a server level. The last-synced
        // values are set here so tick compares against what was actually sent.
        if (clientPacket && level instanceof ServerLevel server) {
            ListTag names = new ListTag();
            for (UUID network : networks) {
                names.add(StringTag.valueOf(WarpNetworkRegistry.get(server).nameOf(network)));
            }
            tag.put("NetworkNames", names);
            tag.putDouble("Capacity", AWConfig.WARD_CAPACITY.get());
            // Upkeep per second at the current radius times 60. At radius 32 with a reference
            // upkeep of 10 this is 600.
            tag.putDouble("UpkeepPerMinute", WardCharge.upkeepPerSecond(radius, AWConfig.WARD_UPKEEP.get()) * 60.0);
            tag.putInt("MaxRadius", AWConfig.WARD_MAX_RADIUS.get());
            // The field's standing radius is worked out from radius, the storm state and the
            // configured thinning.
            tag.putDouble("StandingRadius", WardField.standing(radius, RiftStorm.ragingOver(server),
                    AWConfig.WARD_STORM_THINNING.get()));
            lastSyncedCharge = charge;
            lastSyncedTank = tank.getFluidAmount();
        }
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        wardId = tag.hasUUID("WardId") ? tag.getUUID("WardId") : null;
        owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        ownerName = tag.getString("OwnerName");
        mode = RiftWard.loadMode(tag);
        networks = List.copyOf(RiftWard.loadNetworks(tag));
        selfTest = tag.getBoolean("SelfTest");
        // A tag without the Enabled key reads as on.
        enabled = !tag.contains("Enabled") || tag.getBoolean("Enabled");
        // Floored at MIN_RADIUS, so a missing key, which reads as 0, becomes the minimum.
        radius = Math.max(WardRules.MIN_RADIUS, tag.getInt("Radius"));
        // Charge is floored at 0, so a negative saved value loads as empty.
        charge = Math.max(0, tag.getDouble("Charge"));
        standing = tag.getBoolean("Standing");
        turned = tag.getInt("Turned");
        tank.readFromNBT(registries, tag.getCompound("Tank"));

        if (clientPacket) {
            List<String> names = new ArrayList<>();
            // Only string tags are read, in the same order as the networks list.
            for (Tag name : tag.getList("NetworkNames", Tag.TAG_STRING)) {
                names.add(name.getAsString());
            }
            networkNames = List.copyOf(names);
            // the gauges read the Ward's own capacity out of what the server already computed, so a
            // tuned config shows itself here rather than a baked-in constant answering beside it
            if (tag.contains("Capacity")) {
                capacity = tag.getDouble("Capacity");
                upkeepPerMinute = tag.getDouble("UpkeepPerMinute");
                maxRadius = tag.getInt("MaxRadius");
                standingRadius = tag.getDouble("StandingRadius");
            }
        } else if (AWConfig.SERVER_SPEC.isLoaded()) {
            capacity = AWConfig.WARD_CAPACITY.get();
        }
    }

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        AWLang.translate("gui.goggles.rift_ward").forGoggles(tooltip);
        AWLang.translate(stateKey()).style(standing ? ChatFormatting.LIGHT_PURPLE : ChatFormatting.GRAY).forGoggles(tooltip, 1);
        AWLang.translate("gui.goggles.rift_ward.radius", radius).style(ChatFormatting.GRAY).forGoggles(tooltip, 1);
        // Charge and capacity are rounded to whole mB for display.
        AWLang.translate("gui.goggles.rift_ward.charge", Math.round(charge), Math.round(capacity)).style(ChatFormatting.GOLD)
                .forGoggles(tooltip, 1);
        AWLang.translate("gui.goggles.rift_ward.essence", tank.getFluidAmount(), TANK_CAPACITY).style(ChatFormatting.AQUA)
                .forGoggles(tooltip, 1);
        AWLang.translate(mode.translationKey()).style(ChatFormatting.GRAY).forGoggles(tooltip, 1);
        if (selfTest) {
            AWLang.translate("gui.goggles.rift_ward.self_test").style(ChatFormatting.GOLD).forGoggles(tooltip, 1);
        }
        if (turned > 0) {
            AWLang.translate("gui.goggles.rift_ward.turned", turned).style(ChatFormatting.GRAY).forGoggles(tooltip, 1);
        }
        // RelicFloor adds its own lines after the ward's.
        RelicFloor.goggles(level, worldPosition, tooltip, isPlayerSneaking);
        return true;
    }

    public String stateKey() {
        // Off takes priority, so a disabled ward never reports standing or down.
        if (!enabled) return "rift_ward.state.off";
        return standing ? "rift_ward.state.standing" : "rift_ward.state.down";
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return animationCache;
    }

    public AABB getRenderBoundingBox() {
        // The six values are offsets from the block position: minimum x, y and z, then maximum x,
        // y and z.
        double[] box = WardStructure.box();
        return new AABB(worldPosition.getX() + box[0], worldPosition.getY() + box[1], worldPosition.getZ() + box[2],
                worldPosition.getX() + box[3], worldPosition.getY() + box[4], worldPosition.getZ() + box[5]);
    }

    private void playSound(SoundEvent sound, float volume, float pitch) {
        if (level != null) {
            // A null player plays the sound to all nearby players.
            level.playSound(null, worldPosition, sound, SoundSource.BLOCKS, volume, pitch);
        }
    }
}
