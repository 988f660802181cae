package uk.co.quaronix.aerowarptics.wellhead;

import com.simibubi.create.content.kinetics.base.HorizontalKineticBlock;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;
import net.neoforged.neoforge.items.IItemHandler;

import org.jetbrains.annotations.Nullable;

import uk.co.quaronix.aerowarptics.AWConfig;
import uk.co.quaronix.aerowarptics.advancement.AWCriteria;
import uk.co.quaronix.aerowarptics.airship.Airship;
import uk.co.quaronix.aerowarptics.client.AWClientHooks;
import uk.co.quaronix.aerowarptics.collapse.CollapseInstability;
import uk.co.quaronix.aerowarptics.collapse.CradleRing;
import uk.co.quaronix.aerowarptics.fissure.RiftFissureBlockEntity;
import uk.co.quaronix.aerowarptics.registry.AWBlockEntities;
import uk.co.quaronix.aerowarptics.registry.AWDamageTypes;
import uk.co.quaronix.aerowarptics.registry.AWFluids;
import uk.co.quaronix.aerowarptics.registry.AWItems;
import uk.co.quaronix.aerowarptics.registry.AWRecipeTypes;
import uk.co.quaronix.aerowarptics.rifting.RiftHop;
import uk.co.quaronix.aerowarptics.stabiliser.SpatialStabiliserBlock;
import uk.co.quaronix.aerowarptics.trace.Trace;
import uk.co.quaronix.aerowarptics.util.AWLang;
import uk.co.quaronix.aerowarptics.weather.RiftStorm;

/**
 * The collar of a rift wellhead: it holds the crystal, runs the {@link WellheadReactor} while the frame is
 * formed, and exposes the essence tank and the feeding hatch.
 */
public class RiftCollarBlockEntity extends KineticBlockEntity {

    /**
     * Seconds passed to the reactor's heading estimate each second.
     */
    private static final int HEADING_SECONDS = 180;

    private static final int REACH_PAST_FRAME = 4;

    private ItemStack crystal = ItemStack.EMPTY;
    private int radius;
    private WellheadFailure failure = WellheadFailure.NO_FISSURE;
    @Nullable private BlockPos culprit;

    private WellheadReactor reactor = new WellheadReactor();

    /** Where a breached wellhead was standing, and how big. */
    @Nullable private BlockPos breachCentre;
    private int breachRadius;

    /**
     * Accepts rift essence only. The 4000 mB capacity stands until a tier sets its own capacity in
     * setRadius or a save restores one.
     */
    private final FluidTank tank = new FluidTank(4000, stack -> stack.getFluid() == AWFluids.RIFT_ESSENCE.get()) {
        @Override protected void onContentsChanged() { setChanged(); }
    };
    private final IFluidHandler tap = new IFluidHandler() {
        @Override public int getTanks() { return 1; }
        @Override public FluidStack getFluidInTank(int tank) { return RiftCollarBlockEntity.this.tank.getFluid(); }
        @Override public int getTankCapacity(int tank) { return RiftCollarBlockEntity.this.tank.getCapacity(); }
        // The tap only gives. It refuses every fill, so essence can enter the tank only through
        // the reactor.
        @Override public boolean isFluidValid(int tank, FluidStack stack) { return false; }
        @Override public int fill(FluidStack stack, FluidAction action) { return 0; }
        @Override public FluidStack drain(FluidStack resource, FluidAction action) { return drawn(RiftCollarBlockEntity.this.tank.drain(resource, action), action); }
        @Override public FluidStack drain(int amount, FluidAction action) { return drawn(RiftCollarBlockEntity.this.tank.drain(amount, action), action); }
        private FluidStack drawn(FluidStack stack, FluidAction action) {
            // Only executed drains count toward drawing. Simulated drains from pipes probing the
            // tap do not.
            if (action.execute()) drawnThisSecond += stack.getAmount();
            return stack;
        }
    };

    /** Block event id telling clients that items were fed into the gullet. */
    public static final int FED_EVENT = 7;

    /** Most fed items one event animates; the count travels in the low three bits of the event. */
    private static final int MOST_FED_SHOWN = 4;

    /** Cap on fed items animating at once. */
    private static final int MOST_FALLING = 12;

    /**
     * An item shown falling into the mouth: when it starts, in game ticks, and a random angle.
     */
    public record Fed(ItemStack stack, long started, double phase) {}

    /** Client-side list of fed items being animated. */
    private final List<Fed> falling = new ArrayList<>();

    /** Essence drained through the tap during the current second. */
    private int drawnThisSecond;
    /**
     * Whether the tap was drained during the last full second. Sent to clients.
     */
    private boolean drawing;
    /** Tank amount last sent to clients. */
    private int syncedTank = -1;

    /**
     * Item input: takes agitating ingredients into the gullet and never gives anything back.
     */
    private final IItemHandler hatch = new IItemHandler() {
        @Override public int getSlots() { return 1; }
        @Override public ItemStack getStackInSlot(int slot) { return ItemStack.EMPTY; }
        @Override public int getSlotLimit(int slot) { return 64; }
        // Only checks for a matching recipe. Whether the gullet has room is decided in insertItem,
        // which may still take none.
        @Override public boolean isItemValid(int slot, ItemStack stack) { return recipeFor(stack) != null; }
        @Override public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            // How many the gullet can take right now; the rest is handed back.
            int taken = accepts(stack);
            // When none can be taken, the very stack passed in is returned, as the handler
            // contract expects for a refused insert.
            if (taken <= 0) return stack;
            if (!simulate) swallow(stack, taken);
            // The remainder is a fresh copy, so the caller's stack is not changed here.
            return stack.copyWithCount(stack.getCount() - taken);
        }
        @Override public ItemStack extractItem(int slot, int amount, boolean simulate) { return ItemStack.EMPTY; }
    };

    /**
     * Ticks since the last server second, 0..19.
     */
    private int secondTimer;
    /** Ticks after loading during which the reactor is told it is in grace. */
    private int graceTicks;
    private int lockoutSeconds;
    /**
     * The redstone level at the last read, kept for edge detection.
     */
    private boolean powered;
    // Worked out on the server each second and sent to clients.
    private int stabilisers;
    private double imbalance;
    private double heading;
    private boolean storm;

    private double speedShare;
    private double cageShare;
    private int needed;
    private boolean steadying;
    /**
     * Stabiliser reach last used on the server, sent to clients, which have no config to read.
     */
    private int stabiliserReach = 8;

    private boolean hatchShut;
    /**
     * The comparator signal last announced, so unchanged signals are not resent.
     */
    private int lastSignal;
    /** Strain last sent to clients. */
    private double syncedStrain = -1;

    public RiftCollarBlockEntity(BlockPos pos, BlockState state) {
        super(AWBlockEntities.RIFT_COLLAR.get(), pos, state);
    }

    public Direction side() {
        return getBlockState().getValue(HorizontalKineticBlock.HORIZONTAL_FACING);
    }

    public int radius() {
        return radius;
    }

    /**
     * A radius above zero means formed.
     */
    public boolean isFormed() {
        return radius > 0;
    }

    /**
     * The centre of the wellhead, where the fissure it is built over stands.
     */
    public BlockPos centre() {
        return WellheadStructure.centre(worldPosition, side(), radius);
    }

    @Nullable
    public WellheadTier tier() {
        return WellheadTier.ofRadius(radius);
    }

    /**
     * Whether the formed wellhead is driven fast enough to be steadying its stabilisers.
     */
    public boolean steadying() {
        return isFormed() && steadying;
    }

    /**
     * The configured stabiliser reach on the server; the last synced value anywhere else.
     */
    public int stabiliserReach() {
        // Clients have no server config, so they use the value last synced from work().
        return level != null && !level.isClientSide
                ? AWConfig.WELLHEAD_STABILISER_REACH.get() : stabiliserReach;
    }

    /** Stabilisers the current tier needs. */
    public int stabilisersNeeded() {
        return needed;
    }

    /** Switched-on stabilisers found in the cage at the last check. */
    public int stabilisersCounted() {
        return stabilisers;
    }

    /**
     * The formed wellhead whose cage the stabiliser at {@code stabiliser} belongs to, preferring one that is
     * steadying; null if there is none.
     */
    @Nullable
    public static RiftCollarBlockEntity steadiedFrom(@Nullable Level level, BlockPos stabiliser) {
        if (level == null) return null;
        int reach = AWConfig.WELLHEAD_STABILISER_REACH.get();
        int look = reach + 3;
        RiftCollarBlockEntity found = null;
        // Scan the loaded chunks within reach for formed collars.
        for (int cx = (stabiliser.getX() - look) >> 4; cx <= (stabiliser.getX() + look) >> 4; cx++)
            for (int cz = (stabiliser.getZ() - look) >> 4; cz <= (stabiliser.getZ() + look) >> 4; cz++) {
                // getChunkNow returns null for chunks that are not loaded, so this scan never
                // loads a chunk.
                LevelChunk chunk = level.getChunkSource().getChunkNow(cx, cz);
                if (chunk == null) continue;
                for (net.minecraft.world.level.block.entity.BlockEntity be : chunk.getBlockEntities().values()) {
                    if (!(be instanceof RiftCollarBlockEntity collar) || collar.isRemoved()
                            || !collar.isFormed()) continue;
                    BlockPos centre = collar.centre();
                    if (!CradleRing.steadies(stabiliser.getX() - centre.getX(),
                            stabiliser.getY() - centre.getY(), stabiliser.getZ() - centre.getZ(), reach)) continue;
                    // A steadying collar wins outright; otherwise the last one found is kept.
                    if (collar.steadying()) return collar;
                    found = collar;
                }
            }
        return found;
    }

    void setRadius(int radius) {
        // Setting the same radius is a no-op, so repeated surveys do not resend data or restress
        // the network.
        if (this.radius == radius) return;
        this.radius = radius;
        WellheadTier tier = tier();
        if (tier != null) tank.setCapacity(AWConfig.WELLHEAD_TANK.get(tier).get());
        // Formed again, so the old failure and breach no longer apply.
        if (tier != null) {
            failure = WellheadFailure.NONE;
            culprit = null;
            breachCentre = null;
        }
        // The stress impact follows the tier, so the network must be told whenever the radius
        // changes.
        if (hasNetwork()) getOrCreateNetwork().updateStressFor(this, calculateStressApplied());
        setChanged();
        sendData();
        tellComparators(true);
    }

    /** Records why the frame would not form, logging only when that changes. */
    void noteSurvey(WellheadAssembly.Survey survey) {
        // The same failure at the same culprit is ignored, so the per-second survey does not spam
        // the log or clients.
        if (survey.failure() == failure && Objects.equals(survey.culprit(), culprit)) return;
        failure = survey.failure();
        culprit = survey.culprit();
        Trace.log("wellhead", "collar at {} would not form: {} (fissure {} back, at fault {})",
                Trace.pos(worldPosition), failure.getSerializedName(), survey.radius(),
                culprit == null ? "-" : Trace.pos(culprit));
        setChanged();
        sendData();
    }

    /**
     * The stress configured for the formed tier; none while unformed.
     */
    @Override
    public float calculateStressApplied() {
        WellheadTier tier = tier();
        float impact = tier == null ? 0 : (float) ((double) AWConfig.WELLHEAD_STRESS.get(tier).get());
        // Kept in step with what is reported to the network.
        this.lastStressApplied = impact;
        return impact;
    }

    @Nullable
    public static WellheadTier tierOf(ItemStack stack) {
        if (stack.is(AWItems.PEARLESCENT_WARP_CRYSTAL.get())) return WellheadTier.III;
        if (stack.is(AWItems.FOLDED_WARP_CRYSTAL.get())) return WellheadTier.II;
        if (stack.is(AWItems.WARP_CRYSTAL.get())) return WellheadTier.I;
        return null;
    }

    /**
     * The tier of the seated crystal, or null.
     */
    @Nullable
    public WellheadTier crystalTier() {
        return tierOf(crystal);
    }

    public ItemStack crystal() {
        return crystal;
    }

    // ---- The seat. ----

    /**
     * Whether the gullet is empty and the strain gone; only then may the crystal be swapped.
     */
    public boolean isCold() {
        // Both matter and strain must be fully gone.
        return reactor.matter() <= 0 && reactor.strain() <= 0;
    }

    void seat(Player player, InteractionHand hand, ItemStack stack) {
        if (!isCold()) {
            AWLang.translate("gui.rift_collar.not_cold").style(net.minecraft.ChatFormatting.RED)
                    .sendStatus(player);
            return;
        }
        // Copying one item before shrinking keeps the seated crystal independent of the player's
        // stack. Creative players keep theirs.
        ItemStack old = crystal;
        crystal = stack.copyWithCount(1);
        if (!player.isCreative()) stack.shrink(1);
        // A crystal already seated goes back to the player rather than being lost.
        if (!old.isEmpty()) player.getInventory().placeItemBackInInventory(old);
        if (level != null) {
            level.playSound(null, worldPosition, net.minecraft.sounds.SoundEvents.AMETHYST_BLOCK_PLACE,
                    net.minecraft.sounds.SoundSource.BLOCKS, 0.8f, 1.1f);
            // Survey the frame again with the new crystal.
            WellheadAssembly.check(level, this);
        }
        setChanged();
        sendData();
    }

    void unseat(Player player) {
        if (crystal.isEmpty()) {
            // Nothing seated: report on the wellhead instead.
            report(player);
            return;
        }
        if (!isCold()) {
            AWLang.translate("gui.rift_collar.not_cold").style(net.minecraft.ChatFormatting.RED)
                    .sendStatus(player);
            return;
        }
        // The crystal is handed over before the field is cleared.
        player.getInventory().placeItemBackInInventory(crystal);
        crystal = ItemStack.EMPTY;
        // Survey the frame again now the crystal is gone.
        if (level != null) WellheadAssembly.check(level, this);
        setChanged();
        sendData();
    }

    void report(Player player) {
        if (isFormed()) {
            // Formed: open the panel.
            if (player instanceof ServerPlayer server) showPanel(server, true);
        } else {
            AWLang.translate(failure.translationKey()).style(net.minecraft.ChatFormatting.RED)
                    .sendStatus(player);
        }
    }

    /**
     * The collar was broken: breach and unform a formed wellhead, drop the crystal, and finish a meltdown
     * that is under way.
     */
    void onCollarRemoved() {
        if (level == null) return;
        // The breach must be recorded before unform, because onBreached reads tier() and centre()
        // from the current radius.
        if (isFormed()) {
            // Breached, not just unformed.
            onBreached();
            WellheadAssembly.unform(level, this, null);
        }
        // Drop the seated crystal.
        if (!crystal.isEmpty()) {
            net.minecraft.world.level.block.Block.popResource(level, worldPosition, crystal);
            crystal = ItemStack.EMPTY;
        }
        // A meltdown is finished here only if the breach just recorded left the reactor in
        // meltdown.
        if (breachCentre != null
                && reactor.band() == WellheadReactor.Band.MELTDOWN
                && level instanceof ServerLevel server) {
            meltdown(server);
        }
    }

    /**
     * The frame was broken open while formed: remember where, and let the reactor take the breach.
     */
    void onBreached() {
        WellheadTier tier = tier();
        // An unformed collar has no tier, and there is no breach to record.
        if (tier == null) return;
        breachCentre = centre();
        breachRadius = radius;
        // The reactor takes the breach using the gullet size of the tier being broken.
        reactor.breach(AWConfig.WELLHEAD_GULLET.get(tier).get());
        Trace.log("wellhead", "collar at {} broken open: strain now {}", Trace.pos(worldPosition),
                Trace.percent(reactor.strain()));
        setChanged();
    }

    public IFluidHandler tap() {
        return tap;
    }

    public IItemHandler hatch() {
        return hatch;
    }

    public FluidTank tank() {
        return tank;
    }

    // ---- Feeding. ----

    @Nullable
    private AgitatingRecipe recipeFor(ItemStack stack) {
        if (level == null || stack.isEmpty()) return null;
        return AWRecipeTypes.AGITATING.find(new SingleRecipeInput(stack), level).map(RecipeHolder::value).orElse(null);
    }

    /** How many of {@code stack} the gullet can take, given what is already in it. */
    private int accepts(ItemStack stack) {
        WellheadTier tier = tier();
        // Nothing is taken while unformed, locked out after a scram, with the hatch shut, or in
        // meltdown.
        if (tier == null || lockoutSeconds > 0 || hatchShut || reactor.band() == WellheadReactor.Band.MELTDOWN)
            return 0;
        AgitatingRecipe recipe = recipeFor(stack);
        // A recipe with no essence is refused here, which also keeps the division below from
        // dividing by zero.
        if (recipe == null || recipe.essence() <= 0) return 0;
        double room = AWConfig.WELLHEAD_GULLET.get(tier).get() - reactor.matter();
        // Takes only whole items that fit in the room left in the gullet, and never more than the
        // stack holds. With a 1000 mB gullet holding 750 and 100 essence each, room is 250, so 2
        // are taken. An over-full gullet gives negative room and 0.
        return (int) Math.max(0, Math.min(stack.getCount(), (long) Math.floor(room / recipe.essence())));
    }

    private void swallow(ItemStack stack, int count) {
        AgitatingRecipe recipe = recipeFor(stack);
        if (recipe == null) return;
        reactor.feed(recipe.essence() * (double) count, recipe.strain());
        if (level != null && !level.isClientSide) {
            // Tell clients which item went in and how many to show, packed as id << 3 | count.
            int shown = Math.min(MOST_FED_SHOWN, count);
            // The count must stay within 0..7 or it would spill into the id bits. MOST_FED_SHOWN
            // (4) keeps it there however many items were actually swallowed.
            level.blockEvent(worldPosition, getBlockState().getBlock(), FED_EVENT,
                    net.minecraft.world.item.Item.getId(stack.getItem()) << 3 | shown);
        }
        setChanged();
    }

    /** {@link Level#blockEvent} lands here; on the client the fed items are queued to fall. */
    @Override
    public boolean triggerEvent(int id, int param) {
        if (id != FED_EVENT) return super.triggerEvent(id, param);
        // The event is consumed even when ignored, so it is not passed on to super.
        if (level == null || !level.isClientSide || !isFormed()) return true;

        // The event parameter is unpacked here as item id in the upper bits and shown count in the
        // low three bits. For example, id 812 with 3 shown arrives as 6499; 6499 >>> 3 gives 812
        // and 6499 & 7 gives 3.
        ItemStack stack = new ItemStack(net.minecraft.world.item.Item.byId(param >>> 3));
        int count = param & 7;
        long now = level.getGameTime();
        for (int popped = 0; popped < count; popped++) {
            // The oldest falling item is dropped to stay within MOST_FALLING.
            if (falling.size() >= MOST_FALLING) falling.remove(0);
            // Staggered so items fed together fall one after another.
            falling.add(new Fed(stack, now + 10 + 4L * popped, level.random.nextDouble() * Math.PI * 2));
        }
        return true;
    }

    public List<Fed> falling() {
        return falling;
    }

    public boolean drawing() {
        return drawing;
    }

    // ---- Comparator. ----

    /**
     * Comparator output, from whether the wellhead is formed and its strain.
     */
    public int comparatorSignal() {
        return WellheadSignal.of(isFormed(), reactor.strain());
    }

    // ---- Redstone. ----

    /**
     * Reads redstone at the collar or anywhere on the shell; a rising edge scrams.
     */
    void readSignal() {
        if (level == null) return;
        // The collar's own signal is checked first. The shell is scanned only when that is off and
        // there is a shell.
        boolean now = level.hasNeighborSignal(worldPosition);
        if (!now && isFormed()) {
            BlockPos centre = centre();
            for (Vec3i offset : WellheadStructure.shell(radius)) {
                if (level.hasNeighborSignal(centre.offset(offset))) { now = true; break; }
            }
        }
        // Acted on the edge, not on the level.
        if (now && !powered) scram();
        // powered is saved, so a signal already on at load is not a new edge and does not scram
        // again.
        powered = now;
    }

    /**
     * The scram: dump the gullet and shut the hatch for as long as the config says.
     *
     * <p>Returns whether the scram took place.
     */
    public boolean scram() {
        // Refused when unformed or already melting down. Nothing is dumped or locked out then.
        if (!isFormed() || reactor.band() == WellheadReactor.Band.MELTDOWN) return false;
        double lost = reactor.matter();
        // The advancement is checked before the dump, while the matter and band still show what
        // was thrown away.
        if (lost > 0 && reactor.band() == WellheadReactor.Band.CRITICAL
                && level instanceof ServerLevel server) {
            AWCriteria.wellhead(server, worldPosition, "scrammed", 32);
        }
        reactor.dump();
        // The lockout is in seconds and counts down once per server second in tick().
        lockoutSeconds = AWConfig.WELLHEAD_SCRAM_LOCKOUT.get();
        if (level != null) level.playSound(null, worldPosition, SoundEvents.FIRE_EXTINGUISH,
                SoundSource.BLOCKS, 1.2f, 0.6f);
        Trace.log("wellhead", "collar at {} scrammed at strain {}: {} mB of matter thrown away, hatch"
                + " shut {} s", Trace.pos(worldPosition), Trace.percent(reactor.strain()), Trace.num(lost),
                lockoutSeconds);
        setChanged();
        sendData();
        return true;
    }

    /**
     * Whether {@code player} is near enough to operate this wellhead: eight blocks plus two per ring.
     */
    public boolean inReach(Player player) {
        // The reach grows with the radius: radius 3 gives 14 blocks. It is compared squared to
        // avoid a square root.
        double reach = 8 + 2 * radius;
        return isFormed() && !isRemoved()
                && player.distanceToSqr(Vec3.atCenterOf(worldPosition)) <= reach * reach;
    }

    /**
     * Opens or shuts the feeding hatch.
     */
    public void toggleHatch() {
        hatchShut = !hatchShut;
        if (level != null) level.playSound(null, worldPosition,
                hatchShut ? SoundEvents.IRON_TRAPDOOR_CLOSE : SoundEvents.IRON_TRAPDOOR_OPEN,
                SoundSource.BLOCKS, 1.0f, 0.8f);
        setChanged();
    }

    /**
     * Sends the panel's readings to one player.
     *
     * @param show whether the screen opens too, or only its numbers are updated
     */
    public void showPanel(ServerPlayer player, boolean show) {
        WellheadTier tier = tier();
        if (tier == null) return;
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player,
                new uk.co.quaronix.aerowarptics.network.ClientboundWellheadPanelPacket(
                        worldPosition, tier.ordinal(), (float) reactor.strain(), (float) heading,
                        (float) reactor.integrity(), (int) Math.round(reactor.matter()),
                        AWConfig.WELLHEAD_GULLET.get(tier).get(), tank.getFluidAmount(),
                        tank.getCapacity(), stabilisers, needed, (float) imbalance, (float) speedShare,
                        (float) cageShare, (float) (reactor.matter() > 0
                                ? reactor.rate(settings(tier), storm) : 0),
                        lockoutSeconds, hatchShut, storm, show));
    }

    public void showPanel(ServerPlayer player) {
        showPanel(player, false);
    }

    /** Sets the reactor's strain directly. */
    void forceStrain(double strain) {
        reactor.forceStrain(strain);
        setChanged();
        sendData();
    }

    /** Updates comparators on the collar and the shell when the signal changes, or always when forced. */
    private void tellComparators(boolean force) {
        int signal = comparatorSignal();
        // && binds tighter than ||, so this returns on the client, or when not forced and the
        // signal is unchanged.
        if (level == null || level.isClientSide || !force && signal == lastSignal) return;
        lastSignal = signal;
        level.updateNeighbourForOutputSignal(worldPosition, getBlockState().getBlock());
        if (!isFormed()) return;
        BlockPos centre = centre();
        for (Vec3i offset : WellheadStructure.shell(radius)) {
            BlockPos at = centre.offset(offset);
            // The collar was updated just above. Unloaded shell positions are skipped so no chunk
            // is loaded for a comparator update.
            if (at.equals(worldPosition) || !level.isLoaded(at)) continue;
            level.updateNeighbourForOutputSignal(at, level.getBlockState(at).getBlock());
        }
    }

    // ---- The second: where everything happens. ----

    /** Starts the resume grace, 60 ticks if the server config is not loaded yet. */
    @Override
    public void onLoad() {
        super.onLoad();
        // Grace is in ticks.
        graceTicks = AWConfig.SERVER_SPEC.isLoaded() ? AWConfig.WELLHEAD_RESUME_GRACE.get() : 60;
    }

    @Override
    public void tick() {
        // An orphaned collar skips everything, including the kinetic tick in super.tick().
        if (Airship.orphaned(this)) return;
        super.tick();
        // Grace counts down on both sides, before the client returns.
        if (graceTicks > 0) graceTicks--;
        if (level != null && level.isClientSide) {
            AWClientHooks.tickWellhead(this);
            return;
        }
        // Server work runs once every 20 ticks. The pre-increment makes the 20th tick the one that
        // runs.
        if (!(level instanceof ServerLevel server) || ++secondTimer < 20) return;
        secondTimer = 0;

        if (AWConfig.WELLHEAD_ENABLED.get()) WellheadAssembly.check(server, this);
        else if (isFormed()) WellheadAssembly.unform(server, this, null);
        if (lockoutSeconds > 0) {
            // Clients are resent each second of lockout so the countdown they show keeps pace.
            lockoutSeconds--;
            sendData();
        }

        if (isFormed()) work(server);
        else if (breachCentre != null) workBreached(server);
        // The work above may have removed this block entity.
        if (isRemoved()) return;
        tellComparators(false);

        // Whether the tap was drained this second.
        boolean nowDrawing = this.drawnThisSecond > 0;
        this.drawnThisSecond = 0;
        // Resync only when strain, drawing or the tank (by a sixty-fourth of its capacity) has moved.
        boolean tankMoved = Math.abs(tank.getFluidAmount() - syncedTank) >= Math.max(1, tank.getCapacity() / 64);
        // syncedStrain starts at -1, so the first second always differs by at least 1 and forces
        // an initial send.
        if (Math.abs(reactor.strain() - syncedStrain) >= 0.01 || nowDrawing != drawing || tankMoved) {
            syncedStrain = reactor.strain();
            drawing = nowDrawing;
            syncedTank = tank.getFluidAmount();
            sendData();
        }
    }

    private WellheadReactor.Settings settings(WellheadTier tier) {
        return new WellheadReactor.Settings(
                AWConfig.WELLHEAD_DIGESTION.get(tier).get(),
                AWConfig.WELLHEAD_YIELD_GAIN.get(),
                AWConfig.WELLHEAD_PRESSURE.get(),
                AWConfig.WELLHEAD_FEEDBACK.get(),
                AWConfig.WELLHEAD_DAMPING.get(),
                AWConfig.WELLHEAD_CAGE_FLOOR.get(),
                0.75,
                AWConfig.WELLHEAD_STORM_FACTOR.get(),
                0.05, 0.002, 0.01, 0.005, 0.4,
                AWConfig.WELLHEAD_BLEED.get());
    }

    private void work(ServerLevel server) {
        WellheadTier tier = tier();
        BlockPos centre = centre();
        // A formed collar with no fissure at its centre does nothing this second.
        if (tier == null || !(server.getBlockEntity(centre) instanceof RiftFissureBlockEntity fissure))
            return;

        // Count the switched-on stabilisers in the cage ring around the centre.
        int reach = AWConfig.WELLHEAD_STABILISER_REACH.get();
        List<double[]> cage = new ArrayList<>();
        for (int[] offset : CradleRing.stabilisers(reach, (dx, dy, dz) ->
                SpatialStabiliserBlock.switchedOn(server.getBlockState(centre.offset(dx, dy, dz)))))
            cage.add(new double[]{ offset[0], offset[1], offset[2] });
        int countedBefore = stabilisers;
        stabilisers = cage.size();
        imbalance = CollapseInstability.imbalance(cage, reach);
        storm = RiftStorm.ragingOver(server);
        // Read each second, so config changes apply straight away.
        double minimum = AWConfig.WELLHEAD_MINIMUM_SPEED.get(tier).get();
        // The speed threshold is the configured minimum, with twice that as the upper figure. Tank
        // room is the free space left, so output is bounded by it.
        WellheadReactor.Conditions conditions = new WellheadReactor.Conditions(
                Math.abs(getSpeed()), minimum, minimum * 2.0, stabilisers,
                AWConfig.WELLHEAD_STABILISERS.get(tier).get(), imbalance, storm,
                tolerance(fissure), tank.getCapacity() - tank.getFluidAmount(), false, graceTicks > 0);

        // Resent only where these have actually moved.
        WellheadReactor.Settings settings = settings(tier);
        int neededBefore = needed;
        boolean steadyingBefore = steadying;
        int reachBefore = stabiliserReach;
        needed = conditions.needed();
        speedShare = WellheadReactor.speedShare(conditions);
        cageShare = WellheadReactor.cage(conditions, settings);
        // The collar counts as steadying whenever the speed share is above zero.
        steadying = speedShare > 0;
        stabiliserReach = reach;
        if (needed != neededBefore || stabilisers != countedBefore
                || steadying != steadyingBefore || stabiliserReach != reachBefore) sendData();

        // The band is captured before stepping so a change can be logged once.
        WellheadReactor.Band before = reactor.band();
        WellheadReactor.Step step = reactor.step(conditions, settings);
        heading = reactor.heading(conditions, settings, HEADING_SECONDS);

        // Essence made this second goes into the tank.
        if (step.essence() > 0)
            tank.fill(new FluidStack(AWFluids.RIFT_ESSENCE.get(), step.essence()), IFluidHandler.FluidAction.EXECUTE);

        // The fissure gapes wider as the strain climbs.
        fissure.gape((float) (0.4 + 0.6 * reactor.strain()));

        if (step.band() != before) {
            Trace.log("wellhead", "collar at {} is now {}: strain {}, heading {}, speed {}, cage {}/{} "
                    + "(lopsided {}), integrity {}, storm {}, tank room {} mB, matter {} mB",
                    Trace.pos(worldPosition), step.band(), Trace.percent(reactor.strain()),
                    Trace.percent(heading), Trace.num(getSpeed()), stabilisers, conditions.needed(),
                    Trace.num(imbalance),
                    Trace.percent(reactor.integrity()), storm,
                    conditions.tankRoom(), Trace.num(reactor.matter()));
        }
        // Relies on band declaration order: STRAINING and every band after it cause trouble.
        if (step.band().ordinal() >= WellheadReactor.Band.STRAINING.ordinal())
            trouble(server, centre, step.band());

        // The alarm while critical, alternating pitch each second.
        if (step.band() == WellheadReactor.Band.CRITICAL)
            server.playSound(null, worldPosition, net.minecraft.sounds.SoundEvents.NOTE_BLOCK_BIT.value(),
                    net.minecraft.sounds.SoundSource.BLOCKS, 4.0f,
                    server.getGameTime() / 20 % 2 == 0 ? 0.6f : 0.8f);

        // The breach is recorded before unform clears the radius. The early return skips the bleed
        // check, and meltdown saves and syncs itself.
        if (step.band() == WellheadReactor.Band.MELTDOWN) {
            breachCentre = centre;
            breachRadius = radius;
            WellheadAssembly.unform(server, this, null);
            meltdown(server);
            return;
        }
        // When the fissure reports itself bled dry, the gullet is dumped before the frame is
        // unformed.
        if (step.bleed() > 0 && fissure.bleed(step.bleed())) {
            Trace.log("wellhead", "collar at {} bled its fissure dry: frame let go", Trace.pos(worldPosition));
            reactor.dump();
            WellheadAssembly.unform(server, this, null);
        }
        setChanged();
    }

    /**
     * After a breach the reactor keeps running without a frame until its strain is gone or it melts down
     * (see {@link #breachCentre}).
     */
    private void workBreached(ServerLevel server) {
        WellheadTier tier = WellheadTier.ofRadius(breachRadius);
        // The breach is forgotten once there is no tier to run it at or the strain has fully bled
        // away.
        if (tier == null || reactor.strain() <= 0) {
            breachCentre = null;
            return;
        }
        // Open conditions: no speed, no cage, no tank room, breached.
        WellheadReactor.Conditions open = new WellheadReactor.Conditions(0, 1, 2,
                0, 0, 0, false, 1, 0, true, graceTicks > 0);
        if (reactor.step(open, settings(tier)).band() == WellheadReactor.Band.MELTDOWN) meltdown(server);
        setChanged();
    }

    private void meltdown(ServerLevel server) {
        WellheadTier tier = WellheadTier.ofRadius(breachRadius);
        // breachCentre is cleared before the meltdown begins, so a second call finds nothing to
        // melt down.
        BlockPos centre = breachCentre;
        breachCentre = null;
        // A fresh reactor and an empty tank leave the collar cold afterwards.
        reactor = new WellheadReactor();
        tank.setFluid(FluidStack.EMPTY);
        if (tier != null && centre != null) WellheadMeltdown.begin(server, centre, tier, breachRadius);
        setChanged();
        sendData();
    }

    /**
     * How much the fissure tolerates: more the larger its original reservoir was.
     */
    private static double tolerance(RiftFissureBlockEntity fissure) {
        double least = AWConfig.FISSURE_RESERVOIR_LEAST.get();
        // most is kept at least one above least, so the division below can never be by zero or
        // negative.
        double most = Math.max(least + 1, AWConfig.FISSURE_RESERVOIR_MOST.get());
        double share = Math.max(0, Math.min(1, (fissure.original() - least) / (most - least)));
        // The result runs from 0.8 to 1.25. With least 1000 and most 5000, an original of 3000
        // gives share 0.5 and tolerance 1.025.
        return 0.8 + 0.45 * share;
    }

    /**
     * Hurts and hops living entities around a troubled wellhead.
     */
    private void trouble(ServerLevel server, BlockPos centre, WellheadReactor.Band band) {
        // Uses band order again: TEARING and every band after it count as tearing.
        boolean tearing = band.ordinal() >= WellheadReactor.Band.TEARING.ordinal();
        float harm = (float) (double) AWConfig.WELLHEAD_HARM.get();
        for (LivingEntity living : server.getEntitiesOfClass(LivingEntity.class,
                new AABB(centre).inflate(radius + REACH_PAST_FRAME))) {
            if (living instanceof ArmorStand || !living.isAlive() || !RiftHop.mayHop(living)) continue;
            if (tearing && harm > 0) living.hurt(AWDamageTypes.fallout(server, Vec3.atCenterOf(centre)), harm);
            // Each entity in range has a 1 in 3 chance per second of a hop while tearing, and 1 in
            // 8 otherwise.
            if (AWConfig.RIFTING_HOPS.get() && server.random.nextInt(tearing ? 3 : 8) == 0)
                RiftHop.hop(server, living, AWConfig.RIFTING_HOP_RANGE.get());
        }
    }

    // ---- Persistence and the tooltip. ----

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);

        // An empty crystal is not written, and reading a missing tag gives EMPTY.
        if (!crystal.isEmpty()) tag.put("Crystal", crystal.save(registries));
        tag.putInt("Radius", radius);
        tag.putString("Failure", failure.getSerializedName());
        if (culprit != null) tag.putLong("Culprit", culprit.asLong());
        tag.putDouble("Matter", reactor.matter());
        tag.putDouble("FeedStrain", reactor.feedStrain());
        tag.putDouble("Strain", reactor.strain());
        tag.putDouble("Integrity", reactor.integrity());
        tag.put("Tank", tank.writeToNBT(registries, new CompoundTag()));
        tag.putInt("TankCapacity", tank.getCapacity());
        tag.putInt("Lockout", lockoutSeconds);
        tag.putBoolean("Powered", powered);
        tag.putBoolean("HatchShut", hatchShut);
        if (breachCentre != null) {
            tag.putLong("BreachCentre", breachCentre.asLong());
            tag.putInt("BreachRadius", breachRadius);
        }

        // These readings are recomputed on the server each second, so they are sent to clients but
        // not saved.
        if (clientPacket) {
            // Readings only clients need.
            tag.putInt("Stabilisers", stabilisers);
            tag.putDouble("Imbalance", imbalance);
            tag.putDouble("Heading", heading);
            tag.putBoolean("Storm", storm);
            tag.putInt("Needed", needed);
            tag.putBoolean("Steadying", steadying);
            tag.putInt("StabiliserReach", stabiliserReach);
            tag.putBoolean("Drawing", drawing);
        }
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);

        crystal = tag.contains("Crystal") ? ItemStack.parseOptional(registries, tag.getCompound("Crystal")) : ItemStack.EMPTY;
        // A saved radius is clamped to 0..3.
        radius = Math.max(0, Math.min(WellheadStructure.MAX_RADIUS, tag.getInt("Radius")));
        // An unknown or missing failure name reads as NONE, not as the NO_FISSURE a new collar
        // starts with.
        failure = WellheadFailure.NONE;
        for (WellheadFailure candidate : WellheadFailure.values())
            if (candidate.getSerializedName().equals(tag.getString("Failure"))) failure = candidate;
        culprit = tag.contains("Culprit") ? BlockPos.of(tag.getLong("Culprit")) : null;

        reactor = new WellheadReactor(
                tag.getDouble("Matter"), tag.getDouble("FeedStrain"), tag.getDouble("Strain"),
                tag.contains("Integrity") ? tag.getDouble("Integrity") : 1);
        // Capacity is restored before the contents.
        if (tag.contains("TankCapacity")) tank.setCapacity(Math.max(1000, tag.getInt("TankCapacity")));
        tank.readFromNBT(registries, tag.getCompound("Tank"));
        lockoutSeconds = tag.getInt("Lockout");
        powered = tag.getBoolean("Powered");
        hatchShut = tag.getBoolean("HatchShut");
        breachCentre = tag.contains("BreachCentre") ? BlockPos.of(tag.getLong("BreachCentre")) : null;
        breachRadius = tag.getInt("BreachRadius");

        if (clientPacket) {
            // Lets the client draw the readings without running the reactor.
            stabilisers = tag.getInt("Stabilisers");
            imbalance = tag.getDouble("Imbalance");
            heading = tag.getDouble("Heading");
            storm = tag.getBoolean("Storm");
            needed = tag.getInt("Needed");
            steadying = tag.getBoolean("Steadying");
            // An older packet without a reach keeps the last known one.
            stabiliserReach = tag.contains("StabiliserReach") ? tag.getInt("StabiliserReach") : stabiliserReach;
            drawing = tag.getBoolean("Drawing");
        }
    }

    // ---- Accessors. ----

    public double strain() {
        return reactor.strain();
    }

    public double matter() {
        return reactor.matter();
    }

    public double integrity() {
        return reactor.integrity();
    }

    public double heading() {
        return heading;
    }

    public WellheadFailure failure() {
        return failure;
    }

    /** The colour a band's name and number are drawn in. */
    private static net.minecraft.ChatFormatting bandColour(WellheadReactor.Band band) {
        return switch (band) {
            case CALM -> net.minecraft.ChatFormatting.AQUA;
            case STRAINING -> net.minecraft.ChatFormatting.YELLOW;
            case TEARING -> net.minecraft.ChatFormatting.GOLD;
            // Critical, meltdown and any band not listed are drawn red.
            default -> net.minecraft.ChatFormatting.RED;
        };
    }

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        AWLang.translate("gui.goggles.rift_wellhead").forGoggles(tooltip);

        WellheadTier tier = tier();
        if (tier == null) {
            AWLang.translate(failure.translationKey()).style(net.minecraft.ChatFormatting.RED).forGoggles(tooltip, 1);
            if (culprit != null) AWLang.translate("gui.rift_collar.at_fault",
                            culprit.getX(), culprit.getY(), culprit.getZ())
                    .style(net.minecraft.ChatFormatting.DARK_GRAY).forGoggles(tooltip, 1);
        } else {
            WellheadReactor.Band band = reactor.band();
            AWLang.translate("gui.rift_collar.strain",
                            (int) Math.round(reactor.strain() * 100), AWLang.translate(band.translationKey()).component())
                    .style(bandColour(band)).forGoggles(tooltip, 1);
            // Heading is coloured by the band its own value falls in, not the current one.
            AWLang.translate("gui.rift_collar.heading", (int) Math.round(heading * 100))
                    .style(bandColour(WellheadReactor.Band.of(heading))).forGoggles(tooltip, 1);
            AWLang.translate("gui.rift_collar.cage", stabilisers, (int) Math.round(reactor.integrity() * 100))
                    .style(net.minecraft.ChatFormatting.GRAY).forGoggles(tooltip, 1);
            // The shortfall line appears only while the cage has fewer than needed.
            if (needed > stabilisers)
                AWLang.translate("gui.rift_collar.cage_short", needed - stabilisers)
                        .style(net.minecraft.ChatFormatting.DARK_GRAY).forGoggles(tooltip, 1);
            AWLang.translate("gui.rift_collar.tank", AWLang.count(tank.getFluidAmount()),
                            AWLang.count(tank.getCapacity()))
                    .style(net.minecraft.ChatFormatting.LIGHT_PURPLE).forGoggles(tooltip, 1);
            AWLang.translate("gui.rift_collar.gullet", AWLang.count(reactor.matter()))
                    .style(net.minecraft.ChatFormatting.GRAY).forGoggles(tooltip, 1);
            if (lockoutSeconds > 0)
                AWLang.translate("gui.rift_collar.lockout", lockoutSeconds)
                        .style(net.minecraft.ChatFormatting.RED).forGoggles(tooltip, 1);
        }

        super.addToGoggleTooltip(tooltip, isPlayerSneaking);
        // Returning true always shows the tooltip, formed or not.
        return true;
    }
}
